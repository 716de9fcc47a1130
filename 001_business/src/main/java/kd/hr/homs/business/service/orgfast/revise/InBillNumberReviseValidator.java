/*
 * Rejects a revised org number that another org already uses in a pending bill row. Rows for the
 * record itself, by id or by boid, are removed and the rest are keyed by number. A clash counts
 * when that row adds an org with an overlapping establishment date, or changes info or parent with
 * an overlapping effect date.
 */
package kd.hr.homs.business.service.orgfast.revise;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckDto;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;
import kd.hr.homs.common.model.CalibratorBean;

public class InBillNumberReviseValidator extends ReviseValidator {

    @Override
    public void valid(ReviseValidateData reviseValidateData) {
        DynamicObject needRevisedHisOrg = reviseValidateData.getNeedRevisedHisOrg();

        String number = needRevisedHisOrg.getString("number");
        // A null or blank number has nothing to compare, so the check is skipped.
        if (number == null || "".equals(number.trim())){
            return;
        }
        long orgId = needRevisedHisOrg.getLong("id");

        List<OrgBatchCheckDto> checkDtoList = reviseValidateData.getCheckDtoList();
        // When several rows share a number the merge function keeps the later one, so only that
        // row's change type and dates decide whether a message is added.
        Map<String, OrgBatchCheckDto> numberBillNoMap = checkDtoList.stream()
                .filter(dto -> !dto.getOrgId().equals(orgId))
                .filter(dto -> !Long.valueOf(needRevisedHisOrg.getLong("boid")).equals(dto.getOrgBoId()))
                .collect(Collectors.toMap(OrgBatchCheckDto::getNumber,
                        dto -> dto,
                        (v1,v2)->v2));
        if(numberBillNoMap.containsKey(number)
                && numberBillNoMap.get(number) != null
                && numberBillNoMap.get(number).getOrgBoId() != needRevisedHisOrg.getLong("boid")){
            OrgBatchCheckDto dto = numberBillNoMap.get(number);
            // At most one message is added, naming the bill of the kept row.
            if (OrgBatchChgBillConstants.CHANGE_TYPE_ADD.equals(dto.getChangeTypeId())
                    && dto.getEstablishmentDate() != null
                    && isOverLap(dto.getEstablishmentDate(), needRevisedHisOrg)) {
                reviseValidateData.getCalibratorBeans().add(new CalibratorBean("InBillNumberReviseValidator_0", "行政组织编码[%s]已存在在途单据[%s]中，请修改", number, numberBillNoMap.get(number).getBillNo()));
            } else if ((OrgBatchChgBillConstants.CHANGE_TYPE_INFO.equals(dto.getChangeTypeId()) || OrgBatchChgBillConstants.CHANGE_TYPE_PARENT.equals(dto.getChangeTypeId())) && dto.getEffectDate() != null && isOverLap(dto.getEffectDate(), needRevisedHisOrg)) {
                reviseValidateData.getCalibratorBeans().add(new CalibratorBean("InBillNumberReviseValidator_0", "行政组织编码[%s]已存在在途单据[%s]中，请修改", number, numberBillNoMap.get(number).getBillNo()));
            }
        }
    }

}
