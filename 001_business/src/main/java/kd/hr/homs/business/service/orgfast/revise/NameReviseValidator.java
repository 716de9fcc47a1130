/*
 * Reports a clash when another org under the same parent carries the revised org's name in the
 * same language during an overlapping period. The revised period starts at the establishment date
 * if that changed and is set, otherwise at bsed, and ends at bsled. When the general overlap array
 * is present, other orgs' versions are filtered by parent; otherwise every entry of the name
 * overlap array is compared with no parent filter. validName does the per-language match and sets
 * a shared flag, and the scan stops at the next version once the flag is set.
 */
package kd.hr.homs.business.service.orgfast.revise;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.hr.haos.business.util.LocalDateRangeUtils;
import kd.hr.haos.common.constants.MultiLangEnum;
import kd.hr.haos.common.util.LocalDateRange;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.common.model.CalibratorBean;

/**
 * @Description 行政组织-修订，同一上级行政组织下不能存在同名的行政组织
 */
public class NameReviseValidator extends ReviseValidator {

    @Override
    public void valid(ReviseValidateData reviseValidateData) {
        //查询是否存在该名称的数据
        DynamicObject[] overLapAdminArray = reviseValidateData.getOverLapAdminArray();
        DynamicObject needRevisedHisOrg = reviseValidateData.getNeedRevisedHisOrg();

        DynamicObject parentorg = needRevisedHisOrg.getDynamicObject("parentorg");
        if (parentorg == null) {
            return;
        }

        long parentBoId = needRevisedHisOrg.getLong("parentorg.boid");
        String parentOrgName = needRevisedHisOrg.getString("parentorg.name");
        ILocaleString orgNameLocale = needRevisedHisOrg.getLocaleString("name");
        // The found flag is an AtomicBoolean because validName's lambdas cannot assign a local
        // variable.
        AtomicBoolean atomicBoolean = new AtomicBoolean(false);
        Date effectDate = reviseValidateData.isEstablishmentDateChanged() && needRevisedHisOrg.getDate("establishmentdate") != null  ? needRevisedHisOrg.getDate("establishmentdate") : needRevisedHisOrg.getDate("bsed");
        LocalDateRange needDateRange = LocalDateRange.ofClosed(effectDate, needRevisedHisOrg.getDate("bsled"));
        //同一上级行政组织下，是否存在相同名称
        if (overLapAdminArray != null) {
            for (DynamicObject dyn : overLapAdminArray) {
                DynamicObject parent = dyn.getDynamicObject("parentorg");
                if (parent == null) {
                    continue;
                }
                // Versions of the revised org itself never count as clashes.
                if (dyn.getLong("boid") == needRevisedHisOrg.getLong("boid")) {
                    continue;
                }
                // The flag is tested only before each version, so one version that matches in
                // several languages can still add one message per language.
                if (atomicBoolean.get()) {
                    return;
                }
                // Versions whose parent id reads 0 are skipped.
                if (dyn.getLong("parentorg.id") == 0) {
                    continue;
                }
                long overParentBoId = dyn.getLong("parentorg.id");
                if (overParentBoId == parentBoId) {
                    validName(orgNameLocale, dyn, needDateRange, reviseValidateData, parentOrgName, atomicBoolean);
                }

            }

        } else {
            DynamicObject[] overLapAdminNameArray = reviseValidateData.getOverLapAdminNameArray();
            if (overLapAdminNameArray != null) {
                for (DynamicObject dyn : overLapAdminNameArray) {
                    if (dyn.getLong("boid") == needRevisedHisOrg.getLong("boid")) {
                        continue;
                    }
                    if (atomicBoolean.get()) {
                        return;
                    }
                    validName(orgNameLocale, dyn, needDateRange, reviseValidateData, parentOrgName, atomicBoolean);
                }
            }
        }


    }

    /**
     * Compares every non-empty name of the revised org, except the GLang entry, with the other
     * version's name under the same language code. An exact match adds a message whose span is the
     * overlap of the two closed ranges. For example, a version valid over the first half of a
     * year, checked against a revised period covering its second quarter, reports just that
     * quarter.
     */
    private void validName(ILocaleString orgNameLocale, DynamicObject dyn, LocalDateRange needDateRange, ReviseValidateData reviseValidateData, String parentOrgName, AtomicBoolean atomicBoolean) {
        orgNameLocale.forEach((code, nameVal) -> {
            if (HRStringUtils.equals("GLang", code) || HRStringUtils.isEmpty(nameVal)) {
                return;
            }
            ILocaleString localeString = dyn.getLocaleString("name");
            localeString.forEach((codeHis, nameValHis) -> {
                if (HRStringUtils.equals("GLang", codeHis) || HRStringUtils.isEmpty(nameValHis)) {
                    return;
                }
                if (HRStringUtils.equals(code, codeHis) && HRStringUtils.equals(nameVal, nameValHis)) {

                    LocalDateRange localDateRange = LocalDateRange.ofClosed(dyn.getDate("bsed"), dyn.getDate("bsled"));
                    LocalDateRange intersection = localDateRange.intersection(needDateRange);
                    reviseValidateData.getCalibratorBeans().add(new CalibratorBean("NameReviseValidator_0", "[%s]期间，上级行政组织[%s]下已存在%s名称[%s]的行政组织，请修改", new Object[]{OrgBatchBillCheckHelper.getTimeSpan(LocalDateRangeUtils.getStartDate(intersection), LocalDateRangeUtils.getEndInclusiveDate(intersection)), parentOrgName, MultiLangEnum.getName(code), nameVal}));
                    atomicBoolean.set(true);
                }
            });
        });

    }


}
