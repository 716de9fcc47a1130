// Stand-in for the admin-org module's history version helper (kd.hr.haos), written for this build.
package kd.hr.haos.business.service.adminorg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.service.adminorg.bean.TeamCoopRelBO;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class AdminOrgHisServiceHelper {
    /** First version ids of new bos for the next admin org version parameter, by row position. */
    public static final ThreadLocal<long[]> FIRST_VERSION_IDS = new ThreadLocal<>();

    /** The parameter for saving the rows as versions; takes the first version ids set for these rows. */
    public static HisVersionParamBo getHisVersionParam(DynamicObject[] hisDyns, String entityNumber, boolean needProcessAttachment) {
        HisVersionParamBo paramBo = new HisVersionParamBo();
        paramBo.setEntityNumber(entityNumber);
        paramBo.setHisDyns(hisDyns);
        paramBo.setNeedProcessAttachment(needProcessAttachment);
        long[] firstIds = FIRST_VERSION_IDS.get();
        if (firstIds != null && hisDyns != null && firstIds.length == hisDyns.length) {
            paramBo.setFirstVersionIds(firstIds);
            FIRST_VERSION_IDS.remove();
        }
        return paramBo;
    }

    /** The current rows of the entity that belong to the orgs, by org id (the orgField reference). */
    public static Map<Long, DynamicObject> getEntityInfoByOrgId(List<Long> orgIds, String entityName, String orgField) {
        Map<Long, DynamicObject> result = new HashMap<>();
        Arrays.stream(new HRBaseServiceHelper(entityName).loadDynamicObjectArray(new QFilter[]{
                new QFilter(orgField, "in", orgIds), new QFilter("iscurrentversion", "=", true)}))
                .forEach(dy -> result.put(dy.getLong(orgField), dy));
        return result;
    }

    /** The coop relations that the orgs' coop entries ask for, by org bo. */
    public static Map<Long, List<TeamCoopRelBO>> getCurBatchOrgCoopRelBOMap(DynamicObject[] adminOrgs) {
        Map<Long, List<TeamCoopRelBO>> result = new HashMap<>();
        for (DynamicObject org : adminOrgs) {
            List<TeamCoopRelBO> list = new ArrayList<>();
            if (org.containsProperty("cooprelentryentity")) {
                org.getDynamicObjectCollection("cooprelentryentity").forEach(row -> list.add(new TeamCoopRelBO(
                        org.getLong("boid"), row.getLong("coopreltyp.id"), row.getLong("cooporgteam.id"))));
            }
            result.put(org.getLong("boid"), list);
        }
        return result;
    }
}
