/*
 * Detects whether the revised parent link would form a cycle with parent links in pending bills.
 * Each bill row whose time overlaps the revised record becomes a CycleOrgBean holding the org
 * boid, its after-change parent boid and the bill number. validCycle groups these by org and
 * passes them, with a bean built from the revised record's own link, to
 * OrgBatchBillCheckHelper.containsCycle.
 */
package kd.hr.homs.business.service.orgfast.revise;

import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.business.service.validcommon.CycleOrgBean;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckDto;
import kd.hr.homs.common.model.CalibratorBean;

public class InBillParentCyclicReviseValidator extends ReviseValidator{


    @Override
    protected void valid(ReviseValidateData reviseValidateData) {
        DynamicObject needRevisedHisOrg = reviseValidateData.getNeedRevisedHisOrg();
        List<OrgBatchCheckDto> checkDtoList = reviseValidateData.getCheckDtoList();

        List<CycleOrgBean> billAffiliationList = checkDtoList.stream()
                .filter(dto -> validateDateOverLap(needRevisedHisOrg, dto))
                .map(
                        dto -> {
                            CycleOrgBean cycleOrgBean = new CycleOrgBean();
                            cycleOrgBean.setOrgId(dto.getOrgBoId());
                            cycleOrgBean.setCoopOrgId(dto.getAfterParentBoId());
                            cycleOrgBean.setBillNo(dto.getBillNo());
                            return cycleOrgBean;
                        }).collect(Collectors.toList());

        // The revised record's link uses its bsed field as the date and its boid and parent boid
        // as its two ends.
        Date effectDate = needRevisedHisOrg.getDate("bsed");
        Long orgId = needRevisedHisOrg.getLong("boid");
        Long parentId = needRevisedHisOrg.getLong("parentorg.boid");
        validCycle(orgId, parentId, effectDate, billAffiliationList, reviseValidateData);
    }

    /**
     * Adds one message listing every distinct bill number in the chain returned by containsCycle,
     * joined by commas.
     */
    private void validCycle(Long orgId, Long parentId, Date effectDate, List<CycleOrgBean> billAffiliationList, ReviseValidateData reviseValidateData) {
        CycleOrgBean billBean = OrgBatchBillCheckHelper.assembleCycleOrg(orgId, parentId, effectDate);
        // Grouping by org boid lets one org carry several pending links, one per bill row.
        Map<Long, List<CycleOrgBean>> billAffiliationMap = billAffiliationList.stream()
                .collect(Collectors.groupingBy(
                        CycleOrgBean::getOrgId,
                        Collectors.toList()));
        Deque<CycleOrgBean> billCycleOrgs = OrgBatchBillCheckHelper.containsCycle(billBean, billAffiliationMap, false);
        // A message is added only when the chain is non-empty and its first bean carries a bill
        // number; otherwise nothing is reported.
        if (!CollectionUtils.isEmpty(billCycleOrgs) && !HRStringUtils.isEmpty(billCycleOrgs.getFirst().getBillNo())) {
            // Collecting into a set drops repeated bill numbers, and the joined order follows the
            // set rather than the chain.
            Set<String> billNoSet = billCycleOrgs.stream().map(CycleOrgBean::getBillNo).collect(Collectors.toSet());
            String billNoStr = String.join(",", billNoSet);
            reviseValidateData.getCalibratorBeans().add(new CalibratorBean("InBillParentCyclicReviseValidator_0", "不能选择在途单据[%s]中自己的下级行政组织为上级行政组织，请修改", billNoStr));
        }
    }


}
