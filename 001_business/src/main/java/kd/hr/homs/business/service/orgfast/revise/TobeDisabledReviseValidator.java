/*
 * Adds an error when the revised record's parent admin org has tobedisableflag set and the system
 * parameter for the record's org.id does not allow changes under such a parent.
 */
package kd.hr.homs.business.service.orgfast.revise;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.homs.business.service.helper.SystemParamHelper;
import kd.hr.homs.common.model.CalibratorBean;

/**
 * hr-homs
 * 上级行政组织已待停用校验器
 */
public class TobeDisabledReviseValidator extends ReviseValidator {

    @Override
    public void valid(ReviseValidateData reviseValidateData) {
        DynamicObject needRevisedHisOrg = reviseValidateData.getNeedRevisedHisOrg();
        long buOrgId = needRevisedHisOrg.getLong("org.id");
        DynamicObject parentorg = needRevisedHisOrg.getDynamicObject("parentorg");
        if (parentorg == null) {
            // A record with no parent org passes this check.
            return;
        }
        boolean isTobeDisabled = parentorg.getBoolean("tobedisableflag");
        //判断上级行政组织是否待停用，是否允许修改行政组织
        if (isTobeDisabled && !SystemParamHelper.getAllowTobeDisableChg(buOrgId)) {
            // The message key TobeDisabledReviseValidator_0 carries no format arguments.
            reviseValidateData.getCalibratorBeans().add(new CalibratorBean("TobeDisabledReviseValidator_0", "上级行政组织已待停用，请修改。", new Object[0]));
        }
    }
}
