/*
 * Default batch bill extension: it supplies empty maps for extra bill parameters and import select
 * fields and leaves imported entities unchanged.
 */
package kd.hr.homs.business.service.ext.function;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.odc.homs.service.IOrgBatchBillServiceExtend;

public class DefaultOrgBatchBillServiceExtend implements IOrgBatchBillServiceExtend {
    @Override
    public Map<String, Map<String, Object>> getBatchBillExtendParam() {
        // Each call returns a new empty, mutable HashMap sized for about 16 entries, so a caller
        // may fill it without affecting later calls.
        return Maps.newHashMapWithExpectedSize(16);
    }

    public Map<String, String> importBaseDataSelectField() {
        //导入模板取值字段，默认返回空
        return Maps.newHashMapWithExpectedSize(16);
    }
    
    public void importCompleteOpEntityForExt(List<DynamicObject> opEntities, Map<String, Object> customParams) {
        // 导入时补充行政组织数据的扩展点，默认为空
    }
}
