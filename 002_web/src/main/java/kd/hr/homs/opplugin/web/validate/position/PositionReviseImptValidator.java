/*
 * Validates imported revisions row by row: the row's id is looked up as a position version, which
 * must exist, belong to the row's boid and not have datastatus "-2". The row's own dates are
 * compared only when that holds.
 */
package kd.hr.homs.opplugin.web.validate.position;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.hrmp.hbpm.business.domain.repository.position.PositionQueryRepository;

/** An imported revision must name a stored, not discarded version of its position (id, boid), and start before it ends. */
public class PositionReviseImptValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject position = dataEntity.getDataEntity();
            DynamicObject version = PositionQueryRepository.getInstance().queryPositionVersionById(position.getLong("id"), "");
            if (version == null || version.getLong("boid") != position.getLong("boid") || HRStringUtils.equals(version.getString("datastatus"), "-2")) {
                addErrorMessage(dataEntity, ResManager.loadKDString("修订的岗位历史版本不存在。", "PositionReviseImptValidator_0", "odc-homs-opplugin"));
            } else if (position.getDate("bsed") != null && position.getDate("bsled") != null && position.getDate("bsed").after(position.getDate("bsled"))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("生效日期不能晚于失效日期。", "PositionReviseImptValidator_1", "odc-homs-opplugin"));
            }
        }
    }
}
