/*
 * Validates the revised org's number. A blank number skips every check, and a number containing a
 * half- or full-width exclamation mark is reported. The number also must not match another version
 * that overlaps the revised period, or a non-frozen entry in the platform's bos_org_structure. The
 * revised period starts at the establishment date when that changed and is set, otherwise at bsed,
 * and ends at bsled. Problems are appended as CalibratorBeans, so several can be reported
 * together.
 */
package kd.hr.homs.business.service.orgfast.revise;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.util.LocalDateRangeUtils;
import kd.hr.haos.common.util.LocalDateRange;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.common.model.CalibratorBean;

/**
 * @Description 行政组织-修订，校验行政组织编码的合法性及唯一性
 */
public class NumberReviseValidator extends ReviseValidator {
    @Override
    public void valid(ReviseValidateData reviseValidateData) {
        //查询是否存在该编码的数据
        DynamicObject[] overLapAdminArray = reviseValidateData.getOverLapAdminArray();
        DynamicObject needRevisedHisOrg = reviseValidateData.getNeedRevisedHisOrg();

        String number = needRevisedHisOrg.getString("number");
        if (number == null || "".equals(number.trim())) {
            return;
        }
        // The separator check does not return, so the uniqueness checks below still run for the
        // same number.
        if (number.contains("!") || number.contains("！")) {
            reviseValidateData.getCalibratorBeans().add(new CalibratorBean(
                    "NumberReviseValidator_0",
                    "行政组织编码不允许有特殊的分隔符（!），请修改",
                    new Object[]{}));
        }

        Date effectDate = reviseValidateData.isEstablishmentDateChanged() && needRevisedHisOrg.getDate("establishmentdate") != null ? needRevisedHisOrg.getDate("establishmentdate") : needRevisedHisOrg.getDate("bsed");
        LocalDateRange needDateRange = LocalDateRange.ofClosed(effectDate, needRevisedHisOrg.getDate("bsled"));
        // The general overlap array takes precedence; the number-specific array is used only when
        // the general one is null.
        if (overLapAdminArray != null) {
            validNumber(overLapAdminArray, number, needDateRange, reviseValidateData);

        } else {
            DynamicObject[] overLapAdminNumberArray = reviseValidateData.getOverLapAdminNumberArray();
            validNumber(overLapAdminNumberArray, number, needDateRange, reviseValidateData);

        }
        //且需要再判断直接调业务组织是否存在
        long orgBoId = needRevisedHisOrg.getLong("boid");
        QFilter bosOrgFilter = new QFilter("isfreeze", "=", "0");
        // The entry with this org id is left out of the lookup only when the helper rejects the
        // boid; otherwise that entry can match too.
        if (!OrgBatchBillCheckHelper.isValidateOrgId(orgBoId)) {
            bosOrgFilter.and("org.id", "<>", orgBoId);
        }

        bosOrgFilter.and("org.number", "=", number);

        HRBaseServiceHelper bosOrgHelper = new HRBaseServiceHelper("bos_org_structure");
        if (bosOrgHelper.isExists(bosOrgFilter)) {
            reviseValidateData.getCalibratorBeans().add(new CalibratorBean(
                    "NumberReviseValidator_2",
                    "行政组织编码在【系统服务云-基础服务-组织管理-行政组织/业务单元】中已存在，请修改",
                    new Object[]{}));
        }

    }

    /**
     * Reports at most one clash. The first version whose number is exactly equal, with case and
     * spacing as stored, ends the loop, and its message spans the overlap of that version's range
     * with the revised period.
     */
    private void validNumber(DynamicObject[] overLapAdminNumberArray, String number, LocalDateRange needDateRange, ReviseValidateData reviseValidateData) {
        if (overLapAdminNumberArray == null || overLapAdminNumberArray.length == 0) {
            return;
        }
        for (DynamicObject dyn : overLapAdminNumberArray) {
            if (number.equals(dyn.getString("number"))) {
                LocalDateRange localDateRange = LocalDateRange.ofClosed(dyn.getDate("bsed"), dyn.getDate("bsled"));
                LocalDateRange intersection = localDateRange.intersection(needDateRange);
                reviseValidateData.getCalibratorBeans().add(new CalibratorBean("NumberReviseValidator_1", "[%s]期间，行政组织编码[%s]已存在，请修改", new Object[]{OrgBatchBillCheckHelper.getTimeSpan(LocalDateRangeUtils.getStartDate(intersection), LocalDateRangeUtils.getEndInclusiveDate(intersection)), number}));
                return;
            }
        }
    }


}
