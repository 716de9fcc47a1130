/*
 * Default revise extension whose hook before saving admin orgs leaves the list unchanged.
 */
package kd.hr.homs.business.service.ext.function;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.odc.homs.service.IOrgReviseServiceExtend;

public class DefaultOrgReviseServiceExtend implements IOrgReviseServiceExtend {
    @Override
    public void beforeSaveAdminOrg(List<DynamicObject> adminOrgList) {
        // 扩展服务默认为空
    }
}
