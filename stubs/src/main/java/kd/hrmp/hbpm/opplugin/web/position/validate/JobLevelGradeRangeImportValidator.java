// Stand-in for the position module's job level/grade range validator (kd.hrmp.hbpm), written for this build.
package kd.hrmp.hbpm.opplugin.web.position.validate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/** The lowest job level (grade) must not rank above the highest: levels by joblevelseq, grades by jobgradeseq. */
public class JobLevelGradeRangeImportValidator extends AbstractValidator {
    private final boolean checkGrade;

    public JobLevelGradeRangeImportValidator(boolean checkGrade) {
        this.checkGrade = checkGrade;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            check(dataEntity, "lowjoblevel", "highjoblevel", "joblevelseq", "最低职级不能高于最高职级。");
            if (checkGrade) {
                check(dataEntity, "lowjobgrade", "highjobgrade", "jobgradeseq", "最低职等不能高于最高职等。");
            }
        }
    }

    private void check(ExtendedDataEntity dataEntity, String lowField, String highField, String seqField, String message) {
        DynamicObject low = dataEntity.getDataEntity().getDynamicObject(lowField);
        DynamicObject high = dataEntity.getDataEntity().getDynamicObject(highField);
        if (low != null && high != null && low.getInt(seqField) > high.getInt(seqField)) {
            addErrorMessage(dataEntity, message);
        }
    }
}
