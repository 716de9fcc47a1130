/*
 * Applies a change of organisation type to the revised version: it copies the type, adjusts the
 * owning company and the belonging department, and records whether the type standard crossed
 * between the self-company and follow-company sets.
 */
package kd.hr.homs.business.service.orgfast.revise.handler;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.haos.business.service.adminorg.AdminOrgHisDynKey;
import kd.hr.homs.business.service.batcheffect.QueryHelper;
import kd.hr.homs.business.service.batcheffect.constant.EffectBillConstant;
import kd.hr.homs.business.service.orgfast.revise.model.OrgReviseModel;

public class OrgTypeReviseHandler implements IOrgReviseHandler {

    @Override
    public boolean isChanged(OrgReviseModel model) {
        // Compares type ids, not type standards; the standard comparison happens in execute.
        return model.getDy().getLong("adminorgtype.id") != model.getHisDy(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey()).getLong("adminorgtype.id");
    }

    @Override
    public void execute(OrgReviseModel model) {
        long newOrgTypeStd = model.getDy().getLong("adminorgtype.adminorgtypestd.id");
        long oldOrgTypeStd = model.getHisDy(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey()).getLong("adminorgtype.adminorgtypestd.id");
        // True for a move from a follow-company standard to a self-company one or back.
        // OrgSubReviseHandler.isChanged reads this flag to decide whether to cascade, so it
        // reflects the type change once this method has run.
        model.setOrgTypeStdChanged(
                (EffectBillConstant.BELONG_COMPANY_SELF_TYPE.contains(newOrgTypeStd) && EffectBillConstant.BELONG_COMPANY_FOLLOW_TYPE.contains(oldOrgTypeStd))
                        ||
                (EffectBillConstant.BELONG_COMPANY_SELF_TYPE.contains(oldOrgTypeStd) && EffectBillConstant.BELONG_COMPANY_FOLLOW_TYPE.contains(newOrgTypeStd)));

        DynamicObject newDy = model.getNewDy(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey(), model.getDy().getLong("id"));
        newDy.set("adminorgtype", model.getDy().get("adminorgtype"));
        // 所属公司为自身的类型，所属公司设置为自身
        if (EffectBillConstant.BELONG_COMPANY_SELF_TYPE.contains(newOrgTypeStd)) {
            // Other type standards leave whatever company newDy already holds.
            newDy.set("belongcompany", QueryHelper.generateEmptySubEntityMasterDy(model.getDy().getLong("boid")));
        }
        DynamicObject belongDeptDy = null;
        // 组织类型标准为1040时，归属部门设置为自身，否则清空
        if (1040  == newOrgTypeStd) {
            belongDeptDy = QueryHelper.generateEmptySubEntityMasterDy(model.getDy().getLong("boid"));
        }
        // belongdept is written on every call: a stub of the organisation's own bo for standard
        // 1040, otherwise null.
        newDy.set("belongdept", belongDeptDy);
    }
}
