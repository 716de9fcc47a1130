/*
 * Before batch-effective admin org records are saved, builds a cascade parameter whose part
 * objects are created by AdOrgExtendPartBoImp, then passes the admin org list to
 * CascadeExtendHelper to compute the cascade result.
 */
package kd.hr.homs.business.service.ext.function;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.homs.business.service.ext.function.model.AdOrgExtendPartBoImp;
import kd.hr.homs.common.model.batcheffect.BatchEffectBeforeArgs;

/**
 * 批量生效历史数据维护扩展服务类 <br>
 * kd.hr.homs.business.service.ext.function.BatchEffectServiceExtendImp
 *
 */
public class BatchEffectServiceExtendImp implements IBatchEffectServiceExtend {

    public BatchEffectServiceExtendImp(){}

    @Override
    public void beforeSaveAdminOrg(BatchEffectBeforeArgs batchEffectBeforeArgs) {
        List<DynamicObject> adminOrgList = batchEffectBeforeArgs.getAdminOrgList();
        CascadeParamModel cascadeParamModel = new CascadeParamModel();
        // The constructor reference yields a fresh part object on each get(), and the helper calls
        // get() once per admin org row, so no part is shared between rows.
        cascadeParamModel.setAdOrgPartBoSupplier(AdOrgExtendPartBoImp::new);//所有要连带更新的历史数据实现AdOrgExtendPartBo并设置到CascadeParamModel中
        CascadeExtendHelper.execute(adminOrgList, cascadeParamModel);
    }
}
