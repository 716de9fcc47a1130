/*
 * Validates future-modification bills: the version named by hisnewversion must exist with
 * datastatus "0", and bsed must lie after the moment of validation. Both checks always run, so a
 * bill can get two messages.
 */
package kd.hr.homs.opplugin.web.validate.position;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRCoreBaseBillValidator;
import kd.hrmp.hbpm.business.domain.repository.position.PositionQueryRepository;

/** A future modification changes a version still to take effect (hisnewversion) and takes effect after today. */
public class PositionFutureModifyValidator extends HRCoreBaseBillValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObject version = PositionQueryRepository.getInstance().queryPositionVersionById(bill.getLong("hisnewversion"), "");
            if (version == null || !HRStringUtils.equals(version.getString("datastatus"), "0")) {
                addErrorMessage(dataEntity, ResManager.loadKDString("只能修改待生效的岗位版本。", "PositionFutureModifyValidator_0", "odc-homs-opplugin"));
            }
            // new Date() is the current instant, not midnight, so a bsed stamped at the start of
            // today is refused; a missing bsed is refused too.
            if (bill.getDate("bsed") == null || !bill.getDate("bsed").after(new Date())) {
                addErrorMessage(dataEntity, ResManager.loadKDString("未来修改的生效日期须晚于今天。", "PositionFutureModifyValidator_1", "odc-homs-opplugin"));
            }
        }
    }
}
