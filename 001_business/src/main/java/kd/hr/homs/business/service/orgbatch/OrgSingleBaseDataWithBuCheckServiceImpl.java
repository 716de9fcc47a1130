/*
 * Runs the base data permission check that depends on the business unit for one org row. The
 * generic check builder gets the row both as the data to check and as its cooperation entry,
 * together with the description, entity type and resource maps of the batch variant. Its results
 * are returned as they come.
 */
package kd.hr.homs.business.service.orgbatch;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.homs.business.service.validcommon.BaseDataWithBusinessUnitCheck;
import kd.hr.homs.business.service.validcommon.IOrgBatchBillCheckService;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckCacheModel;
import kd.hr.homs.common.model.CalibratorBean;

/**
 * 单个组织 - 与业务单元有依赖的 基础资料授权 校验：校验行本身的字段及其协作分录行
 */
public class OrgSingleBaseDataWithBuCheckServiceImpl implements IOrgBatchBillCheckService {

    @Override
    public List<CalibratorBean> check(DynamicObject targetObject, OrgBatchCheckCacheModel cacheModel) {
        // The builder takes a list of collections. A one-row collection inside a one-element list
        // makes this the single-org case of the batch check.
        DynamicObjectCollection orgCheck = new DynamicObjectCollection();
        orgCheck.add(targetObject);
        // The row itself holds the cooprelentryentity rows, so it serves as the cooperation row.
        return new BaseDataWithBusinessUnitCheck.BaseDataWithBusinessUnitCheckBuilder()
                .orgName(targetObject.getString("org.name"))
                .orgId(targetObject.getLong("org.id"))
                .coopRelEntry(new DynamicObject[]{targetObject})
                .systemType("odc-homs-business")
                .entryEntityName("cooprelentryentity")
                .addAllCheckDynamicCollectionObject(Collections.singletonList(orgCheck))
                .metaPropToDescription(OrgBatchBaseDataWithBuCheckServiceImpl.descriptionMap)
                .metaPropToEntityType(OrgBatchBaseDataWithBuCheckServiceImpl.type2EntityType)
                .metaPropToResourceId(OrgBatchBaseDataWithBuCheckServiceImpl.resourceMap)
                .build().check().getResult();
    }
}
