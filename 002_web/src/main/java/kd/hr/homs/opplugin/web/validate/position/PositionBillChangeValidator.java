/*
 * Checks each position change bill against the version that hisnewversion names, loaded by id
 * through PositionQueryRepository. A missing version, or one whose datastatus is not "1", stops
 * that bill's other checks. Otherwise the effective date and the number are checked separately, so
 * one bill can collect both messages.
 */
package kd.hr.homs.opplugin.web.validate.position;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRCoreBaseBillValidator;
import kd.hrmp.hbpm.business.domain.repository.position.PositionQueryRepository;

/**
 * A change bill must build on the position's version in force (hisnewversion), take effect after
 * that version began, and keep a number no other position uses.
 */
public class PositionBillChangeValidator extends HRCoreBaseBillValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObject version = PositionQueryRepository.getInstance().queryPositionVersionById(bill.getLong("hisnewversion"), "");
            // continue skips the date and number checks, which both read the version and would
            // throw on a null one.
            if (version == null || !HRStringUtils.equals(version.getString("datastatus"), "1")) {
                addErrorMessage(dataEntity, ResManager.loadKDString("只能变更当前生效的岗位版本。", "PositionBillChangeValidator_0", "odc-homs-opplugin"));
                continue;
            }
            // after is strict, so a bsed equal to the version's bsed is refused; a bill with no
            // bsed skips this check.
            if (bill.getDate("bsed") != null && !bill.getDate("bsed").after(version.getDate("bsed"))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("变更生效日期须晚于当前版本的生效日期。", "PositionBillChangeValidator_1", "odc-homs-opplugin"));
            }
            String number = bill.getString("number");
            // Passing the version's boid keeps the position's own versions from counting as a
            // clash, so keeping its present number passes.
            if (HRStringUtils.isNotEmpty(number) && PositionBillSaveValidator.isNumberUsedByOther(number, version.getLong("boid"))) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("岗位编码“%s”已被使用。", "PositionBillChangeValidator_2",
                        "odc-homs-opplugin"), number));
            }
        }
    }
}
