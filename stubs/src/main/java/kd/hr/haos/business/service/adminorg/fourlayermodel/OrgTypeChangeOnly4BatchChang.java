// Stand-in for the admin-org module's four-layer rules of a type change (kd.hr.haos), written for this build.
package kd.hr.haos.business.service.adminorg.fourlayermodel;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.haos.common.constants.masterdata.AdminOrgType;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class OrgTypeChangeOnly4BatchChang {

    public static class RuleEngine {
        /**
         * The layer rows the org needs under its new type: a group has group and company rows, a
         * company a company row, a department a department row. A stored row of the org is reused.
         */
        public static Map<String, DynamicObject> process(OrgInfoExpression expression) {
            Map<String, DynamicObject> result = new HashMap<>();
            AdminOrgType newType = expression.typePair.getValue();
            if (newType == null || newType == expression.typePair.getKey()) {
                return result;
            }
            long bo = expression.curOrg.getLong("boid");
            if (newType == AdminOrgType.GROUP) {
                result.put("haos_adminorggroup", layer("haos_adminorggroup", expression.groupMap, bo));
            }
            if (newType == AdminOrgType.GROUP || newType == AdminOrgType.COMPANY) {
                result.put("haos_adminorgcompany", layer("haos_adminorgcompany", expression.companyMap, bo));
            }
            if (newType == AdminOrgType.DEPARTMENT) {
                result.put("haos_adminorgdepartment", layer("haos_adminorgdepartment", expression.departmentMap, bo));
            }
            return result;
        }

        private static DynamicObject layer(String entity, Map<Long, DynamicObject> stored, long bo) {
            DynamicObject row = new HRBaseServiceHelper(entity).generateEmptyDynamicObject();
            DynamicObject old = stored == null ? null : stored.get(bo);
            if (old != null) {
                old.getDynamicObjectType().getProperties().forEach(p -> row.set(p.getName(), old.get(p.getName())));
                row.set("id", null);
            }
            row.set("adminorg", bo);
            row.set("enable", "1");
            return row;
        }
    }
}
