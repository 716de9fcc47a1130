/*
 * Default batch effect extension whose hook before saving admin orgs does nothing, leaving the
 * args untouched; distributeOrgEntryExtend keeps the interface's empty default.
 */
package kd.hr.homs.business.service.ext.function;

import kd.hr.homs.common.model.batcheffect.BatchEffectBeforeArgs;

/**
 * 批量生效历史数据维护扩展服务类 <br>
 * kd.hr.homs.business.service.ext.function.DefaultBatchEffectServiceExtend
 *
 */
public class DefaultBatchEffectServiceExtend implements IBatchEffectServiceExtend {

    public DefaultBatchEffectServiceExtend(){}

    @Override
    //保存行政组织前的扩展点
    public void beforeSaveAdminOrg(BatchEffectBeforeArgs batchEffectBeforeArgs) {
        // 默认不做处理
    }
}
