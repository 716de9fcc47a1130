/*
 * Reports when the revised org would start before its new parent's establishment date, skipping
 * parents with no establishment date and the root org. With the establishment date unchanged, the
 * revision's bsed is compared. When it changed, the new establishment date is compared, and only
 * if it is set. The message prints whichever date was compared, as yyyy-MM-dd; an equal date
 * passes because before is strict.
 */
package kd.hr.homs.business.service.orgfast.revise;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.homs.common.model.CalibratorBean;

/**
 * @Description 修订生效日期不能早于新上级行政组织的成立日期
 */
public class ReviseDateReviseValidator extends ReviseValidator {

    @Override
    public void valid(ReviseValidateData reviseValidateData) {
        DynamicObject needRevisedHisOrg = reviseValidateData.getNeedRevisedHisOrg();
        Date date = needRevisedHisOrg.getDate("parentorg.establishmentdate");
        long boId = needRevisedHisOrg.getLong("boid");

        if (date == null) {
            return;
        }
        long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
        if (boId == rootOrgId) {
            return;
        }
        boolean establishmentDateChanged = reviseValidateData.isEstablishmentDateChanged();
        String parentName = needRevisedHisOrg.getString("parentorg.name");
        Date reviseDate = needRevisedHisOrg.getDate("bsed");
        Date establishmentDate = needRevisedHisOrg.getDate("establishmentdate");
        if (!establishmentDateChanged && reviseDate.before(date) || establishmentDateChanged && establishmentDate != null && establishmentDate.before(date)) {
            reviseValidateData.getCalibratorBeans().add(new CalibratorBean("ReviseDateReviseValidator_0", "系统检测到您选择的行政组织[%s]在%s还未成立，不能修订到该组织下。", new Object[]{parentName, HRDateTimeUtils.format(establishmentDateChanged ? establishmentDate : reviseDate, "yyyy-MM-dd")}));
        }
    }

}
