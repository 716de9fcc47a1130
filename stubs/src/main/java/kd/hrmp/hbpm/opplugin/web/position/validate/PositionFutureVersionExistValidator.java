// Stand-in for the position module's future-version validator (kd.hrmp.hbpm), written for this build.
package kd.hrmp.hbpm.opplugin.web.position.validate;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hrmp.hbpm.business.domain.repository.position.PositionQueryRepository;

/** Refuses a change to a position that has a version still to take effect. */
public class PositionFutureVersionExistValidator extends AbstractValidator {
    private final String versionIdField;

    public PositionFutureVersionExistValidator(String versionIdField) {
        this.versionIdField = versionIdField;
    }

    @Override
    public void validate() {
        PositionQueryRepository repository = PositionQueryRepository.getInstance();
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject version = repository.queryPositionVersionById(dataEntity.getDataEntity().getLong(versionIdField), "");
            if (version != null && repository.queryVersionsByBoIds(Collections.singletonList(version.getLong("boid")), "0").length > 0) {
                addErrorMessage(dataEntity, String.format("岗位“%s”存在待生效的版本，不能变更。", version.getString("name")));
            }
        }
    }
}
