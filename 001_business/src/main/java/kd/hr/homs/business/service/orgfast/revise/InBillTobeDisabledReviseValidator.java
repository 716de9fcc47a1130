/*
 * Blocks a revision that places an org under a parent which an in-flight bill marks as
 * to-be-disabled, unless the system parameter read for the revised org's own id allows such
 * changes. It reads the check DTOs and the revised history org from the shared ReviseValidateData.
 * It reports a problem by appending a CalibratorBean to that object's list rather than by
 * throwing.
 */
package kd.hr.homs.business.service.orgfast.revise;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.haos.business.service.adminorg.bean.Pair;
import kd.hr.homs.business.service.helper.SystemParamHelper;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckDto;
import kd.hr.homs.common.model.CalibratorBean;

/**
 * 组织-修订，上级行政组织在在途单据中待停用时，不能调整到该组织下
 */
public class InBillTobeDisabledReviseValidator extends ReviseValidator {
    @Override
    public void valid(ReviseValidateData reviseValidateData) {
        List<OrgBatchCheckDto> checkDtoList = reviseValidateData.getCheckDtoList();

        DynamicObject needRevisedHisOrg = reviseValidateData.getNeedRevisedHisOrg();
        DynamicObject parentorg = needRevisedHisOrg.getDynamicObject("parentorg");
        // An org with no parent has nothing to be moved under, so the check ends here.
        if (parentorg == null) {
            return;
        }
        long buOrgId = needRevisedHisOrg.getLong("org.id");
        long parentOrgId = needRevisedHisOrg.getLong("parentorg.id");
        // Keys by org id only the DTOs flagged as to-be-disabled; when two DTOs share an org id
        // the first is kept, so the message names the first bill.
        Map<Long, Pair<String, String>> billTobeDisableOrgIdSet = checkDtoList.stream().filter(checkDto -> checkDto.isTobeDisableFlag()).collect(Collectors.toMap(checkDto -> checkDto.getOrgId(), checkDto -> new Pair<>(checkDto.getBillNo(), checkDto.getName()), (k1, k2) -> k1));
        if (billTobeDisableOrgIdSet.containsKey(parentOrgId)) {
            //参数是否判断
            if (!SystemParamHelper.getAllowTobeDisableChg(buOrgId)) {
                reviseValidateData.getCalibratorBeans().add(new CalibratorBean("InBillTobeDisabledReviseValidator_0", "上级行政组织在在途单据[%s]中做了待停用操作，不能调整到该组织下，请修改。", new Object[]{billTobeDisableOrgIdSet.get(parentOrgId).getKey()}));
            }
        }
    }
}
