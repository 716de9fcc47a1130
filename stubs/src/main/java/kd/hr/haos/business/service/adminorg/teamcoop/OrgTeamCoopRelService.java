// Stand-in for the admin-org module's coop relation service (kd.hr.haos), written for this build.
package kd.hr.haos.business.service.adminorg.teamcoop;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.haos.business.service.adminorg.bean.TeamCoopRelBO;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class OrgTeamCoopRelService {
    private static final String ENTITY = "haos_orgteamcooprel";
    private static final OrgTeamCoopRelService INSTANCE = new OrgTeamCoopRelService();

    public static OrgTeamCoopRelService getInstance() {
        return INSTANCE;
    }

    /** Versions (haos_orgteamcooprel) of the new orgs' coop relations. */
    public HisVersionParamBo buildAddNewHisParam(Map<Long, List<TeamCoopRelBO>> orgVsCoopRels) {
        return param(orgVsCoopRels, null);
    }

    /** Versions of the changed orgs' coop relations from the effect date. */
    public HisVersionParamBo buildChangeHisParam(Map<Long, List<TeamCoopRelBO>> orgVsCoopRels, Date effectDate, boolean rootChange) {
        return param(orgVsCoopRels, effectDate);
    }

    public HisVersionParamBo buildChangeHisParamOpenApi(Map<Long, List<TeamCoopRelBO>> orgVsCoopRels, Date effectDate) {
        return param(orgVsCoopRels, effectDate);
    }

    private HisVersionParamBo param(Map<Long, List<TeamCoopRelBO>> orgVsCoopRels, Date effectDate) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY);
        List<DynamicObject> rows = new ArrayList<>();
        orgVsCoopRels.values().forEach(list -> list.forEach(rel -> {
            DynamicObject row = helper.generateEmptyDynamicObject();
            row.set("org", rel.getOrgId());
            row.set("coopreltype", rel.getCoopRelTypeId());
            row.set("cooporgteam", rel.getCoopOrgTeamId());
            row.set("enable", "1");
            row.set("bsed", effectDate);
            rows.add(row);
        }));
        HisVersionParamBo paramBo = new HisVersionParamBo();
        paramBo.setEntityNumber(ENTITY);
        paramBo.setHisDyns(rows.toArray(new DynamicObject[0]));
        return paramBo;
    }
}
