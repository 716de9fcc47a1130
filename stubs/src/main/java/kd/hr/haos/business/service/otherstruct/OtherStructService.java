// Stand-in for the admin-org module's other structure service (kd.hr.haos), written for this build.
package kd.hr.haos.business.service.otherstruct;

import java.time.ZoneId;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.service.otherstruct.model.OtherStructEntity;
import kd.hr.haos.business.service.otherstruct.model.OtherStructVO;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisEffDateCommonService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Applies the changes of one structure project to its structure rows (haos_adminorgstruct): an add
 * creates the org's row under its parent, a parent change moves it, a close ends it the day
 * before the effect date.
 */
public class OtherStructService {
    private final OtherStructEntity entity;

    public OtherStructService(OtherStructEntity entity) {
        this.entity = entity;
    }

    public void saveOtherStruct() {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_adminorgstruct");
        for (OtherStructVO vo : entity.getOtherStructVOList()) {
            DynamicObject row = helper.loadDynamicObject(new QFilter[]{new QFilter("structproject", "=", entity.getStructProjectId()),
                    new QFilter("adminorg", "=", vo.getOrgId()), new QFilter("enable", "=", "1")});
            if (vo.getChangeTypeId() == 1L || row == null) {
                if (vo.getChangeTypeId() == 3L) {
                    continue;
                }
                row = helper.generateEmptyDynamicObject();
                row.set("structproject", entity.getStructProjectId());
                row.set("adminorg", vo.getOrgId());
                row.set("bsed", entity.getEffectDate());
                row.set("bsled", HisEffDateCommonService.getInstance().getDate2999(null));
                row.set("iscurrentversion", true);
            }
            if (vo.getChangeTypeId() == 3L) {
                row.set("enable", "0");
                row.set("bsled", Date.from(new Date(entity.getEffectDate().getTime()).toInstant().atZone(ZoneId.systemDefault())
                        .toLocalDate().minusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant()));
            } else {
                row.set("parentorg", vo.getParentId());
                row.set("enable", entity.getEnable());
            }
            helper.save(new DynamicObject[]{row});
        }
    }
}
