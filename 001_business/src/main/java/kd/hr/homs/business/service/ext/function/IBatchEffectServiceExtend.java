/*
 * Extension contract for batch effect processing: implementers must handle the hook run before
 * admin orgs are saved, while the entry distribution hook is optional and empty by default.
 */
package kd.hr.homs.business.service.ext.function;

import kd.hr.homs.common.model.batcheffect.BatchEffectBeforeArgs;
import kd.hr.homs.common.model.batcheffect.DistributeOrgEntryExtendArgs;

/**
 * 批量生效历史数据维护扩展服务类 <br>
 * kd.hr.homs.business.service.ext.function.IBatchEffectServiceExtend
 *
 */
public interface IBatchEffectServiceExtend {

    /**
     * As an interface field this is implicitly public static final; it names the before-save point
     * of BatchEffectService.saveAdminOrg.
     */
    String SCENE_SAVE_ADMINORG = "kd.hr.homs.business.service.batcheffect.BatchEffectService.saveAdminOrg.beforeSave";// 保存行政组织单据前

    /**
     * 保存行政组织单据前
     *
     * @param batchEffectBeforeArgs
     */
    void beforeSaveAdminOrg(BatchEffectBeforeArgs batchEffectBeforeArgs);

    /**
     * 扩展生成行政组织单据分录逻辑
     *
     * @param distributeOrgEntryExtendArgs
     */
    default void distributeOrgEntryExtend(DistributeOrgEntryExtendArgs distributeOrgEntryExtendArgs){}
}
