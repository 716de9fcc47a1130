/*
 * Lets force-finish proceed only for rows whose "savestatus" is "0" or "1", after the base
 * validation runs. Any other value adds an error-level message to that row; a null status also
 * fails, because HashSet.contains(null) is false here.
 */
package kd.hr.homs.opplugin.web.orgfast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.ErrorLevel;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

public class OrgOperateTaskForceFinishValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        Set<String> set = new HashSet<>();
        set.add("0");
        set.add("1");
        String message = ResManager.loadKDString("只允许终止待处理、处理中的数据！", "OrgOperateTaskForceFinishValidator_0",
                "odc-homs-opplugin");
        Arrays.stream(getDataEntities()).forEach(dataEntity ->{
            String saveStatus = dataEntity.getDataEntity().getString("savestatus");
            if(!set.contains(saveStatus)){
                addMessage(dataEntity, message, ErrorLevel.Error);
            }
        });
    }
}
