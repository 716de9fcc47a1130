// Stand-in for the admin-org module's four-layer rule input (kd.hr.haos), written for this build.
package kd.hr.haos.business.service.adminorg.fourlayermodel;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.haos.business.service.adminorg.bean.Pair;
import kd.hr.haos.common.constants.masterdata.AdminOrgType;

/** An org whose standard type changes, with the stored group, company and department rows by org. */
public class OrgInfoExpression {
    final Map<Long, DynamicObject> groupMap;
    final Map<Long, DynamicObject> companyMap;
    final Map<Long, DynamicObject> departmentMap;
    DynamicObject curOrg;
    Pair<AdminOrgType, AdminOrgType> typePair;

    public OrgInfoExpression(Object context, Map<Long, DynamicObject> groupMap, Map<Long, DynamicObject> companyMap,
                             Map<Long, DynamicObject> departmentMap) {
        this.groupMap = groupMap;
        this.companyMap = companyMap;
        this.departmentMap = departmentMap;
    }

    public void setCurOrg(DynamicObject curOrg) {
        this.curOrg = curOrg;
    }

    public void setTypePair(Pair<AdminOrgType, AdminOrgType> typePair) {
        this.typePair = typePair;
    }
}
