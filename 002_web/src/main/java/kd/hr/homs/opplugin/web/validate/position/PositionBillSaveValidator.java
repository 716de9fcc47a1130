/*
 * Validates bills that create positions: each bill is checked for a name, an adminorg id and a
 * number, and every failure adds its own message. Numbers must be unique within the batch, tracked
 * in a set shared across the loop, and among stored hbpm_positionhr records through
 * isNumberUsedByOther, which PositionBillChangeValidator also calls.
 */
package kd.hr.homs.opplugin.web.validate.position;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRCoreBaseBillValidator;

/** A new position's bill needs a name, a number and an admin org; the number must be its own. */
public class PositionBillSaveValidator extends HRCoreBaseBillValidator {

    @Override
    public void validate() {
        Set<String> numbersInBatch = new HashSet<>();
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            if (HRStringUtils.isEmpty(bill.getString("name"))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("请填写岗位名称。", "PositionBillSaveValidator_0", "odc-homs-opplugin"));
            }
            // An adminorg id of 0 counts as not filled.
            if (bill.getLong("adminorg") == 0L) {
                addErrorMessage(dataEntity, ResManager.loadKDString("请填写所属行政组织。", "PositionBillSaveValidator_1", "odc-homs-opplugin"));
            }
            String number = bill.getString("number");
            if (HRStringUtils.isEmpty(number)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("请填写岗位编码。", "PositionBillSaveValidator_2", "odc-homs-opplugin"));
            } else if (!numbersInBatch.add(number) || isNumberUsedByOther(number, 0L)) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("岗位编码“%s”已被使用。", "PositionBillSaveValidator_3",
                        "odc-homs-opplugin"), number));
            }
        }
    }

    /** Whether a position other than positionBoId has a version (not discarded) with this number. */
    static boolean isNumberUsedByOther(String number, long positionBoId) {
        // All three filters must hold: the same number, another boid and a datastatus other than
        // "-2". New bills pass 0, so any stored record with the number counts unless its boid is
        // 0.
        return new HRBaseServiceHelper("hbpm_positionhr").isExists(new QFilter[] {new QFilter("number", QCP.equals, number),
                new QFilter("boid", QCP.not_equals, positionBoId), new QFilter("datastatus", QCP.not_equals, "-2")});
    }
}
