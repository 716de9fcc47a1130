/*
 * Builds a copy of an org batch change bill for validation and fills an OrgBatchCheckCacheModel
 * with the bill's own organizations. processDynamicObject loads this bill's homs_batchorgentity
 * rows whose mergesplitstatus is "0" or "1", keyed by admin org id. It rebuilds every entry except
 * merge and split: a status "0" row replaces the form row, a status "1" row drops it, and a form
 * row with no loaded row is converted through converterEntityField. Each rebuilt collection then
 * goes to loadOwnOrgCache, which sorts its organizations into the disabled map, the to-be-disabled
 * map, the to-enable list and the parent-entry boid set. loadOwnOrgCacheForChart and
 * loadOwnEnableOrgCache append further to-enable rows from the form, skipping entry ids already
 * listed. The cache model is changed in place, and putOwnEnableFieldMap reads its operateType and
 * effectDate, so both must be set before these calls.
 */
package kd.hr.homs.business.service.validcommon;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.enums.EntryEntityEnum;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;

/**
 * 组织异动申请
 */
public class OrgBatchBillConverter {


    /**
     * 功能描述:组织异动申请单排除未提交操作记录
     * @param targetObject 申请单数据
     * @param cacheModel 校验缓存
     * @return 校验用单据对象
     */
    public static DynamicObject processDynamicObject(DynamicObject targetObject,OrgBatchCheckCacheModel cacheModel) {

        // This helper is used both to query the bill's stored rows and as the template for rows
        // built by converterEntityField.
        HRBaseServiceHelper baseHelper = new HRBaseServiceHelper("homs_batchorgentity");
        //新建旧的集合
        Map<Long, String> ownDisableOrgIMap = Maps.newHashMapWithExpectedSize(10);
        // These collections are created once and shared across all entry keys, so loadOwnOrgCache
        // keeps adding to the same instances that it stores on the cache model.
        Map<Long, String> ownTobeDisableOrgIMap = Maps.newHashMapWithExpectedSize(10);
        List<OrgBatchCheckDto> ownEnableOrgList = Lists.newArrayListWithExpectedSize(10);
        List<String> entryKeys = EntryEntityEnum.getEntryKeys();
        HRBaseServiceHelper billHelper = new HRBaseServiceHelper("homs_orgbatchchgbill");
        // Only org, the rebuilt entries, id, billno, effdt and the merge and split entries are set
        // on this object.
        DynamicObject newCheckObj = billHelper.generateEmptyDynamicObject();
        newCheckObj.set("org",targetObject.getDynamicObject("org"));
        //剔除未提交的数据
        QFilter billIdFilter = new QFilter( "billid", "=",Long.valueOf(targetObject.getLong("id")));
        // Both status values are loaded so that a status "1" row can exclude its form row even
        // though that row is never kept.
        QFilter filter = billIdFilter.and(new QFilter( "mergesplitstatus", "in", Arrays.asList(new String[] { "0", "1"
        })));
        DynamicObject[] objects = baseHelper.loadDynamicObjectArray(filter.toArray());
        // Collectors.toMap throws IllegalStateException if two loaded rows share the same
        // adminorg.id.
        Map<Long, DynamicObject> unSafeAndDeleteDataMap = Arrays.stream(objects).collect(Collectors.toMap(entry ->
                entry.getLong("adminorg.id"),entry -> entry));
        for (String entryKey : entryKeys) {
            //跳过合并和拆分
            if (HRStringUtils.equals(EntryEntityEnum.splitEntry.getEntryKey(),entryKey)
                || HRStringUtils.equals(EntryEntityEnum.mergeEntry.getEntryKey(),entryKey)) {
                // Merge and split entries are skipped here and copied unchanged from the source
                // bill at the end.
                continue;
            }
            DynamicObjectCollection newColl = new DynamicObjectCollection();
            DynamicObjectCollection oriEntryColl = targetObject.getDynamicObjectCollection(entryKey);
            //组织异动编辑页面，批量异动范围增行不同.特殊处理
            String prefix = EntryEntityEnum.getPrefixByEntryKey(entryKey);
            oriEntryColl.forEach(oriEntry ->{
                // For the add entry the adminorg value is read directly as a long, not through
                // ".id" as in the other entries.
                long entryOrgId = HRStringUtils.equals(EntryEntityEnum.addEntry.getEntryKey(),entryKey) ?
                        oriEntry.getLong(prefix+ "adminorg") :
                        oriEntry.getLong(prefix+"adminorg.id");
                // Example: if org 1001 has a loaded row with status "0", that row is used; if its
                // status is "1", the entry row is skipped; if no row exists, the form row is
                // converted.
                if (unSafeAndDeleteDataMap.containsKey(entryOrgId)) {
                    DynamicObject data = unSafeAndDeleteDataMap.get(entryOrgId);
                    String status = data.getString("mergesplitstatus");
                    if (HRStringUtils.equals("0",status)) {
                        if (HRStringUtils.equals(EntryEntityEnum.addEntry.getEntryKey(),entryKey)) {
                            // The kept row gets the add entry's adminorg id written back, so the
                            // rebuilt collection keeps the id used for the lookup.
                            data.set("adminorg",entryOrgId);
                        }
                        newColl.add(data);
                    }
                } else {
                    newColl.add(converterEntityField(baseHelper,entryKey,oriEntry));
                }
            });
            newCheckObj.set(entryKey,newColl);
            //组装缓存
            loadOwnOrgCache(entryKey,newColl,ownDisableOrgIMap,ownTobeDisableOrgIMap,ownEnableOrgList,cacheModel);
        }
        //id/单据编号/生效日期
        copyTargetObjectToCheckObject(targetObject,newCheckObj);
        //合并拆分分录直接沿用原单据
        newCheckObj.set("entryentity_merge",targetObject.get("entryentity_merge"));
        // These values are shared with the source bill's merge and split collections, not rebuilt
        // copies.
        newCheckObj.set("entryentity_split",targetObject.get("entryentity_split"));
        return newCheckObj;
    }

    /**
     * 组装自身单据的组织缓存
     */
    public static void loadOwnOrgCache(String entryKey, DynamicObjectCollection entryColl, Map<Long, String> ownDisableOrgIMap, Map<Long, String> ownTobeDisableOrgIMap, List<OrgBatchCheckDto> ownEnableOrgList, OrgBatchCheckCacheModel cacheModel) {
        // Disable entry rows go only to the disabled map; rows from every other entry go to the
        // to-enable list.
        if (HRStringUtils.equals(EntryEntityEnum.disableEntry.getEntryKey(),entryKey)) {
            entryColl.forEach(oriEntry -> {
                ownDisableOrgIMap.put(oriEntry.getLong("adminorg.id"), oriEntry.getString("adminorg.name"));
            });
            // The same map instance is stored each time, so it also holds entries added by earlier
            // calls.
            cacheModel.setOwnDisableOrgIdSet(ownDisableOrgIMap);
        } else {
            // 非失效分录记入待启用单位
            entryColl.forEach(entry ->
                    ownEnableOrgList.add(putOwnEnableFieldMap(entry, cacheModel.getOperateType(), cacheModel.getEffectDate())));
            cacheModel.setOwnEnableOrgList(ownEnableOrgList);
            // Only parent and info entry rows can mark an org as to-be-disabled, through their
            // tobedisableflag field.
            if (HRStringUtils.equals(EntryEntityEnum.parentEntry.getEntryKey(),entryKey) ||
                    HRStringUtils.equals(EntryEntityEnum.infoEntry.getEntryKey(),entryKey)) {
                for (DynamicObject dy : entryColl) {
                    if (dy.getBoolean("tobedisableflag")) {
                        ownTobeDisableOrgIMap.put(dy.getLong("adminorg.id"), dy.getString("adminorg.name"));
                    }
                }
                // 待失效单位中被异动组织
                cacheModel.setOwnTobeDisableOrgIMap(ownTobeDisableOrgIMap);
            }
        }
        //记录上级调整分录的组织boid
        if (HRStringUtils.equals(EntryEntityEnum.parentEntry.getEntryKey(),entryKey)) {
            // The boid set is rebuilt from this collection alone and replaces any set stored
            // earlier.
            Set<Long> set = Sets.newHashSetWithExpectedSize(entryColl.size());
            entryColl.forEach(entry -> {
                set.add(entry.getLong("adminorg.boid"));
            });
            cacheModel.setParentEntryIds(set);
        }

    }

    /**
     * 获取子分录的待启用单位
     */
    public static void loadOwnOrgCacheForChart(DynamicObject targetObject, OrgBatchCheckCacheModel cacheModel) {
        // A null or empty list is replaced by a new one, which reaches the model only through the
        // setter in loadOwnEnableOrgCache.
        List<OrgBatchCheckDto> ownEnableOrgList = cacheModel.getOwnEnableOrgList();
        if (CollectionUtils.isEmpty(ownEnableOrgList)) {
            ownEnableOrgList = Lists.newArrayListWithExpectedSize(10);
        }
        List<String> entryKeys = EntryEntityEnum.getEntryKeys();
        for (String entryKey : entryKeys) {
            // Unlike processDynamicObject, this loop also reads the merge and split entries,
            // taking rows straight from the form object.
            DynamicObjectCollection orgColl = targetObject.getDynamicObjectCollection(entryKey);
            loadOwnEnableOrgCache(orgColl,ownEnableOrgList,cacheModel);
        }

    }

    /**
     * 按分录id去重，补充页面录入的数据
     */
    public static void loadOwnEnableOrgCache(DynamicObjectCollection entryColl,List<OrgBatchCheckDto> ownEnableOrgList,OrgBatchCheckCacheModel cacheModel) {
        //已存在的分录直接排除
        Set<Long> entryIdSet = ownEnableOrgList.stream().map(OrgBatchCheckDto::getEntryId).collect(Collectors.toSet());
        // The id set is built once before the loop, so only entry ids already present in the list
        // are skipped.
        entryColl.forEach(entry -> {
            if (!entryIdSet.contains(entry.getLong("id"))) {
                ownEnableOrgList.add(putOwnEnableFieldMap(entry, cacheModel.getOperateType(), cacheModel.getEffectDate()));
            }
        });
        cacheModel.setOwnEnableOrgList(ownEnableOrgList);
    }

    /**
     * 赋值
     */
    public static void copyTargetObjectToCheckObject(DynamicObject targetObject,DynamicObject newCheckObj){
        // Only these three header values are copied; every other header field of the check object
        // keeps its empty default.
        newCheckObj.set( "id",targetObject.get("id"));
        newCheckObj.set( "billno",targetObject.get("billno"));
        newCheckObj.set( "effdt",targetObject.get("effdt"));
    }

    /**
     * 组装待启用单位的校验对象
     *
     * @param dynamicObject 数据对象
     * @param operateType   操作
     * @param effectDate    变更日期
     * @return 校验对象
     */
    public static OrgBatchCheckDto putOwnEnableFieldMap(DynamicObject dynamicObject, int operateType, Date effectDate) {
        OrgBatchCheckDto checkDto = new OrgBatchCheckDto();
        checkDto.setEntryId(dynamicObject.getLong("id"));
        // 新增组织在该操作下直接以行政组织字段作为id，生效日期取变更日期
        long changeTypeId = dynamicObject.getLong("changescene.orgchangetype.id");
        // The new-org case applies only when operateType is exactly 2. Example: an add-type row
        // with adminorg 5001 gets orgId and orgBoId 5001 and bsed equal to effectDate. Any other
        // row takes all three values from the referenced adminorg.
        if (changeTypeId == OrgBatchChgBillConstants.CHANGE_TYPE_ADD && operateType == 2) {
            Long orgId = dynamicObject.getLong("adminorg");
            checkDto.setOrgId(orgId);
            checkDto.setOrgBoId(orgId);
            checkDto.setOrgBsed(effectDate);
        } else {
            checkDto.setOrgId(dynamicObject.getLong("adminorg.id"));
            checkDto.setOrgBoId(dynamicObject.getLong("adminorg.boid"));
            checkDto.setOrgBsed(dynamicObject.getDate("adminorg.bsed"));
        }
        checkDto.setChangeTypeId(changeTypeId);
        checkDto.setOrgTypeStdId(dynamicObject.getLong("adminorgtype.adminorgtypestd.id"));
        checkDto.setParentOrgId(dynamicObject.getLong("parentorg.id"));
        checkDto.setParentOrgBoId(dynamicObject.getLong("parentorg.boid"));
        checkDto.setNumber(dynamicObject.getString("number"));
        checkDto.setName(dynamicObject.getString("name"));
        // name is stored twice: once as a string and once as the raw field value.
        checkDto.setOrgNameObj(dynamicObject.get("name"));
        return checkDto;
    }

    /**
     * 将查询的字段赋值给生成的对象
     */
    public static DynamicObject converterEntityField(HRBaseServiceHelper baseHelper,String  entryKey,DynamicObject dynamicObject) {
        // The target property names are collected so that only form fields with a matching
        // intermediate property are copied.
        DynamicObject newObj = baseHelper.generateEmptyDynamicObject();
        DataEntityPropertyCollection properties = newObj.getDataEntityType().getProperties();
        Set<String> propSet = properties.stream().map(property -> {
            return property.getName();
        }).collect(Collectors.toSet());
        List<String> fields = getFormFields("homs_orgbatchchgbill", entryKey);
        String prefix = EntryEntityEnum.getPrefixByEntryKey(entryKey);
        for (String field : fields) {
            //字段含前缀改为中间表接收
            String subField = field.substring(prefix.length());
            if (propSet.contains(subField)) {
                newObj.set(subField, dynamicObject.get(field));
            }
        }
        // id is set last, so the form row's id always wins over any id copied in the loop.
        newObj.set("id",dynamicObject.get("id"));
        return newObj;
    }


    /**
     * 获取表单的所有字段标识
     * @param entityName 表单标识
     * @param entryName 分录标识
     * @return 字段标识集合
     */
    public static List<String> getFormFields(final String entityName, String entryName) {

        // Each missing level (no entities, no entry of that name, no fields) yields an empty list,
        // which makes converterEntityField copy only id.
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityName);
        Map<String, EntityType> allEntities = dataEntityType.getAllEntities();
        if (CollectionUtils.isEmpty(allEntities)) {
            return new ArrayList<>(10);
        }
        EntityType entityType = allEntities.get(entryName);

        if (entityType == null) {
            return new ArrayList<>(10);
        }

        Map<String, IDataEntityProperty> allFields = entityType.getFields();
        if (CollectionUtils.isEmpty(allFields)) {
            return new ArrayList<>(10);
        }

        // The result is the field keys of the entry entity in the map's iteration order.
        return new ArrayList<>(allFields.keySet());
    }

}
