/*
 * Checks that the base-data values chosen on a batch adjustment bill are allowed for the bill's
 * organization. check gathers the rows of the add, info, parent and disable entries and loads
 * their cooperation-relation entries by row id. It then turns merge and split rows into batch-org
 * entity objects that carry only an origin id, a change scene and a change reason. All of these go
 * to BaseDataWithBusinessUnitCheck together with the three static maps, and the checker's result
 * list is returned.
 */
package kd.hr.homs.business.service.orgbatch;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.homs.business.service.helper.OrgBatchValidateHelper;
import kd.hr.homs.business.service.validcommon.BaseDataWithBusinessUnitCheck;
import kd.hr.homs.business.service.validcommon.IOrgBatchBillCheckService;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckCacheModel;
import kd.hr.homs.common.model.CalibratorBean;

/**
 * 批量调整 - 与业务单元有依赖的 基础资料授权 校验
 */
public class OrgBatchBaseDataWithBuCheckServiceImpl implements IOrgBatchBillCheckService {

    /**
     * Maps a row property path to the base-data entity it references. The three maps share the
     * same eleven keys, so a newly checked property needs an entry in each of them.
     */
    public static Map<String, String> type2EntityType = new HashMap<String, String>() {{
        put("adminorgtype", "haos_adminorgtype");
        put("adminorglayer", "haos_adminorglayer");
        put("adminorgfunction", "haos_adminorgfunction");
        put("safelevel", "haos_safelevel");
        put("safetype", "haos_safetype");
        put("companytype", "haos_companytype");
        put("departmenttype", "haos_departmenttype");
        put("changereason", "haos_orgchangereason");
        put("changescene", "haos_changescene");
        put("corporateorg", "hbss_lawentity");
        put("cooprelentryentity.coopreltyp", "haos_teamcoopreltype");
    }};

    /**
     * Maps a property path to the resource id of its message.
     */
    public static Map<String, String> resourceMap = new HashMap<String, String>() {{
        put("adminorgtype", "OrgBaseDataCheck_1");
        put("adminorglayer", "OrgBaseDataCheck_2");
        put("adminorgfunction", "OrgBaseDataCheck_3");
        put("safelevel", "OrgBaseDataCheck_4");
        put("safetype", "OrgBaseDataCheck_5");
        put("companytype", "OrgBaseDataCheck_6");
        put("departmenttype", "OrgBaseDataCheck_7");
        put("changereason", "OrgBaseDataCheck_8");
        put("changescene", "OrgBaseDataCheck_9");
        put("corporateorg", "OrgBaseDataCheck_10");
        put("cooprelentryentity.coopreltyp", "OrgBaseDataCheck_11");
    }};

    /**
     * Maps a property path to the display name used in its message.
     */
    public static Map<String, String> descriptionMap = new HashMap<String, String>() {{
        put("adminorgtype", "行政组织类型");
        put("adminorglayer", "行政组织层级");
        put("adminorgfunction", "行政组织职能");
        put("safelevel", "保密等级");
        put("safetype", "保密类型");
        put("companytype", "公司类型");
        put("departmenttype", "部门类型");
        put("changereason", "变动原因");
        put("changescene", "变动场景");
        put("corporateorg", "法律实体");
        put("cooprelentryentity.coopreltyp", "协作类型");
    }};

    /**
     * 存在基础资料授权的分录实体
     */
    private static List<String> entryEntities = Arrays.asList(
            "entryentity_add",
            "entryentity_info",
            "entryentity_parent",
            "entryentity_disable");


    @Override
    public List<CalibratorBean> check(DynamicObject targetObject, OrgBatchCheckCacheModel cacheModel) {
        // The header org's id and name are given to the checker as the organization that every row
        // is checked against.
        long orgId = targetObject.getLong("org.id");
        String orgName = targetObject.getString("org.name");

        // Holds one collection per key of entryEntities, in list order; the merge and split
        // collections are appended to it below.
        List<DynamicObjectCollection> orgCheck = entryEntities.stream().map(targetObject::getDynamicObjectCollection).collect(Collectors.toList());
        // Loads the cooperation relation type and team of every collected row by id in one query,
        // for the checker's coopRelEntry.
        DynamicObject[] entryOrgs = OrgBatchValidateHelper.BATCHORGENTITY_HELPER.query("cooprelentryentity.coopreltyp, cooprelentryentity.cooporgteam",
                new QFilter[]{new QFilter("id", "in", orgCheck.stream().flatMap(Collection::stream).map(dy -> dy.getLong("id")).collect(Collectors.toList()))});

        DynamicObjectCollection mergeDys = targetObject.getDynamicObjectCollection("entryentity_merge");
        DynamicObjectCollection splitDys = targetObject.getDynamicObjectCollection("entryentity_split");

        // 构造一个批量组织实体-变动场景-变动原因的DynamicObjectCollection用作校验
        DynamicObjectCollection mergeEntityCollection = new DynamicObjectCollection();
        // Merge rows keep their scene and reason under merge_-prefixed fields. Copying them into
        // homs_batchorgentity objects under the plain names lets the checker read them like other
        // rows, with the merge origin id as the id.
        for (DynamicObject mergeDy : mergeDys) {
            DynamicObject mergeDyEntity = new DynamicObject(MetadataServiceHelper.getDataEntityType("homs_batchorgentity"));
            mergeDyEntity.set("id", mergeDy.getLong("merge_origin_id"));
            mergeDyEntity.set("changescene", mergeDy.getDynamicObject("merge_changescene"));
            mergeDyEntity.set("changereason", mergeDy.getDynamicObject("merge_changereason"));
            mergeEntityCollection.add(mergeDyEntity);
        }
        orgCheck.add(mergeEntityCollection);

        DynamicObjectCollection splitEntityCollection = new DynamicObjectCollection();
        // Split rows get the same conversion, using split_origin_id and the split_-prefixed
        // fields.
        for (DynamicObject splitDy : splitDys) {
            DynamicObject splitDyEntity = new DynamicObject(MetadataServiceHelper.getDataEntityType("homs_batchorgentity"));
            splitDyEntity.set("id", splitDy.getLong("split_origin_id"));
            splitDyEntity.set("changescene", splitDy.getDynamicObject("split_changescene"));
            splitDyEntity.set("changereason", splitDy.getDynamicObject("split_changereason"));
            splitEntityCollection.add(splitDyEntity);
        }
        orgCheck.add(splitEntityCollection);

        // The builder takes the header org, the coop-relation rows, every collected collection and
        // the three maps; check() runs the validation and getResult() returns its CalibratorBean
        // list.
        return new BaseDataWithBusinessUnitCheck.BaseDataWithBusinessUnitCheckBuilder()
                .orgName(orgName)
                .orgId(orgId)
                .coopRelEntry(entryOrgs)
                .systemType("odc-homs-business")
                .entryEntityName("cooprelentryentity")
                .addAllCheckDynamicCollectionObject(orgCheck)
                .metaPropToDescription(descriptionMap)
                .metaPropToEntityType(type2EntityType)
                .metaPropToResourceId(resourceMap)
                .build().check().getResult();
    }
}
