/*
 * Checks pending bill rows that place orgs directly under the revised org. When the revised org's
 * type standard is company or department, each child's type standard must be in the matching
 * allowed set. Children are picked from the shared rows by parent boid and time overlap, and their
 * type id is mapped to a standard through a queried map.
 */
package kd.hr.homs.business.service.orgfast.revise;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.haos.common.constants.masterdata.AdminOrgType;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckConstants;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckDto;
import kd.hr.homs.common.model.CalibratorBean;

public class InBillDownFourLayerReviseValidator extends ReviseValidator {


    @Override
    protected void valid(ReviseValidateData reviseValidateData) {
        DynamicObject needRevisedHisOrg = reviseValidateData.getNeedRevisedHisOrg();
        Long orgBoId = needRevisedHisOrg.getLong("boid");
        DynamicObject adminOrgType = needRevisedHisOrg.getDynamicObject("adminorgtype");
        // Without an org type there is no standard to compare, so nothing is checked.
        if (adminOrgType == null) {
            return;
        }
        long orgtypeStdId = needRevisedHisOrg.getLong("adminorgtype.adminorgtypestd.id");
        String orgTypeName = needRevisedHisOrg.getString("adminorgtype.name");
        List<OrgBatchCheckDto> billOrgList = reviseValidateData.getCheckDtoList();
        Map<Long, Long> orgTypeStdIdMap = OrgBatchBillCheckHelper.queryOrgTypeTypeStdIdMap();
        Set<String> billNoSet = new HashSet<>(10);
        billOrgList.forEach(dto -> {
            if (!orgBoId.equals(dto.getParentOrgBoId()) || !validateDateOverLap(needRevisedHisOrg, dto)) {
                return;
            }
            Long childOrgStdId = orgTypeStdIdMap.get(dto.getOrgTypeId());
            // Children whose type has no known standard are skipped rather than reported.
            if (Objects.isNull(childOrgStdId)) {
                return;
            }
            // billNoSet.add is evaluated last, so a bill number is recorded only when a violation
            // is found, and a second violating row from the same bill adds no further message.
            if (AdminOrgType.COMPANY.getId() == orgtypeStdId &&(!OrgBatchCheckConstants.LEVEL4_LOWER_COMPANY.contains(childOrgStdId)) && billNoSet.add(dto.getBillNo())) {
                // The allowed-type names come from the map in ReviseValidateData; when that map is
                // null the literal text null is shown instead.
                reviseValidateData.getCalibratorBeans().add(new CalibratorBean("InBillDownFourLayerReviseValidator_0", "行政组织类型[%s]的下级行政组织类型只能为%s，目前有在途单[%s]数据不满足，请修改", orgTypeName, reviseValidateData.getAdminOrgTypeNameMap() == null ? "null": reviseValidateData.getAdminOrgTypeNameMap().get("level4_lower_company"), dto.getBillNo()));
            } else if (AdminOrgType.DEPARTMENT.getId() == orgtypeStdId && !OrgBatchCheckConstants.LEVEL4_LOWER_DEPT.contains(childOrgStdId) && billNoSet.add(dto.getBillNo())) {
                reviseValidateData.getCalibratorBeans().add(new CalibratorBean("InBillDownFourLayerReviseValidator_0", "行政组织类型[%s]的下级行政组织类型只能为%s，目前有在途单[%s]数据不满足，请修改", orgTypeName, reviseValidateData.getAdminOrgTypeNameMap() == null ? "null" : reviseValidateData.getAdminOrgTypeNameMap().get("level4_lower_dept"), dto.getBillNo()));

            }
        });

    }

}
