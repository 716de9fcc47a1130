/*
 * Checks that, when the revised org has the group or company standard type, its parent as
 * described in an in-flight bill has a standard type allowed above it. Each bill DTO carrying the
 * parent's org id has its org type mapped to a standard type and tested against the matching
 * level-4 set. Where validateDateOverLap also holds, one CalibratorBean is appended to the shared
 * list for each offending DTO. By default the chain continues to
 * InBillDownFourLayerReviseValidator.
 */
package kd.hr.homs.business.service.orgfast.revise;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.haos.common.constants.masterdata.AdminOrgType;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckConstants;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckDto;
import kd.hr.homs.common.model.CalibratorBean;

/**
 * @Description 行政组织-修订，上级行政组织在在途单中的组织类型需满足本组织类型的上级类型要求
 */
public class InBillUpFourLayerReviseValidator extends ReviseValidator {
    public InBillUpFourLayerReviseValidator() {
        setNext(new InBillDownFourLayerReviseValidator());
    }
    /**
     * Passing false builds a validator with no successor, so only the upward check runs.
     */
    public InBillUpFourLayerReviseValidator(boolean setNext) {
        if (setNext) {
            setNext(new InBillDownFourLayerReviseValidator());
        }
    }

    @Override
    protected void valid(ReviseValidateData reviseValidateData) {
        DynamicObject needRevisedHisOrg = reviseValidateData.getNeedRevisedHisOrg();
        DynamicObject parentOrg = needRevisedHisOrg.getDynamicObject("parentorg");
        if (parentOrg == null) {
            return;
        }
        Long parentId = parentOrg.getLong("id");
        // Maps each org type id to its standard type id; DTOs whose type has no entry in this map
        // are skipped below.
        Map<Long, Long> orgTypeStdIdMap = OrgBatchBillCheckHelper.queryOrgTypeTypeStdIdMap();
        long orgtypeStdId = needRevisedHisOrg.getLong("adminorgtype.adminorgtypestd.id");
        List<OrgBatchCheckDto> billOrgList = reviseValidateData.getCheckDtoList();
        String orgTypeName = needRevisedHisOrg.getString("adminorgtype.name");
        billOrgList.forEach(org -> {
            if (parentId.equals(org.getOrgId())) {
                Long parentStdId = orgTypeStdIdMap.get(org.getOrgTypeId());
                if (!Objects.isNull(parentStdId)) {
                    // Org types other than group and company are not restricted here; the message
                    // falls back to the literal "null" when no type-name map is supplied.
                    if (AdminOrgType.GROUP.getId() == orgtypeStdId && !OrgBatchCheckConstants.LEVEL4_ABOVE_GROUP.contains(parentStdId) && validateDateOverLap(needRevisedHisOrg, org)) {
                        reviseValidateData.getCalibratorBeans().add(new CalibratorBean("InBillUpFourLayerReviseValidator_0", "行政组织类型[%s]的上级行政组织类型只能为%s，目前有在途单[%s]数据不满足，请修改", new Object[]{orgTypeName, reviseValidateData.getAdminOrgTypeNameMap()!=null? reviseValidateData.getAdminOrgTypeNameMap().get("level4_above_group") : "null", org.getBillNo()}));
                    } else if (AdminOrgType.COMPANY.getId() == orgtypeStdId && !OrgBatchCheckConstants.LEVEL4_ABOVE_COMPANY.contains(parentStdId) && validateDateOverLap(needRevisedHisOrg, org)) {
                        reviseValidateData.getCalibratorBeans().add(new CalibratorBean("InBillUpFourLayerReviseValidator_0", "行政组织类型[%s]的上级行政组织类型只能为%s，目前有在途单[%s]数据不满足，请修改", new Object[]{orgTypeName, reviseValidateData.getAdminOrgTypeNameMap()!=null? reviseValidateData.getAdminOrgTypeNameMap().get("level4_above_company") : "null", org.getBillNo()}));
                    }
                }
            }
        });
    }

}
