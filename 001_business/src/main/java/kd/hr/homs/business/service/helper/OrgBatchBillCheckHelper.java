/*
 * Supplies the lookups and checks used when validating batch organization change bills: SQL and
 * entity queries over pending bill entries, org detail history, cooperation relations and
 * structure relations, plus pure helpers for date overlap, cycle search and label formatting.
 * queryBillOrgList builds one OrgBatchCheckDto per bill entry, and queryBillStructEntryOrgList
 * then attaches structure-parent beans to those DTOs. The cycle helpers walk an id-to-nodes map
 * depth-first with a Deque and return the found path, or null when there is no cycle. Callers
 * build that map from the query helpers here and from bill entries converted by assembleCycleOrg.
 * The static end-date fields set in the static block are read later by getTimeSpan.
 */
package kd.hr.homs.business.service.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.ParseException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.service.adminorg.AdminOrgHisDynKey;
import kd.hr.haos.business.util.BaseDataHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.orgbatch.OrgLevel4ModelCheckServiceImpl;
import kd.hr.homs.business.service.validcommon.CycleOrgBean;
import kd.hr.homs.business.service.validcommon.OrgBatchCheck4LayerModelBO;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckConstants;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckDto;
import kd.hr.homs.business.service.validcommon.StructCycleOrgBean;
import kd.hr.homs.common.constants.batchchg.ChangeTypeEnum;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;
import kd.hr.homs.common.model.OrgCoopInfo;

/**
 * @Description 组织变更单校验服务
 */
public class OrgBatchBillCheckHelper {

    /**
     * Shared logger for parse failures, remote-call payloads and getTimeSpan null warnings.
     */
    private static final Log LOGGER = LogFactory.getLog(OrgBatchBillCheckHelper.class);

    /**
     * Open-ended end date parsed once in the static block; getTimeSpan treats an end date equal to
     * it as "up to now".
     */
    public static Date lastDate;

    /**
     * Second open-ended end marker, one day after lastDate; getTimeSpan treats it the same way as
     * lastDate.
     */
    public static Date lastDate3000;

    static {
        // If parsing fails, the error is only logged and both fields stay null.
        try {
            lastDate = HRDateTimeUtils.parseDate("2999-12-31", "yyyy-MM-dd");
            lastDate3000 = HRDateTimeUtils.parseDate("3000-01-01", "yyyy-MM-dd");
        } catch (ParseException e) {
            LOGGER.error("HRDateTimeUtils.parseDate error");
        }
    }

    /**
     * 多属性key
     *
     * @return key -> entityKey
     */
    public static Map<String, String> assembleMultiEntryName() {
        // Maps each bill entry-entity key to its localized label so messages can name the entry
        // tab; six keys are stored, so the size hint of 4 only affects the initial capacity.
        Map<String, String> map = Maps.newHashMapWithExpectedSize(4);
        // 新增组织
        map.put("entryentity_add", ResManager.loadResFormat("新增组织", "OrgBatchBillCheckHelper_3", "odc-homs-business"));
        // 调整上级
        map.put("entryentity_parent", ResManager.loadResFormat("调整上级", "OrgBatchBillCheckHelper_4", "odc-homs-business"));
        // 变更信息
        map.put("entryentity_info", ResManager.loadResFormat("变更信息", "OrgBatchBillCheckHelper_5", "odc-homs-business"));
        // 停用组织
        map.put("entryentity_disable", ResManager.loadResFormat("停用组织", "OrgBatchBillCheckHelper_6", "odc-homs-business"));
        // 合并组织
        map.put("entryentity_merge", ResManager.loadResFormat("合并组织", "OrgBatchBillCheckHelper_7", "odc-homs-business"));
        // 拆分组织
        map.put("entryentity_split", ResManager.loadResFormat("拆分组织", "OrgBatchBillCheckHelper_8", "odc-homs-business"));
        return map;
    }

    /**
     * 查询组织变更单
     *
     * @param changeTypeId 变更类型
     * @return 上级组织集合
     */
    public static List<OrgBatchCheckDto> queryBillOrgList(Long changeTypeId) {
        // Each row of the joined query yields one DTO in result; map only holds DTOs for entries
        // that are neither merge nor split, keyed by org id.
        List<OrgBatchCheckDto> result = Lists.newArrayListWithExpectedSize(10);
        StringBuilder sb = new StringBuilder();
        // Entry columns (a) hold the values requested on the bill, c and d hold the org's current
        // record and flag, and g is the requested parent, whose boid becomes parentBoId; b
        // restricts to bills in the listed statuses.
        sb.append("select b.fid,b.fbillno,a.fentryid,b.feffdt,a.festablishmentdate,a.fnumber,a.fmergesplitstatus,a.fadminorgboid,a.fname,a.fadminorgid,a.fmodifytime,")
                .append("c.fboid,c.fname name,c.fnumber number,c.fadminorgtypeid orgtype,d.ftobedisableflag flag,c.fparentid parent,g.fboid parentBoId,")
                .append("a.fparentid,a.forgtypeid,a.ftobedisableflag, a.fchangesceneid,a.fchangetypeid,")
                .append("a.fbeforemergeorgid,a.faftermergeorgid,a.fbeforesplitorgid,a.faftersplitorgid ")
                .append("from t_homs_orgchgbillentry a ")
                .append("left join t_homs_orgchgbill b on b.fid = a.fid ")
                .append("left join t_haos_adminorg c on a.fadminorgid = c.fid ")
                .append("left join t_haos_adminorg g on g.fid = a.fparentid ")
                .append("left join t_haos_adminorg_a d on d.fid = c.fid ")
                .append("where b.fbillstatus in('B','D') ");
        // With no change type the query runs with a null parameter array, so the SQL has no
        // placeholder in that case.
        Object[] obj = null;
        if (changeTypeId != null) {
            sb.append("and a.fchangetypeid=?");
            obj = new Long[]{changeTypeId};
        }
        Map<Long, OrgBatchCheckDto> map = new HashMap<>();
        Date modifyTime = null;
        try (DataSet ds = HRDBUtil.queryDataSet("queryBillOrgList", new DBRoute("haos"), sb.toString(), obj)) {
            for (Row data : ds) {
                if (null == modifyTime) {
                    modifyTime = data.getDate("fmodifytime");
                }
                OrgBatchCheckDto checkDto = getNewCheckDto(data);
                Long type = data.getLong("fchangetypeid");
                // Merge and split entries take their org fields from an earlier entry of the same
                // org in this result or from the org's current record. Every other type takes them
                // from the bill entry and registers itself in map. Rows are read in query order,
                // so a merge row only sees entries read before it.
                if (OrgBatchChgBillConstants.CHANGE_TYPE_MERGE.equals(type) || OrgBatchChgBillConstants.CHANGE_TYPE_SPLIT.equals(type)) {
                    setCheckDtoCommonFiled(map, checkDto, data);
                } else {
                    createChangeCheckDto(map, data, checkDto);
                }
                result.add(checkDto);
            }
        }
        // Fills each DTO's structure-parent beans from the entry's struct_project_entry rows, so
        // it must run after all DTOs, with entry ids and bill numbers, are built.
        queryBillStructEntryOrgList(result);
        return result;
    }

    /**
     * Copies the requested values of a non-merge/split entry onto checkDto and indexes it by org
     * id so later merge or split rows for the same org can reuse them.
     */
    private static void createChangeCheckDto(Map<Long, OrgBatchCheckDto> map, Row data, OrgBatchCheckDto checkDto) {
        checkDto.setTobeDisableFlag(data.getBoolean("ftobedisableflag"));
        checkDto.setNumber(data.getString("fnumber"));
        checkDto.setName(data.getString("fname"));
        // 上级组织id
        checkDto.setParentOrgId(data.getLong("fparentid"));
        // "parent" is the current parent id on the org record (c.fparentid), while parentBoId is
        // the boid of the parent requested on the entry.
        checkDto.setParentOrgBoId(data.getLong("parent"));
        checkDto.setAfterParentBoId(data.getLong("parentBoId"));
        checkDto.setOrgTypeId(data.getLong("forgtypeid"));
        // The DTO is put under its org id before the lookup, so the following branch reads back
        // this same object.
        map.put(checkDto.getOrgId(), checkDto);
        if (map.containsKey(checkDto.getOrgId())) {
            OrgBatchCheckDto existCheckDto = map.get(checkDto.getOrgId());
            existCheckDto.setTobeDisableFlag(checkDto.isTobeDisableFlag());
            existCheckDto.setNumber(checkDto.getNumber());
            existCheckDto.setName(checkDto.getName());
            existCheckDto.setParentOrgId(checkDto.getParentOrgId());
            existCheckDto.setParentOrgBoId(checkDto.getParentOrgBoId());
            existCheckDto.setOrgTypeId(checkDto.getOrgTypeId());
        }
    }


    /**
     * Fills only the identity and date fields common to every change type; org name, number,
     * parent and type are added by the type-specific methods.
     */
    private static OrgBatchCheckDto getNewCheckDto(Row data) {
        OrgBatchCheckDto checkDto = new OrgBatchCheckDto();
        checkDto.setBillId(data.getLong("fid"));
        checkDto.setBillNo(data.getString("fbillno"));
        checkDto.setEntryId(data.getLong("fentryid"));
        checkDto.setChangeTypeId(data.getLong("fchangetypeid"));
        checkDto.setChangeSceneId(data.getLong("fchangesceneid"));
        checkDto.setOrgId(data.getLong("fadminorgid"));
        // Both orgBoId and adminOrgBoid start from the current org's boid (c.fboid); for a new org
        // with no org record yet this column is null.
        checkDto.setOrgBoId(data.getLong("fboid"));
        checkDto.setAdminOrgBoid(data.getLong("fboid"));
        checkDto.setEstablishmentDate(data.getDate("festablishmentdate"));
        checkDto.setAfterParentBoId(data.getLong("parentBoId"));
        checkDto.setEffectDate(data.getDate("feffdt"));
        return checkDto;
    }

    /**
     * For a merge or split entry, prefers an org DTO already built from another entry in the same
     * result over the database's current org data.
     */
    private static void setCheckDtoCommonFiled(Map<Long, OrgBatchCheckDto> map, OrgBatchCheckDto checkDto, Row data) {
        if (map.containsKey(checkDto.getOrgId())) {
            OrgBatchCheckDto existCheckDto = map.get(checkDto.getOrgId());
            setFiledFromExistCheckDto(checkDto, existCheckDto);
        } else {
            // 取组织当前数据
            checkDto.setTobeDisableFlag(data.getBoolean("flag"));
            checkDto.setNumber(data.getString("number"));
            checkDto.setName(data.getString("name"));
            // 上级组织id
            checkDto.setParentOrgBoId(data.getLong("parent"));
            checkDto.setAfterParentBoId(data.getLong("parentBoId"));
            checkDto.setParentOrgId(data.getLong("fparentid"));
            checkDto.setOrgTypeId(data.getLong("orgtype"));
            checkDto.setOrgBoId(data.getLong("fboid"));
            checkDto.setEstablishmentDate(data.getDate("festablishmentdate"));
            checkDto.setEffectDate(data.getDate("feffdt"));
        }
    }

    /**
     * Copies the org identity and descriptive fields from the earlier DTO; bill, entry, change
     * type and dates stay as read from this row.
     */
    private static void setFiledFromExistCheckDto(OrgBatchCheckDto checkDto, OrgBatchCheckDto existCheckDto) {
        checkDto.setTobeDisableFlag(existCheckDto.isTobeDisableFlag());
        checkDto.setNumber(existCheckDto.getNumber());
        checkDto.setName(existCheckDto.getName());
        checkDto.setParentOrgId(existCheckDto.getParentOrgId());
        checkDto.setParentOrgBoId(existCheckDto.getParentOrgBoId());
        checkDto.setOrgTypeId(existCheckDto.getOrgTypeId());
        checkDto.setOrgId(existCheckDto.getOrgId());
        checkDto.setOrgBoId(existCheckDto.getOrgBoId());
        checkDto.setAdminOrgBoid(existCheckDto.getAdminOrgBoid());
    }

    /**
     * Same as queryBillOrgList(Long) with no change-type restriction, so entries of every type in
     * the listed bill statuses are returned.
     */
    public static List<OrgBatchCheckDto> queryBillOrgList() {
        return queryBillOrgList(null);
    }


    /**
     * 根据单据id获取当前的组织明细
     *
     * @param billId 单据id
     * @return DynamicObjectCollection
     */
    public static DynamicObjectCollection queryCurrentOrgCollectionByBillId(Long billId) {
        // Loads the bill's entries except merge and split ones, together with their
        // structure-project sub-entries.
        HRBaseServiceHelper entryHelper = new HRBaseServiceHelper("homs_batchorgentity");
        QFilter entryFilter = new QFilter("billid", "=", billId);
        QFilter changeTypeFilter = new QFilter("changetype.id", "not in",
                Arrays.asList(ChangeTypeEnum.MERGE.getId(), ChangeTypeEnum.SPLIT.getId()));
        DynamicObject[] dyArr = entryHelper.query("id,adminorg.id,adminorgtype.id,parentorg,number,name,tobedisableflag,changetype,mergesplitstatus,struct_project_entry.struct_project,struct_project_entry.struct_parent_org", new QFilter[]{entryFilter, changeTypeFilter});
        DynamicObjectCollection collection = new DynamicObjectCollection();
        for (DynamicObject dynamicObject : dyArr) {
            collection.add(dynamicObject);
        }
        // mergesplitstatus: 0-保留；1-删除；状态为2的组织若已有状态0的记录则去掉
        Map<String, List<DynamicObject>> statusMap = collection.stream().collect(Collectors
                .groupingBy(entry -> entry.getString("mergesplitstatus"),
                        Collectors.toList()));
        Set<Long> toSaveOrgIdSet = statusMap.getOrDefault("0", new ArrayList<>()).stream()
                .map(entry -> entry.getLong("adminorg.id"))
                .collect(Collectors.toSet());
        Set<Long> toDeleteOrgIdSet = statusMap.getOrDefault("1", new ArrayList<>()).stream()
                .map(entry -> entry.getLong("adminorg.id"))
                .collect(Collectors.toSet());
        // Two rules apply: a status-2 entry is dropped when the same org has a status-0 entry, and
        // every entry of an org with a status-1 entry is dropped. Example: org 5 with entries of
        // status 0 and 2 keeps only the status-0 one; org 6 with entries of status 1 and 2 loses
        // both.
        collection.removeIf(entry -> {
            long orgId = entry.getLong("adminorg.id");
            String status = entry.getString("mergesplitstatus");
            if (toSaveOrgIdSet.contains(orgId) && HRStringUtils.equals("2", status)) {
                return true;
            }
            return toDeleteOrgIdSet.contains(orgId);
        });
        return collection;
    }

    /**
     * 查询已经存在且未冻结的组织编码
     *
     * @param boIdSet bosId
     * @param numberSet 组织编码
     * @return 存在的组织编码
     */
    public static Set<String> queryBosOrgNumberSet(Set<Long> boIdSet, Set<String> numberSet) {
        // Two steps: find bos_org ids carrying any of the numbers (excluding the given boIds when
        // there are any), then keep only those whose bos_org_structure row has isfreeze = "0" and
        // return their numbers.
        HRBaseServiceHelper bosOrgHelper = new HRBaseServiceHelper("bos_org");
        QFilter qFilter = new QFilter("number", "in", numberSet);
        // With an empty or null boIdSet no exclusion is added, so every org holding one of the
        // numbers counts.
        if (!CollectionUtils.isEmpty(boIdSet)) {
            qFilter.and("id", "not in", boIdSet);
        }
        DynamicObjectCollection numberDynamicObjects = bosOrgHelper.queryOriginalCollection("id", new QFilter[]{qFilter});
        // No org holds any of the numbers, so the structure query is skipped and an empty set is
        // returned.
        if (CollectionUtils.isEmpty(numberDynamicObjects)) {
            return Sets.newHashSetWithExpectedSize(0);
        }
        Set<Long> orgIds = Sets.newHashSetWithExpectedSize(numberDynamicObjects.size());
        numberDynamicObjects.forEach(dy -> orgIds.add(dy.getLong("id")));
        QFilter bosOrgFilter = new QFilter("isfreeze", "=", "0");
        bosOrgFilter.and("org.id", "in", orgIds);
        bosOrgHelper = new HRBaseServiceHelper("bos_org_structure");
        DynamicObjectCollection orgColl = bosOrgHelper.queryOriginalCollection("org.number", new QFilter[]{bosOrgFilter});
        return orgColl.stream().map(dy -> dy.getString("org.number")).collect(Collectors.toSet());
    }

    /**
     * 判断多语言字段是否变更
     *
     * @param newLocaleString 新值
     * @param oldLocaleString 老值
     * @return TRUE or FALSE
     */
    public static boolean isMultiLangeFieldPropChanged(ILocaleString newLocaleString, ILocaleString oldLocaleString) {
        // AtomicBoolean serves as a mutable flag the lambda can set, since captured locals must be
        // effectively final.
        AtomicBoolean isChanged = new AtomicBoolean(false);
        // Only locales present in the new value are compared, so a locale that exists only in the
        // old value never marks a change.
        newLocaleString.forEach((code, newVal) -> {
            // 过滤内置字段
            if (HRStringUtils.equals(code, "GLang")) {
                return;
            }
            // A null old value is replaced by an empty LocaleString, so any non-blank new
            // translation then compares unequal and counts as changed.
            ILocaleString oldLocaleValue = Optional.ofNullable(oldLocaleString).orElseGet(LocaleString::new);
            if (!HRStringUtils.equals(newVal, oldLocaleValue.get(code))) {
                isChanged.set(true);
            }
        });
        return isChanged.get();
    }

    /**
     * 判断两个对象是否是同一条数据
     *
     * @param one     引用对象
     * @param another 引用对象
     * @return TRUE or FALSE
     */
    public static boolean dynIsSame(DynamicObject one, DynamicObject another) {
        // Two nulls or the same reference are the same; exactly one null is not; otherwise the
        // primitive ids are compared.
        if (one == another) {
            return true;
        }
        if (one == null || another == null) {
            return false;
        }
        return one.getLong("id") == another.getLong("id");
    }

    /**
     * 判断合作关系是否变更
     *
     * @param currentOrgId  组织Id
     * @param targetObject  当前组织的最新信息
     * @param orgOldInfoMap 组织id key，组织数据 value
     * @return TRUE or FALSE
     */
    public static boolean isChangeOrgteamcooprel(Long currentOrgId, DynamicObject targetObject, Map<Long, DynamicObject> orgOldInfoMap) {
        // orgOldInfoMap must contain currentOrgId, since the old detail is dereferenced without a
        // null check.
        DynamicObjectCollection cooEntityView = targetObject.getDynamicObjectCollection("cooprelentryentity");
        DynamicObject orgOldInfo = orgOldInfoMap.get(currentOrgId);
        DynamicObjectCollection oldOrgCoopInfo = orgOldInfo.getDynamicObjectCollection("cooprelentryentity");
        int oldOrgCoopInfoSize = oldOrgCoopInfo.size();
        int newOrgCoopInfoSize = cooEntityView.size();
        // Two empty lists mean no change and a size difference always means a change; only equal,
        // non-zero sizes reach the element comparison.
        if (oldOrgCoopInfoSize == 0 && newOrgCoopInfoSize == 0) {
            return false;
        }
        if (oldOrgCoopInfoSize != newOrgCoopInfoSize) {
            return true;
        }
        // 下面为新老数据条数一致的case
        List<OrgCoopInfo> orgNewCoopInfo = constructOrgCoopInfo(currentOrgId, cooEntityView);
        List<OrgCoopInfo> orgOldCoopInfo = constructOrgCoopInfo(currentOrgId, oldOrgCoopInfo);
        // Relies on OrgCoopInfo equality: with equal sizes, the data counts as changed when any
        // new (type, partner boid) pair is absent from the old list.
        return !orgOldCoopInfo.containsAll(orgNewCoopInfo);
    }


    /**
     * 提取合作关系信息
     *
     * @param orgId        组织id
     * @param orgCoopInfo  合作单位的数据
     * @return 合作关系信息
     */
    private static List<OrgCoopInfo> constructOrgCoopInfo(Long orgId, DynamicObjectCollection orgCoopInfo) {
        // Builds one OrgCoopInfo per row from the cooperation type id and the partner team's boid;
        // a missing type or team becomes 0L, so two rows missing the same reference compare on 0.
        List<OrgCoopInfo> list = Lists.newArrayListWithCapacity(orgCoopInfo.size());
        for (DynamicObject dynamicObject : orgCoopInfo) {
            long coopTypeId = Optional.ofNullable(dynamicObject.getDynamicObject("coopreltyp"))
                    .map(dy -> dy.getLong("id")).orElse(0L);
            long coopOrgId = Optional.ofNullable(dynamicObject.getDynamicObject("cooporgteam"))
                    .map(dy -> dy.getLong("boid")).orElse(0L);
            list.add(new OrgCoopInfo(orgId, coopOrgId, coopTypeId));
        }
        return list;
    }

    /**
     * 查找分类与分类标准的对应关系
     *
     * @return Map<Long,Long> 分类id 分类标准id
     */
    public static Map<Long, Long> queryOrgTypeTypeStdIdMap() {
        // Covers types whose enable flag is "1" or "0", keyed by type id; ids are unique per row,
        // so toMap sees no duplicate keys.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgtype");
        QFilter idFilter = new QFilter("enable", "in", Arrays.asList("1", "0"));
        DynamicObject[] dynamicObjArr = serviceHelper.queryOriginalArray("id,adminorgtypestd", new QFilter[]{idFilter});
        return Arrays.stream(dynamicObjArr).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getLong("adminorgtypestd")));
    }

    /**
     * 查找分类与分类标准的对应关系
     *
     * @return Map<Long, Long> 分类id 分类标准id
     */
    public static Map<Long, Long> queryOrgTypeTypeStdIdMap(Map<Long, Long> orgIdOrgtypeIdMap) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgtype");
        // Only the type ids used as values of the given org-to-type map are queried, so orgs
        // sharing a type share one result entry.
        QFilter idFilter = new QFilter("id", "in", orgIdOrgtypeIdMap.values());
        DynamicObjectCollection orgTypeColl = serviceHelper.queryOriginalCollection("id,adminorgtypestd", new QFilter[]{idFilter});
        return orgTypeColl.stream().collect(Collectors.toMap(dy -> dy.getLong("id"),
                dy -> dy.getLong("adminorgtypestd")));
    }

    /**
     * 根据分类id获取对应的分类详细信息
     * @param orgTypeId 分类id
     * @return 分类信息
     */
    public static DynamicObject queryOrgTypeById(Long orgTypeId) {
        // Returns the single type record loaded for orgTypeId, as resolved by loadDynamicObject.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgtype");
        QFilter idFilter = new QFilter("id", "=", orgTypeId);
        return serviceHelper.loadDynamicObject(idFilter);
    }

    /**
     * 查询基础资料的基本信息
     *
     * @return 基础资料的基本信息
     */
    public static Map<Long, String> queryBaseDataInfo(String entityName, String selectProperties) {
        // selectProperties must include "id" and "name", since both are read from every enabled
        // record.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        DynamicObject[] objects = serviceHelper.query(selectProperties, new QFilter[]{new QFilter("enable", "=", "1")});
        return Arrays.stream(objects).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getString("name")));
    }

    /**
     * 获取组织可用的管理组织分类名称
     *
     * @param orgId 组织id
     * @return 层级key -> 分类名称
     */
    public static Map<String, String> queryAdminOrgTypeNameMap(long orgId) {
        HRBaseServiceHelper orgtypeHelper = new HRBaseServiceHelper("haos_adminorgtype");
        // Keeps enabled types whose standard is one of the system preset standards; a non-zero
        // orgId adds the base-data visibility filter for that org, and 0 skips it.
        QFilter qFilter = new QFilter("adminorgtypestd.id", "in", OrgBatchCheckConstants.ADMINORGTYPE_SYSPRESET_ID);
        qFilter.and(new QFilter("enable", "=", "1"));
        if (orgId != 0) {
            qFilter.and(BaseDataHelper.getBaseDataFilter("haos_adminorgtype", orgId));
        }
        DynamicObject[] orgTypeDys = orgtypeHelper.query("id,name,adminorgtypestd", new QFilter[]{qFilter});
        List<String> aboveGroupList = Lists.newArrayListWithExpectedSize(10);
        List<String> aboveCompanyList = Lists.newArrayListWithExpectedSize(10);
        List<String> lowerCompanyList = Lists.newArrayListWithExpectedSize(10);
        List<String> lowerDeptList = Lists.newArrayListWithExpectedSize(10);
        // The four membership tests are independent ifs, so a type whose standard is in several
        // level sets is listed under each matching key.
        for (DynamicObject dy : orgTypeDys) {
            Long typeStdId = dy.getLong("adminorgtypestd.id");
            String orgTypeName = dy.getString("name");
            if (OrgBatchCheckConstants.LEVEL4_ABOVE_GROUP.contains(typeStdId)) {
                aboveGroupList.add(orgTypeName);
            }
            if (OrgBatchCheckConstants.LEVEL4_ABOVE_COMPANY.contains(typeStdId)) {
                aboveCompanyList.add(orgTypeName);
            }
            if (OrgBatchCheckConstants.LEVEL4_LOWER_COMPANY.contains(typeStdId)) {
                lowerCompanyList.add(orgTypeName);
            }
            if (OrgBatchCheckConstants.LEVEL4_LOWER_DEPT.contains(typeStdId)) {
                lowerDeptList.add(orgTypeName);
            }
        }
        // Each value is the bracketed, "、"-joined name list from generateOrgTypeNameStr, or ""
        // when no type falls in that level.
        Map<String, String> result = Maps.newHashMapWithExpectedSize(4);
        result.put("level4_above_group", generateOrgTypeNameStr(aboveGroupList));
        result.put("level4_above_company", generateOrgTypeNameStr(aboveCompanyList));
        result.put("level4_lower_company", generateOrgTypeNameStr(lowerCompanyList));
        result.put("level4_lower_dept", generateOrgTypeNameStr(lowerDeptList));
        return result;
    }

    /**
     * 查询指定分类标准下的组织分类名称
     *
     * @param adminorgtypestd 分类标准id, 1010 集团，1020 公司
     * @return 分类名称
     */
    public static List<String> queryGroupOrgTypeNameList(Long adminorgtypestd) {
        // Combines the preset-standard filter with an exact standard match, so a standard outside
        // the preset list yields an empty list.
        HRBaseServiceHelper orgtypeHelper = new HRBaseServiceHelper("haos_adminorgtype");
        QFilter qFilter = new QFilter("adminorgtypestd.id", "in", OrgBatchCheckConstants.ADMINORGTYPE_SYSPRESET_ID);
        qFilter.and(new QFilter("enable", "=", "1"));
        qFilter.and(new QFilter("adminorgtypestd", "=", adminorgtypestd));
        DynamicObject[] nameDynamicObject = orgtypeHelper.query("name", new QFilter[]{qFilter});
        List<String> list = Lists.newArrayListWithExpectedSize(nameDynamicObject.length);
        for (int i = 0; i < nameDynamicObject.length; i++) {
            list.add(nameDynamicObject[i].getString("name"));
        }
        return list;
    }

    /**
     * 查询集团、公司的名称
     *
     * @return str
     */
    public static String groupCompanyStr() {
        // Group names are joined with "、" and "]、[" follows the last one, then company names are
        // joined with "、". Example: groups [G1, G2], companies [C1] give "G1、G2]、[C1". With no
        // group names the "]、[" separator is not written.
        List<String> groupList = queryGroupOrgTypeNameList(1010L);
        List<String> companyList = queryGroupOrgTypeNameList(1020L);
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < groupList.size(); i++) {
            String orgTypeName = groupList.get(i);
            stringBuilder.append(orgTypeName);
            if (i == groupList.size() - 1) {
                stringBuilder.append("]、[");
            } else {
                stringBuilder.append("、");
            }
        }
        for (int i = 0; i < companyList.size(); i++) {
            String orgTypeName = companyList.get(i);
            stringBuilder.append(orgTypeName);
            if (i != companyList.size() - 1) {
                stringBuilder.append("、");
            }
        }
        return stringBuilder.toString();
    }

    /**
     * 返回前端格式化字符串
     *
     * @param orgTypeNameList 分类名称集合
     * @return str
     */
    public static String generateOrgTypeNameStr(List<String> orgTypeNameList) {
        // Wraps each non-empty name as "[name]" followed by "、" and then drops the final
        // character, which is the trailing separator. Example: ["A", "", "B"] → "[A]、[B]"; an
        // all-empty list gives "".
        StringBuilder stringBuilder = new StringBuilder();
        for (String orgTypeName : orgTypeNameList) {
            if (HRStringUtils.isNotEmpty(orgTypeName)) {
                stringBuilder.append('[').append(orgTypeName).append("]、");
            }
        }
        int strLength = stringBuilder.length();
        return strLength == 0 ? "" : stringBuilder.substring(0, strLength - 1);
    }

    /**
     * 取到的是传参和数据库中的最大值
     * 查询历史组织信息取到最晚的bsed
     *
     * @param orgIdBsedMap 组织id和bsed的map
     * @return 组织id和最晚的bsed的map
     */
    public static Map<Long, Date> getOrgInfoLatestBsed(Map<Long, Date> orgIdBsedMap, String openApiFlag) {
        // Mutates and returns the caller's map: each org's date becomes the latest of its own
        // value and the newest effective start found in company, group, department, cooperation
        // and detail records.
        Set<Long> orgIdSet = orgIdBsedMap.keySet();
        Map<Long, Date> baseInfoOrgIdBsed = getOrgIdBsedMapBasInfo(orgIdSet);
        HRBaseServiceHelper companyHelper = new HRBaseServiceHelper("haos_adminorgcompany");
        Map<Long, Date> companyOrgIdBsed = getOrgIdBsedMapCommon(orgIdSet, companyHelper);
        HRBaseServiceHelper groupHelper = new HRBaseServiceHelper("haos_adminorggroup");
        Map<Long, Date> groupOrgIdBsed = getOrgIdBsedMapCommon(orgIdSet, groupHelper);
        HRBaseServiceHelper deptHelper = new HRBaseServiceHelper("haos_adminorgdepartment");
        Map<Long, Date> deptOrgIdBsed = getOrgIdBsedMapCommon(orgIdSet, deptHelper);
        Map<Long, Date> orgCoopRelBsed = getOrgCoopRelLastBsed(orgIdBsedMap.keySet());
        for (Map.Entry<Long, Date> longDateEntry : orgIdBsedMap.entrySet()) {
            Long orgId = longDateEntry.getKey();
            Date latestBsed = longDateEntry.getValue();
            // An org passed with a null date is skipped and keeps null, because there is no base
            // date to compare against.
            if (latestBsed == null) {
                continue;
            }
            // Each source replaces the date only when strictly later. Example: input day 10,
            // company day 12, department day 15, others absent → day 15.
            if (companyOrgIdBsed.get(orgId) != null && companyOrgIdBsed.get(orgId).after(latestBsed)) {
                latestBsed = companyOrgIdBsed.get(orgId);
            }
            if (groupOrgIdBsed.get(orgId) != null && groupOrgIdBsed.get(orgId).after(latestBsed)) {
                latestBsed = groupOrgIdBsed.get(orgId);
            }
            if (deptOrgIdBsed.get(orgId) != null && deptOrgIdBsed.get(orgId).after(latestBsed)) {
                latestBsed = deptOrgIdBsed.get(orgId);
            }
            if (orgCoopRelBsed.get(orgId) != null && orgCoopRelBsed.get(orgId).after(latestBsed)) {
                latestBsed = orgCoopRelBsed.get(orgId);
            }
            if (baseInfoOrgIdBsed.get(orgId) != null && baseInfoOrgIdBsed.get(orgId).after(latestBsed)) {
                latestBsed = baseInfoOrgIdBsed.get(orgId);
            }
            orgIdBsedMap.put(orgId, latestBsed);
        }
        return orgIdBsedMap;
    }

    /**
     * Delegates with a null openApiFlag.
     */
    public static Map<Long, Date> getOrgInfoLatestBsed(Map<Long, Date> orgIdBsedMap) {
        return getOrgInfoLatestBsed(orgIdBsedMap, null);
    }



    /**
     * helper must be one of the per-dimension entities that carries "adminorg" and "bsed"; the
     * result keeps, per org, the latest bsed among enabled, effective, initialized rows.
     */
    public static Map<Long, Date> getOrgIdBsedMapCommon(Set<Long> orgIdSet, HRBaseServiceHelper helper) {
        QFilter qFilter = new QFilter("adminorg", "in", orgIdSet);
        qFilter.and(new QFilter("enable", "=", "1"));
        qFilter.and(new QFilter("datastatus", "in", OrgBatchCheckConstants.DATASTATUS_EFFECT_SET));
        qFilter.and(new QFilter("initstatus", "=", "2"));
        DynamicObjectCollection orgInfoColl = helper.queryOriginalCollection("adminorg,bsed", new QFilter[]{qFilter});
        Map<Long, Date> result = Maps.newHashMapWithExpectedSize(orgIdSet.size());
        for (DynamicObject dynamicObject : orgInfoColl) {
            Long orgId = dynamicObject.getLong("adminorg");
            Date curDate = dynamicObject.getDate("bsed");
            // Keeps the maximum: a later row for the same org replaces the stored date only when
            // strictly after it; orgs with no row are absent from the result.
            if (result.containsKey(orgId)) {
                Date date = result.get(orgId);
                if (curDate.after(date)) {
                    result.put(orgId, curDate);
                }
            } else {
                result.put(orgId, curDate);
            }
        }
        return result;
    }

    /**
     * 查询组织的最大生效日期
     *
     * @param orgIdSet 组织id
     * @return 组成为key的map
     */
    public static Map<Long, Date> getOrgIdBsedMapBasInfo(Set<Long> orgIdSet) {
        // Same latest-bsed reduction as getOrgIdBsedMapCommon, but on the detail entity, where the
        // org is matched by record id rather than by an adminorg reference.
        HRBaseServiceHelper baseInfoHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        QFilter qFilter = new QFilter("id", "in", orgIdSet);
        qFilter.and(new QFilter("enable", "=", "1"));
        qFilter.and(new QFilter("datastatus", "in", OrgBatchCheckConstants.DATASTATUS_EFFECT_SET));
        qFilter.and(new QFilter("initstatus", "=", "2"));
        DynamicObjectCollection orgInfoColl = baseInfoHelper.queryOriginalCollection("id,bsed", new QFilter[]{qFilter});
        Map<Long, Date> result = Maps.newHashMapWithExpectedSize(orgIdSet.size());
        for (DynamicObject dynamicObject : orgInfoColl) {
            Long orgId = dynamicObject.getLong("id");
            Date curDate = dynamicObject.getDate("bsed");
            if (result.containsKey(orgId)) {
                Date date = result.get(orgId);
                if (curDate.after(date)) {
                    result.put(orgId, curDate);
                }
            } else {
                result.put(orgId, curDate);
            }
        }
        return result;
    }

    /**
     * 获取组织合作单位最新的bsed
     *
     * @param orgIdSet 组织id
     * @return 组织的bsed
     */
    public static Map<Long, Date> getOrgCoopRelLastBsed(Set<Long> orgIdSet) {
        // Latest bsed per org across enabled, effective, initialized cooperation relation rows,
        // matched on the "org" field.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_orgteamcooprel");
        QFilter orgIdFilter = new QFilter("org", "in", orgIdSet);
        orgIdFilter.and(new QFilter("enable", "=", "1"));
        orgIdFilter.and(new QFilter("datastatus", "in", OrgBatchCheckConstants.DATASTATUS_EFFECT_SET));
        orgIdFilter.and(new QFilter("initstatus", "=", "2"));
        DynamicObject[] dynamicObjects = serviceHelper.queryOriginalArray("org,bsed", new QFilter[]{orgIdFilter});
        Map<Long, Date> result = Maps.newHashMapWithExpectedSize(orgIdSet.size());
        for (DynamicObject dynamicObject : dynamicObjects) {
            Long orgId = dynamicObject.getLong("org");
            Date curDate = dynamicObject.getDate("bsed");
            if (result.containsKey(orgId)) {
                Date date = result.get(orgId);
                if (curDate.after(date)) {
                    result.put(orgId, curDate);
                }
            } else {
                result.put(orgId, curDate);
            }
        }
        return result;
    }

    /**
     * 调用人员服务判断是否允许停用
     *
     * @param orgIds 待停用组织id
     * @return orgIdNameMap
     */
    public static Map<Long, List<String>> invokePersonService(Set<Long> orgIds, Long buOrgId) {
        // Reads the business unit's system parameter for whether disabling is allowed while
        // persons are still assigned, then delegates.
        boolean isAllow = SystemParamHelper.getAllowPersonOnPosDisableParameter(buOrgId);
        return invokePersonService(orgIds, isAllow);
    }

    /**
     * 调用人员服务判断是否允许停用
     *
     * @param orgIds 待停用组织id
     * @return orgIdNameMap
     */
    public static Map<Long, List<String>> invokePersonService(Set<Long> orgIds, boolean isAllow) {
        Map<Long, List<String>> orgIdNameMap = new HashMap<>(16);
        // When disabling is allowed no person lookup runs and an empty map is returned, so callers
        // see no blocking persons.
        if (!isAllow) {
            List<Long> orgIdList = new ArrayList<>(orgIds);
            LOGGER.info("request param:{}", SerializationUtils.toJsonString(orgIdList));
            // Remote call returning a list of person maps; each must carry an "adminorg" value
            // castable to Long, since it is the grouping key.
            List<Map<String, Object>> personResult = (List<Map<String, Object>>) HRMServiceHelper.invokeHRMPService(
                    "hrpi",
                    "IHRPIPersonService",
                    "getPersonByOrgs",
                    new Object[]{orgIdList, null});
            LOGGER.info("response date:{}", SerializationUtils.toJsonString(personResult));
            // Orgs without persons do not appear in the result at all, not even with an empty
            // list.
            Map<Long, List<Map<String, Object>>> orgIdPersonMap = personResult.stream()
                    .collect(Collectors.groupingBy(personMap -> (Long) personMap.get("adminorg")));
            for (Map.Entry<Long, List<Map<String, Object>>> longListEntry : orgIdPersonMap.entrySet()) {
                List<String> names = getNames(longListEntry.getValue());
                orgIdNameMap.put(longListEntry.getKey(), names);
            }
        }
        return orgIdNameMap;
    }

    /**
     * String.valueOf turns a missing name into the text "null" rather than skipping the person.
     */
    public static List<String> getNames(List<Map<String, Object>> personList) {
        List<String> nameList = Lists.newArrayListWithCapacity(personList.size());
        for (Map<String, Object> person : personList) {
            nameList.add(String.valueOf(person.get("name")));
        }
        return nameList;
    }

    /**
     * 生成多属性校验
     *
     * @param locale 语言包
     * @return combokey
     */
    public static String generateMultiNameComboKey(long parentId, String locale, String name) {
        // 多语言key的规则为 parentOrgId +"#"+ locale +"#"+ name;
        return parentId + "#" + locale.toLowerCase() + "#" + name;
    }

    /**
     * Produces one key per locale present in the name, all sharing the parent id, so a duplicate
     * name in any language under the same parent yields a colliding key. Example: parent 100, name
     * {zh_CN: "Sales"} → {"100#zh_cn#Sales"}.
     */
    public static Set<String> assembleMultiNameComboKey(DynamicObject dynamicObject) {
        Set<String> orgNameKeySet = new HashSet<>(3);
        long parentOrgId = dynamicObject.getLong("parentorg.id");
        OrmLocaleValue nameOrm = (OrmLocaleValue) dynamicObject.get("name");
        for (String ormKey : nameOrm.keySet()) {
            String multiNameKey = generateMultiNameComboKey(parentOrgId, ormKey, nameOrm.get(ormKey));
            orgNameKeySet.add(multiNameKey);
        }
        return orgNameKeySet;
    }


    /**
     * Labels for the three supported locales; the English label is a literal, not a resource
     * lookup.
     */
    public static Map<String, String> assembleMultiName() {
        Map<String, String> map = Maps.newHashMapWithExpectedSize(3);
        map.put("zh_CN", ResManager.loadKDString("简体中文", "OrgBatchBillCheckHelper_1", "odc-homs-business"));
        map.put("zh_TW", ResManager.loadKDString("繁体中文", "OrgBatchBillCheckHelper_2", "odc-homs-business"));
        map.put("en_US", "English");
        return map;
    }

    /**
     * Returns true for a null or zero id; the cycle queries below use it to skip rows lacking
     * either end of a relation.
     */
    public static boolean isValidateOrgId(Long orgId) {
        return orgId == null || orgId.equals(0L);
    }

    /**
     * 获取停用组织信息，查询最新版本的信息
     *
     * @param boIdList bosId
     * @return 现阶段停用的组织id
     */
    public static Set<Long> queryCurrentDisableOrgIdSet(Set<Long> boIdList) {
        // Returns record ids, not boids, of the current-version records that are disabled (enable
        // = "0").
        HRBaseServiceHelper adminHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        QFilter adminFilter = new QFilter("boid", "in", boIdList);
        adminFilter.and(new QFilter("iscurrentversion", "=", "1"));
        adminFilter.and(new QFilter("enable", "=", "0"));
        DynamicObjectCollection orgColl = adminHelper.queryOriginalCollection("id", new QFilter[]{adminFilter});
        return orgColl.stream().map(dy -> dy.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * 根据id查询组织详情
     *
     * @param orgIds id
     * @return Map<Long, DynamicObject> id item
     */
    public static Map<Long, DynamicObject> batchQueryOrgDetailInfoById(Set<Long> orgIds) {
        // Empty or null input returns an empty map without querying.
        if (CollectionUtils.isEmpty(orgIds)) {
            return Maps.newHashMapWithExpectedSize(0);
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        DynamicObject[] dynamicObjects = serviceHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", orgIds)});
        Map<Long, DynamicObject> orgDetailInfoMap = Arrays.stream(dynamicObjects).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy));
        // Appends each org's extra cooperation rows to the loaded detail's cooprelentryentity. The
        // loaded detail objects are modified in place, and the entity's "coopreltype" goes into
        // the entry field "coopreltyp".
        Map<Long, List<DynamicObject>> orgCoopInfoMap = queryOrgCoopInfoByOrgTeamId(orgIds);
        orgCoopInfoMap.forEach((orgId, orgCoopInfos) -> {
            Optional.ofNullable(orgDetailInfoMap.get(orgId)).ifPresent(dy -> {
                // 注意这个地方是一个引用，所以没必要再重新赋值了
                DynamicObjectCollection collection = dy.getDynamicObjectCollection("cooprelentryentity");
                for (DynamicObject coopInfo : orgCoopInfos) {
                    DynamicObject object = new DynamicObject(collection.getDynamicObjectType());
                    object.set("coopreltyp", coopInfo.getDynamicObject("coopreltype"));
                    object.set("cooporgteam", coopInfo.getDynamicObject("cooporgteam"));
                    object.set("cooprelid", coopInfo.getLong("sourcevid"));
                    object.set("ceffectdate", coopInfo.getDate("bsed"));
                    collection.add(object);
                }
            });
        });

        // Then overlays group, company and department values onto the same detail objects for each
        // configured field key, skipping null values so an existing detail value is not cleared.
        Map<Long, OrgBatchCheck4LayerModelBO> org4LayerModelBOMap = batchQueryOrgCompDepGroupInfo(orgIds);
        org4LayerModelBOMap.forEach((orgId, org4LayerModel) -> {
            Optional.ofNullable(orgDetailInfoMap.get(orgId)).ifPresent(org -> {
                for (String fieldKey : OrgBatchCheckConstants.INFOCHG_CHECK_COMPANY_GROUP_FIELD) {
                    Optional.ofNullable(org4LayerModel.getPropValue(fieldKey)).ifPresent(fieldVal -> {
                        org.set(fieldKey, fieldVal);
                    });
                }
            });
        });
        return orgDetailInfoMap;
    }

    /**
     * 查询拓展的合作单位信息
     *
     * @param orgIds id
     * @return Map<Long, List < DynamicObject>> id item
     */
    private static Map<Long, List<DynamicObject>> queryOrgCoopInfoByOrgTeamId(Set<Long> orgIds) {
        // Current-version, enabled cooperation rows of every type except 1010, grouped by org id;
        // orgs with no such rows are absent.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_orgteamcooprel");
        QFilter qFilter = new QFilter("org", "in", orgIds);
        qFilter.and("iscurrentversion", "=", "1");
        qFilter.and("enable", "=", "1");
        qFilter.and("coopreltype", "!=", 1010L);
        DynamicObject[] dynamicObjects = serviceHelper.query("sourcevid,org,cooporgteam,coopreltype,bsed", new QFilter[]{qFilter});
        return Arrays.stream(dynamicObjects).collect(Collectors.groupingBy(dy -> dy.getLong("org.id")));
    }

    /**
     * 查询组织对应维度的四层模型信息
     *
     * @param orgIds idset
     * @return org4LayerModel
     */
    public static Map<Long, OrgBatchCheck4LayerModelBO> batchQueryOrgCompDepGroupInfo(Set<Long> orgIds) {
        if (CollectionUtils.isEmpty(orgIds)) {
            return Maps.newHashMapWithExpectedSize(0);
        }
        // One filter (current, enabled, datastatus "1") is reused for the group, company and
        // department entities, which all reference the org through "adminorg".
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(AdminOrgHisDynKey.ADMIN_GROUP_KEY.getDynKey());
        QFilter qFilter = new QFilter("adminorg", "in", orgIds);
        qFilter.and("iscurrentversion", "=", "1");
        qFilter.and("enable", "=", "1");
        qFilter.and("datastatus", "=", "1");
        Map<Long, OrgBatchCheck4LayerModelBO> map = Maps.newHashMapWithExpectedSize(orgIds.size());
        DynamicObject[] groupInfo = serviceHelper.query("adminorg,groupvision,groupmission", new QFilter[]{qFilter});
        for (DynamicObject object : groupInfo) {
            long orgId = object.getLong("adminorg.id");
            ILocaleString groupVision = object.getLocaleString("groupvision");
            ILocaleString groupMission = object.getLocaleString("groupmission");
            // The group pass creates the entry with mission and vision; if an org had several
            // current group rows, the last one read replaces earlier ones.
            map.put(orgId, new OrgBatchCheck4LayerModelBO(orgId, groupMission, groupVision));
        }

        serviceHelper = new HRBaseServiceHelper(AdminOrgHisDynKey.ADMIN_COMPANY_KEY.getDynKey());
        DynamicObject[] companyInfo = serviceHelper.query("adminorg,companytype,industrytype", new QFilter[]{qFilter});
        for (DynamicObject object : companyInfo) {
            long orgId = object.getLong("adminorg.id");
            DynamicObject companyTypeDyn = object.getDynamicObject("companytype");
            DynamicObject industryTypeDyn = object.getDynamicObject("industrytype");
            // Company and department passes add to any entry made by the group pass or create one
            // from the org id, so an org present in any of the three sources gets one BO.
            Optional.of(map.computeIfAbsent(orgId, OrgBatchCheck4LayerModelBO::new)).ifPresent(orgBatchCheck4LayerModelBO -> {
                orgBatchCheck4LayerModelBO.setCompanyType(companyTypeDyn);
                orgBatchCheck4LayerModelBO.setIndustryType(industryTypeDyn);
            });
        }

        serviceHelper = new HRBaseServiceHelper(AdminOrgHisDynKey.ADMIN_DEPARTMENT_KET.getDynKey());
        DynamicObject[] orgDepartmentInfo = serviceHelper.query("adminorg,departmenttype", new QFilter[]{qFilter});
        for (DynamicObject object : orgDepartmentInfo) {
            long orgId = object.getLong("adminorg.id");
            DynamicObject departmentType = object.getDynamicObject("departmenttype");
            Optional.of(map.computeIfAbsent(orgId, OrgBatchCheck4LayerModelBO::new)).ifPresent(orgBatchCheck4LayerModelBO -> {
                orgBatchCheck4LayerModelBO.setDepartmentType(departmentType);
            });

        }
        return map;
    }

    /**
     * 根据bosId 查询结束日期不早于生效日期且enable=0的boid
     *
     * @param boIdSet bosId set
     * @param effectDate 生效日期
     * @return set
     */
    public static Set<Long> queryDisableOrgBoIdSet(Set<Long> boIdSet, Date effectDate) {
        // Returns boids having a disabled version in data status "1" or "2" whose end date is on
        // or after effectDate, i.e. still disabled at or after that date.
        QFilter adminFilter = new QFilter("boid", "in", boIdSet);
        adminFilter.and(new QFilter("bsled", ">=", effectDate));
        adminFilter.and(new QFilter("enable", "=", "0"));
        adminFilter.and(new QFilter("datastatus", "in", new String[]{"1", "2"}));
        HRBaseServiceHelper adminHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        DynamicObjectCollection orgColl = adminHelper.queryOriginalCollection("boid", new QFilter[]{adminFilter});
        return orgColl.stream().map(dy -> dy.getLong("boid")).collect(Collectors.toSet());
    }

    /**
     * 查找当前单据变更的组织
     *
     * @param currentBillId id
     * @return bosId -> 分录
     */
    public static Map<Long, DynamicObject> queryCurBillInfoChgOrgs(Long currentBillId) {
        // Loads the bill's info-change entries keyed by the org's boid; toMap throws
        // IllegalStateException if two such entries carry the same boid.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("homs_batchorgentity");
        QFilter qFilter = new QFilter("billid", "=", currentBillId);
        qFilter.and("changetype", "=", OrgBatchChgBillConstants.CHANGE_TYPE_INFO);
        DynamicObject[] dynamicObjects = serviceHelper.loadDynamicObjectArray(new QFilter[]{qFilter});
        return Stream.of(dynamicObjects).collect(Collectors.toMap(dy -> dy.getLong("adminorg.boid"), dy -> dy));
    }

    /**
     * 查询bosId对应的最新的orgId
     *
     * @param boIdSet bosId
     * @return bosId -> orgId
     */
    public static Map<Long, Long> queryNewBoIdOrgIdMap(Set<Long> boIdSet) {
        // Rows are sorted by bsed descending, and groupingBy keeps encounter order in each list,
        // so get(0) is the record with the latest start for that boid.
        QFilter adminFilter = new QFilter("boid", "in", boIdSet);
        adminFilter.and(new QFilter("datastatus", "in", OrgBatchCheckConstants.DATASTATUS_EFFECT_SET));
        adminFilter.and(new QFilter("enable", "=", "1"));
        adminFilter.and(new QFilter("initstatus", "=", "2"));
        adminFilter.and(new QFilter("iscurrentversion", "=", '0'));
        HRBaseServiceHelper adminHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        DynamicObjectCollection orgColl = adminHelper.queryOriginalCollection("boid,id", new QFilter[]{adminFilter}, "bsed desc");
        Map<Long, List<DynamicObject>> orgGroupMap = orgColl.stream().collect(Collectors.groupingBy(dy -> dy.getLong("boid")));
        Map<Long, Long> boIdOrgIdMap = Maps.newHashMapWithExpectedSize(orgColl.size());
        for (Map.Entry<Long, List<DynamicObject>> entry : orgGroupMap.entrySet()) {
            Long orgId = entry.getValue().get(0).getLong("id");
            boIdOrgIdMap.put(entry.getKey(), orgId);
        }
        return boIdOrgIdMap;
    }


    /**
     * 查询所有合作单位
     *
     * @param effectDate 变更生效日期
     * @return List<CycleOrgBean>
     */
    public static List<CycleOrgBean> queryAdminOrgColl(Date effectDate) {
        // Loads type-1010 cooperation relations that are enabled, effective, not current-version
        // and whose interval contains effectDate, as edges from org to partner for the cycle
        // search.
        QFilter adminFilter = new QFilter("enable", "=", "1");
        adminFilter.and(new QFilter("datastatus", "in", OrgBatchCheckConstants.DATASTATUS_EFFECT_SET));
        adminFilter.and(new QFilter("initstatus", "=", "2"));
        adminFilter.and(new QFilter("iscurrentversion", "=", '0'));
        adminFilter.and(new QFilter("bsled", ">=", effectDate));
        adminFilter.and(new QFilter("bsed", "<=", effectDate));
        adminFilter.and("coopreltype", "=", 1010L);
        HRBaseServiceHelper adminHelper = new HRBaseServiceHelper("haos_orgteamcooprel");
        DynamicObjectCollection orgColl = adminHelper.queryOriginalCollection("org,cooporgteam,bsed,bsled", new QFilter[]{adminFilter});
        List<CycleOrgBean> result = Lists.newArrayListWithCapacity(orgColl.size());
        for (DynamicObject dy : orgColl) {
            Long orgId = dy.getLong("org");
            Long coopOrgId = dy.getLong("cooporgteam");
            // Rows missing either end, null or 0, cannot form an edge and are skipped.
            if (isValidateOrgId(orgId) || isValidateOrgId(coopOrgId)) {
                continue;
            }
            CycleOrgBean cycleOrg = new CycleOrgBean();
            cycleOrg.setOrgId(orgId);
            cycleOrg.setCoopOrgId(coopOrgId);
            cycleOrg.setBsed(dy.getDate("bsed"));
            cycleOrg.setBsled(dy.getDate("bsled"));
            cycleOrg.setDataSource("admin");
            result.add(cycleOrg);
        }
        return result;
    }

    /**
     * 查询组织的架构上级关系
     *
     * @param orgIds 组织id
     * @param effectDate 变更生效日期
     * @return List<StructCycleOrgBean>
     */
    public static List<StructCycleOrgBean> queryStructAdminOrgColl(Set<Long> orgIds, Date effectDate) {
        // Structure edges (org → parent) for the given orgs whose interval contains effectDate,
        // each carrying its structure project and long number for cycle checks.
        QFilter adminFilter = new QFilter("enable", "=", "1");
        adminFilter.and(new QFilter("datastatus", "in", OrgBatchCheckConstants.DATASTATUS_EFFECT_SET));
        adminFilter.and(new QFilter("initstatus", "=", "2"));
        adminFilter.and(new QFilter("iscurrentversion", "=", '0'));
        adminFilter.and(new QFilter("bsled", ">=", effectDate));
        adminFilter.and(new QFilter("bsed", "<=", effectDate));
        adminFilter.and("adminorg", "in", orgIds);

        HRBaseServiceHelper adminHelper = new HRBaseServiceHelper("haos_adminorgstruct");
        DynamicObjectCollection orgColl = adminHelper.queryOriginalCollection("adminorg,parentorg,structproject,structlongnumber,bsed,bsled", new QFilter[]{adminFilter});
        List<StructCycleOrgBean> result = Lists.newArrayListWithCapacity(orgColl.size());
        for (DynamicObject dy : orgColl) {
            Long orgId = dy.getLong("adminorg");
            Long parentOrgId = dy.getLong("parentorg");
            if (isValidateOrgId(orgId) || isValidateOrgId(parentOrgId)) {
                continue;
            }
            StructCycleOrgBean cycleOrg = new StructCycleOrgBean();
            cycleOrg.setOrgId(orgId);
            cycleOrg.setParentId(parentOrgId);
            cycleOrg.setStructproject(dy.getLong("structproject"));
            cycleOrg.setStructLongNumber(dy.getString("structlongnumber"));
            cycleOrg.setBsed(dy.getDate("bsed"));
            cycleOrg.setBsled(dy.getDate("bsled"));
            cycleOrg.setDataSource("admin");
            result.add(cycleOrg);
        }
        return result;
    }

    /**
     * 判断两者的生效时间是否交叉
     *
     * @param isTime 需要检测时间
     * @param checkOrg 新增或变更的组织
     * @param coopOrg 合作单位组织
     * @return TRUE/FALSE
     */
    public static boolean isTimeOverlap(boolean isTime, CycleOrgBean checkOrg, CycleOrgBean coopOrg) {
        // Intervals overlap when each starts before the other ends, or when one's start and the
        // other's end fall on the same day. Example: days 1–10 and 10–20 overlap via the second
        // day test. With isTime false every pair counts as overlapping.
        if (isTime) {
            return (checkOrg.getBsed().before(coopOrg.getBsled()) && checkOrg.getBsled().after(coopOrg.getBsed()))
                    || HRDateTimeUtils.dayEquals(checkOrg.getBsed(), coopOrg.getBsled())
                    || HRDateTimeUtils.dayEquals(checkOrg.getBsled(), coopOrg.getBsed());
        }
        return true;
    }

    /**
     * 判断是否包含合作单位环
     *
     * @param checkOrg 待检测的组织
     * @param orgIdNodesMap 缓存节点映射
     * @param isTime 是否检测生效时间
     * @return 合作单位成环的列表
     */
    public static Deque<CycleOrgBean> containsCycle(CycleOrgBean checkOrg, Map<Long, List<CycleOrgBean>> orgIdNodesMap, boolean isTime) {
        // A record whose org is its own partner is a cycle of length one and is returned at once.
        Deque<CycleOrgBean> stack = new ArrayDeque<>();
        if (checkOrg.getOrgId() != null && checkOrg.getCoopOrgId() != null && checkOrg.getOrgId().equals(checkOrg.getCoopOrgId())) {
            stack.push(checkOrg);
            return stack;
        }
        // 是否检索过的
        Set<CycleOrgBean> recordSet = Sets.newHashSetWithExpectedSize(orgIdNodesMap.size() << 3);
        stack.push(checkOrg);
        Long checkOrgId = checkOrg.getOrgId();
        boolean hasCycle = false;
        // Depth-first search along org → partner edges. When a child is found, current is pushed
        // back below it so the stack keeps the path. Example: A→B checked with nodes B→C and C→A:
        // pop A→B, push A→B, B→C; pop B→C, C→A points back to A, so B→C is pushed and the stack
        // B→C, A→B is returned.
        while (!hasCycle && !stack.isEmpty()) {
            CycleOrgBean current = stack.pop();
            Long coopId = current.getCoopOrgId();
            // Nodes are looked up by the partner id, so orgIdNodesMap must be keyed by each node's
            // own org id.
            List<CycleOrgBean> coopNodeList = orgIdNodesMap.getOrDefault(coopId, new ArrayList<>(48));
            for (CycleOrgBean coopOrg : coopNodeList) {
                if (recordSet.add(coopOrg)) {
                    if (isTimeOverlap(isTime, current, coopOrg)) {
                        // Closing the loop requires the edge back to checkOrg's org to overlap in
                        // time with checkOrg itself, not just with the previous node.
                        if (checkOrgId.equals(coopOrg.getCoopOrgId()) && isTimeOverlap(isTime, checkOrg, coopOrg)) {
                            hasCycle = true;
                            // For printing
                            current.setBillNo(coopOrg.getBillNo());
                            stack.push(current);
                            break;
                        }
                        stack.push(current);
                        stack.push(coopOrg);
                    }
                }
            }
        }
        // Returns the path with the deepest node on top, or null when no cycle was found.
        return hasCycle ? stack : null;
    }

    /**
     * 更新的生效日期落在组织的历史时间区间内
     *
     * @param checkDate 校验时间
     * @param dynamicObject 组织历史数据
     */
    public static boolean isExistsHisInterval(Date checkDate, DynamicObject dynamicObject) {
        // Given bsed not after bsled, the four tests reduce to checkDate falling on or before
        // bsled by day. Example: bsed day 5, bsled day 20 → checkDate day 3 is true, day 21 is
        // false.
        Date bsed = dynamicObject.getDate("bsed");
        Date bsled = dynamicObject.getDate("bsled");
        return (HRDateTimeUtils.dayBefore(bsed, checkDate) && HRDateTimeUtils.dayBefore(checkDate, bsled))
                || HRDateTimeUtils.dayEquals(checkDate, bsed) || HRDateTimeUtils.dayEquals(checkDate, bsled)
                || HRDateTimeUtils.dayBefore(checkDate, bsed);
    }
    /**
     * 查询组织历史的多属性
     *
     * @param parentBoIdSet 上级boid
     * @param effectDate 生效日期
     * @param isEnabled 是否启用
     * @return 查询组织历史的多属性
     */
    public static List<OrgBatchCheckDto> queryAdminOrgLocaleNames(Set<Long> parentBoIdSet, Date effectDate, boolean isEnabled) {
        // Returns one DTO per child record and locale under the given parent ids that is
        // effective, initialized, optionally enabled, and ends on or after effectDate.
        List<OrgBatchCheckDto> result = Lists.newArrayListWithExpectedSize(10);
        StringBuilder sb = new StringBuilder();
        sb.append("select a.fboid,a.fparentid,b.flocaleid,b.fname ")
                .append("from t_haos_adminorg a ")
                .append("left join t_haos_adminorg_l b on b.fid = a.fid ")
                .append("where a.fparentid in (");
        // One "?" per id, then the trailing comma is removed, so the set must be non-empty for the
        // IN list to be valid.
        parentBoIdSet.forEach(id -> sb.append('?').append(','));
        sb.deleteCharAt(sb.length() - 1);
        sb.append(')');
        sb.append(" and a.fdatastatus in ('1','2') ");
        if (isEnabled) {
            sb.append(" and a.fenable = '1' ");
        }
        sb.append(" and a.finitstatus = '2' ");
        sb.append(" and a.fbsled >= ?");
        // Parameter order matches the placeholders: every parent id in the set's iteration order,
        // which forEach above also used, then effectDate for fbsled.
        List<Object> params = Lists.newArrayListWithExpectedSize(parentBoIdSet.size() + 1);
        params.addAll(parentBoIdSet);
        params.add(effectDate);
        try (DataSet ds = HRDBUtil.queryDataSet("queryAdminOrgLocaleNames", new DBRoute("haos"), sb.toString(), params.toArray())) {
            for (Row data : ds) {
                OrgBatchCheckDto checkDto = new OrgBatchCheckDto();
                checkDto.setOrgBoId(data.getLong("fboid"));
                checkDto.setParentOrgId(data.getLong("fparentid"));
                checkDto.setLocaleId(data.getString("flocaleid"));
                checkDto.setName(data.getString("fname"));
                result.add(checkDto);
            }
        }
        return result;
    }

    /**
     * 查询组织变更单的多属性
     *
     * @param parentIdSet 父id
     * @return 查询组织变更单的多属性
     */
    public static List<OrgBatchCheckDto> queryBillOrgLocaleNames(Set<Long> parentIdSet) {
        // Bill-side counterpart of queryAdminOrgLocaleNames: one DTO per entry and locale whose
        // parent id is in the set, on bills in the listed statuses. Merge and split entries are
        // dropped in Java rather than in the SQL.
        List<OrgBatchCheckDto> result = Lists.newArrayListWithExpectedSize(10);
        StringBuilder sb = new StringBuilder();
        sb.append("select a.fbillno,b.fadminorgid,a.feffdt,b.festablishmentdate,b.fchangetypeid,b.fparentid,c.flocaleid,c.fname, b.fadminorgboid, b.fnumber ")
                .append("from t_homs_orgchgbill a ")
                .append("left join t_homs_orgchgbillentry b on b.fid = a.fid ")
                .append("left join t_homs_orgchgbillentry_l c on c.fentryid = b.fentryid ")
                .append("where a.fbillstatus in('B','D') ")
                .append("and b.fparentid in (");
        // Same placeholder construction as queryAdminOrgLocaleNames; an empty set is not
        // supported.
        parentIdSet.forEach(id -> sb.append('?').append(','));
        sb.deleteCharAt(sb.length() - 1);
        sb.append(')');
        try (DataSet ds = HRDBUtil.queryDataSet("queryBillOrgLocaleNames", new DBRoute("haos"), sb.toString(), parentIdSet.toArray())) {
            for (Row data : ds) {
                Long type = data.getLong("fchangetypeid");
                if (OrgBatchChgBillConstants.CHANGE_TYPE_MERGE.equals(type) || OrgBatchChgBillConstants.CHANGE_TYPE_SPLIT.equals(type)) {
                    continue;
                }
                OrgBatchCheckDto checkDto = new OrgBatchCheckDto();
                checkDto.setOrgId(data.getLong("fadminorgid"));
                checkDto.setChangeTypeId(type);
                checkDto.setOrgBoId(data.getLong("fadminorgboid"));
                checkDto.setNumber(data.getString("fnumber"));
                checkDto.setBillNo(data.getString("fbillno"));
                checkDto.setParentOrgId(data.getLong("fparentid"));
                checkDto.setLocaleId(data.getString("flocaleid"));
                checkDto.setName(data.getString("fname"));
                checkDto.setEffectDate(data.getDate("feffdt"));
                checkDto.setEstablishmentDate(data.getDate("festablishmentdate"));
                result.add(checkDto);
            }
        }
        return result;
    }

    /**
     * 查询组织变更单的多属性
     *
     * @param parentIdSet 上级boid
     * @return 查询组织变更单的多属性
     */
    public static List<OrgBatchCheckDto> queryBillOrgLocaleNamesByParentBoId(Set<Long> parentIdSet) {
        // Like queryBillOrgLocaleNames, but matches on the parent org's boid through the join with
        // t_haos_adminorg, so entries pointing at any version of that parent are included.
        List<OrgBatchCheckDto> result = Lists.newArrayListWithExpectedSize(10);
        StringBuilder sb = new StringBuilder();
        sb.append("select a.fbillno,b.fadminorgid,a.feffdt,b.festablishmentdate,b.fchangetypeid,b.fparentid,c.flocaleid,c.fname, b.fadminorgboid, b.fnumber ")
                .append("from t_homs_orgchgbill a ")
                .append("left join t_homs_orgchgbillentry b on b.fid = a.fid ")
                .append("left join t_homs_orgchgbillentry_l c on c.fentryid = b.fentryid ")
                .append("left join t_haos_adminorg d on d.fid = b.fparentid ")
                .append("where a.fbillstatus in('B','D') ")
                .append("and d.fboid in (");
        parentIdSet.forEach(id -> sb.append('?').append(','));
        sb.deleteCharAt(sb.length() - 1);
        sb.append(')');
        try (DataSet ds = HRDBUtil.queryDataSet("queryBillOrgLocaleNamesByParentBoId", new DBRoute("haos"), sb.toString(), parentIdSet.toArray())) {
            for (Row data : ds) {
                Long type = data.getLong("fchangetypeid");
                if (OrgBatchChgBillConstants.CHANGE_TYPE_MERGE.equals(type) || OrgBatchChgBillConstants.CHANGE_TYPE_SPLIT.equals(type)) {
                    continue;
                }
                OrgBatchCheckDto checkDto = new OrgBatchCheckDto();
                checkDto.setOrgId(data.getLong("fadminorgid"));
                checkDto.setChangeTypeId(type);
                checkDto.setOrgBoId(data.getLong("fadminorgboid"));
                checkDto.setNumber(data.getString("fnumber"));
                checkDto.setBillNo(data.getString("fbillno"));
                checkDto.setParentOrgId(data.getLong("fparentid"));
                checkDto.setLocaleId(data.getString("flocaleid"));
                checkDto.setName(data.getString("fname"));
                checkDto.setEstablishmentDate(data.getDate("festablishmentdate"));
                checkDto.setEffectDate(data.getDate("feffdt"));
                checkDto.setEstablishmentDate(data.getDate("festablishmentdate"));
                result.add(checkDto);
            }
        }
        return result;
    }

    /**
     * Turns a pending bill relation into a cycle node valid from effectDate to the far end date
     * parsed the same way as lastDate; if parsing fails, the end stays at the current time.
     */
    public static CycleOrgBean assembleCycleOrg(Long orgId, Long coopOrgId, Date effectDate) {
        CycleOrgBean cycleOrg = new CycleOrgBean();
        cycleOrg.setOrgId(orgId);
        cycleOrg.setCoopOrgId(coopOrgId);
        cycleOrg.setBsed(effectDate);
        Date bsled = new Date();
        try {
            bsled = HRDateTimeUtils.parseDate("2999-12-31", "yyyy-MM-dd");
        } catch (ParseException e) {
            LOGGER.error("parseDate error:", e);
        }
        cycleOrg.setBsled(bsled);
        return cycleOrg;
    }

    /**
     * 拼接环信息
     *
     * @param startTime 生效时间
     * @param endTime 结束时间
     * @return string
     */
    public static String getTimeSpan(Date startTime, Date endTime) {
        // Null dates are only logged; formatting still runs with them.
        if (startTime == null || endTime == null) {
            LOGGER.info("kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper.getTimeSpan startTime [{}], endTime: [{}]",
                    startTime, endTime);
        }
        String toNow = ResManager.loadKDString("至今", "OrgBatchDisableCheckServiceImpl_9", "odc-homs-business");
        // Formats "start-end" by day, with the end replaced by the localized "up to now" text when
        // it equals either open-ended marker.
        return HRDateTimeUtils.format(startTime, "yyyy-MM-dd") + "-" +
                (lastDate.equals(endTime) || lastDate3000.equals(endTime) ? toNow
                        : (HRDateTimeUtils.format(endTime, "yyyy-MM-dd")));
    }

    /**
     * 根据boId查询上级组织历史数据
     *
     * @param parentBoIds id
     * @param effectDate  生效日期
     * @return Map<Long, OrgAboveLevel4ModelParam>
     */
    public static Map<Long, OrgLevel4ModelCheckServiceImpl.OrgAboveLevel4ModelParam> getParentAdminStdTypeByBoId(Set<Long> parentBoIds, Date effectDate) {
        // The query already keeps only records effective on effectDate, so the interval test
        // mainly guards the day-level comparison; if several rows share a boid, the last one read
        // wins.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        QFilter qFilter = new QFilter("boid", "in", parentBoIds);
        qFilter.and(new QFilter("initstatus", "=", "2"));
        qFilter.and(new QFilter("datastatus", "in", OrgBatchCheckConstants.DATASTATUS_EFFECT_SET));
        qFilter.and(new QFilter("enable", "=", "1"));
        qFilter.and(new QFilter("bsled", ">=", effectDate));
        qFilter.and(new QFilter("bsed", "<=", effectDate));
        DynamicObject[] dynamicObjects = serviceHelper.queryOriginalArray("id,boid,adminorgtype,bsed,bsled", new QFilter[]{qFilter});
        Map<Long, OrgLevel4ModelCheckServiceImpl.OrgAboveLevel4ModelParam> result = new HashMap<>();
        for (DynamicObject dy : dynamicObjects) {
            boolean existsHisInterval = isExistsHisInterval(effectDate, dy);
            if (existsHisInterval) {
                // Each parameter gets false, the record's org type, effectDate as its start and
                // the record's bsled as its end.
                result.put(dy.getLong("boid"), new OrgLevel4ModelCheckServiceImpl.OrgAboveLevel4ModelParam(false, dy.getLong("adminorgtype"), effectDate, dy.getDate("bsled")));
            }
        }
        return result;
    }

    /**
     * 获取上级组织下对应组织
     *
     * @param parentOrgIdOrgDynamicMap Map<Long, List<DynamicObject>>  orgIds
     * @return map<parentOrgId,set<orgId>>
     */
    public static Map<Long, Set<Long>> getParentOrgIdOrgIdSetMap(Map<Long, List<DynamicObject>> parentOrgIdOrgDynamicMap) {
        // Reduces each parent's list of child records to the set of their boids; a parent with an
        // empty list maps to an empty set.
        Map<Long, Set<Long>> parentOrgIdOrgIdSetMap = Maps.newHashMapWithExpectedSize(16);
        for (Map.Entry<Long, List<DynamicObject>> entry : parentOrgIdOrgDynamicMap.entrySet()) {
            List<DynamicObject> dyList = entry.getValue();
            Set<Long> orgBoIdSet = Sets.newHashSetWithExpectedSize(dyList.size());
            for (DynamicObject dy : dyList) {
                orgBoIdSet.add(dy.getLong("boid"));
            }
            parentOrgIdOrgIdSetMap.put(entry.getKey(), orgBoIdSet);
        }
        return parentOrgIdOrgIdSetMap;
    }

    /**
     * 获取上级组织下的下级组织名称及最晚结束日期
     *
     * @param parentOrgIdOrgDynamicMap 上级组织 -> 下级组织
     * @return 上级组织 -> 下级组织信息
     */
    public static Map<Long, EnableSubValidate> getParentOrg2SubNames(Map<Long, List<DynamicObject>> parentOrgIdOrgDynamicMap) {
        // Per parent, collects child boids mapped to "[name]" and the latest bsled among the
        // children.
        Map<Long, EnableSubValidate> parentOrg2SubNames = Maps.newHashMapWithExpectedSize(parentOrgIdOrgDynamicMap.size());
        for (Map.Entry<Long, List<DynamicObject>> entry : parentOrgIdOrgDynamicMap.entrySet()) {
            List<DynamicObject> value = entry.getValue();
            EnableSubValidate enableSubValidate = new EnableSubValidate();
            Map<Long, String> boidToNames = Maps.newHashMapWithExpectedSize(parentOrgIdOrgDynamicMap.size());
            // Local variable that shadows the static lastDate; starting at epoch 0 means a parent
            // with no children reports the epoch as its end time.
            Date lastDate = new Date(0L);
            for (DynamicObject dynamicObject : value) {
                boidToNames.put(dynamicObject.getLong("boid"), "[" + dynamicObject.getString("name") + "]");
                Date bsled = dynamicObject.getDate("bsled");
                // bsled must be non-null on every child, since after() is called on it.
                if (bsled.after(lastDate)) {
                    lastDate = bsled;
                }
            }
            enableSubValidate.setEndTime(lastDate);
            enableSubValidate.setBoidToNames(boidToNames);
            parentOrg2SubNames.put(entry.getKey(), enableSubValidate);
        }
        return parentOrg2SubNames;
    }

    /**
     * 获取这些组织下面的岗位数量
     *
     * @param boidList 组织boid
     * @return 组织 -> 岗位数量
     */
    public static Map<Long, Long> getPositionCountByOrg(List<Long> boidList) {
        // Remote call for position history at the current time; the response map carries an
        // Integer "code" and a "data" list of position maps.
        Map<String, Object> orgPositionMap = (Map<String, Object>) HRMServiceHelper.invokeHRMPService("hbpm", "IPositionService",
                "queryPositionHisByOrgIds", new Object[]{boidList, new Date()});
        Map<Long, Long> positionSumMap = new HashMap<>(boidList.size());
        if (!CollectionUtils.isEmpty(orgPositionMap)) {
            int code = (Integer) orgPositionMap.get("code");
            // Only a 200 code yields counts, grouped by each position's "adminorg" parsed as a
            // long; any other code, or a null or empty response, returns an empty map. Orgs with
            // no positions are absent rather than 0.
            if (code == 200) {
                List<Map<String, Object>> positionInfoList = (List<Map<String, Object>>) orgPositionMap.get("data");
                positionSumMap = positionInfoList.stream().collect(Collectors.groupingBy(
                        position -> Long.parseLong(position.get("adminorg").toString()), Collectors.counting()));
            }
        }
        return positionSumMap;
    }

    /**
     * Holder returned by getParentOrg2SubNames: the children's bracketed names by boid and the
     * latest end date among those children.
     */
    public static class EnableSubValidate {
        private Map<Long, String> boidToNames;
        private Date endTime;

        public Map<Long, String> getBoidToNames() {
            return boidToNames;
        }

        public void setBoidToNames(Map<Long, String> boidToNames) {
            this.boidToNames = boidToNames;
        }

        public Date getEndTime() {
            return endTime;
        }

        public void setEndTime(Date endTime) {
            this.endTime = endTime;
        }
    }

    /**
     * 查询上级组织的架构关系
     *
     * @param effectDate 变更生效日期
     * @param parentIds 上级组织id
     * @return List<StructCycleOrgBean>
     */
    public static List<StructCycleOrgBean> queryParentOrgColl(Date effectDate, Set<Long> parentIds) {
        // Unlike queryStructAdminOrgColl, rows with a null or zero org or parent are not skipped,
        // and no data source is set on the beans.
        QFilter adminFilter = new QFilter("enable", "=", "1");
        adminFilter.and(new QFilter("datastatus", "in", OrgBatchCheckConstants.DATASTATUS_EFFECT_SET));
        adminFilter.and(new QFilter("initstatus", "=", "2"));
        adminFilter.and(new QFilter("iscurrentversion", "=", '0'));
        adminFilter.and(new QFilter("bsled", ">=", effectDate));
        adminFilter.and(new QFilter("bsed", "<=", effectDate));
        adminFilter.and(new QFilter("adminorg", "in", parentIds));
        HRBaseServiceHelper adminHelper = new HRBaseServiceHelper("haos_adminorgstruct");
        DynamicObjectCollection orgColl = adminHelper.queryOriginalCollection("adminorg,parentorg,structlongnumber,structproject,bsed,bsled", new QFilter[]{adminFilter});
        List<StructCycleOrgBean> result = Lists.newArrayListWithCapacity(orgColl.size());
        for (DynamicObject dy : orgColl) {
            Long orgId = dy.getLong("adminorg");
            StructCycleOrgBean cycleOrg = new StructCycleOrgBean();
            cycleOrg.setOrgId(orgId);
            cycleOrg.setStructLongNumber(dy.getString("structlongnumber"));
            cycleOrg.setStructproject(dy.getLong("structproject"));
            cycleOrg.setBsed(dy.getDate("bsed"));
            cycleOrg.setBsled(dy.getDate("bsled"));
            cycleOrg.setParentId(dy.getLong("parentorg"));
            result.add(cycleOrg);
        }
        return result;
    }

    /**
     * 判断是否包含架构上级环
     *
     * @param checkOrg 待检测的组织
     * @param orgIdNodesMap 缓存节点映射
     * @param isTime 是否检测生效时间
     * @return 成环的列表
     */
    public static Deque<StructCycleOrgBean> containsStructCycle(StructCycleOrgBean checkOrg, Map<Long, List<StructCycleOrgBean>> orgIdNodesMap, boolean isTime) {
        // Same depth-first path search as containsCycle but along org → parent edges, without the
        // one-node self check, and with time overlap also requiring the same structure project.
        Deque<StructCycleOrgBean> stack = new ArrayDeque<>();
        // 是否检索过的
        Set<StructCycleOrgBean> recordSet = Sets.newHashSetWithExpectedSize(orgIdNodesMap.size() << 3);
        stack.push(checkOrg);
        Long checkOrgId = checkOrg.getOrgId();
        boolean hasCycle = false;
        while (!hasCycle && !stack.isEmpty()) {
            StructCycleOrgBean current = stack.pop();
            Long parentId = current.getParentId();
            // Nodes are looked up by the parent id, so orgIdNodesMap must be keyed by each node's
            // own org id.
            List<StructCycleOrgBean> coopNodeList = orgIdNodesMap.getOrDefault(parentId, new ArrayList<>(48));
            for (StructCycleOrgBean coopOrg : coopNodeList) {
                if (recordSet.add(coopOrg)) {
                    if (isTimeOverlapStruct(isTime, current, coopOrg)) {
                        // A cycle is found when a reachable node's parent is the checked org and
                        // that node also overlaps checkOrg in project and time.
                        if (checkOrgId.equals(coopOrg.getParentId()) && isTimeOverlapStruct(isTime, checkOrg, coopOrg)) {
                            hasCycle = true;
                            // For printing
                            current.setBillNo(coopOrg.getBillNo());
                            stack.push(current);
                            break;
                        }
                        stack.push(current);
                        stack.push(coopOrg);
                    }
                }
            }
        }
        return hasCycle ? stack : null;
    }

    /**
     * 判断两者是否同一架构方案且生效时间交叉
     *
     * @param isTime 需要检测时间
     * @param checkOrg 新增或变更的组织
     * @param coopOrg 上级组织
     * @return TRUE/FALSE
     */
    public static boolean isTimeOverlapStruct(boolean isTime, StructCycleOrgBean checkOrg, StructCycleOrgBean coopOrg) {
        // Different structure projects never overlap; within one project the interval rule is that
        // of isTimeOverlap. With isTime false, the project is not compared either.
        if (isTime) {
            return checkOrg.getStructproject().equals(coopOrg.getStructproject())
                    && ((checkOrg.getBsed().before(coopOrg.getBsled()) && checkOrg.getBsled().after(coopOrg.getBsed()))
                    || HRDateTimeUtils.dayEquals(checkOrg.getBsed(), coopOrg.getBsled())
                    || HRDateTimeUtils.dayEquals(checkOrg.getBsled(), coopOrg.getBsed()));
        }
        return true;
    }

    /**
     * Precondition: each DTO has a distinct entry id, since toMap below throws
     * IllegalStateException on a duplicate key.
     */
    public static void queryBillStructEntryOrgList(List<OrgBatchCheckDto> checkDtoList) {
        if (CollectionUtils.isEmpty(checkDtoList)) {
            return;
        }
        List<Long> entryIds = checkDtoList.stream().map(orgBatchCheckDto -> orgBatchCheckDto.getEntryId()).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(entryIds)) {
            return;
        }
        Map<Long, String> billNoMap = checkDtoList.stream().collect(Collectors.toMap(orgBatchCheckDto -> orgBatchCheckDto.getEntryId(), orgBatchCheckDto -> orgBatchCheckDto.getBillNo()));

        HRBaseServiceHelper entryHelper = new HRBaseServiceHelper("homs_batchorgentity");
        QFilter entryFilter = new QFilter("id", "in", entryIds);
        // Loads each entry's org and its structure-project sub-entries; DTOs whose entry is not
        // found are left without structure beans.
        DynamicObject[] dyArr = entryHelper.query("id,adminorg,struct_project_entry.struct_project,struct_project_entry.struct_parent_org",
                new QFilter[]{entryFilter});

        Map<Long, DynamicObject> entryMap = Arrays.asList(dyArr).stream().collect(Collectors.toMap(c -> c.getLong("id"), c -> c));

        for (OrgBatchCheckDto orgBatchCheckDto : checkDtoList) {
            Long entryId = orgBatchCheckDto.getEntryId();

            if (entryMap.containsKey(entryId)) {
                DynamicObject entryDy = entryMap.get(entryId);
                if (entryDy.containsProperty("struct_project_entry")) {
                    DynamicObjectCollection structCollection = entryDy.getDynamicObjectCollection("struct_project_entry");
                    if (!CollectionUtils.isEmpty(structCollection)) {
                        // Builds one bean per sub-entry from the entry's org id, the sub-entry's
                        // parent org id and project id, and the bill number of the DTO's entry,
                        // replacing any list the DTO held.
                        orgBatchCheckDto.setStructCycleOrgBeans(new ArrayList<>(structCollection.size()));
                        structCollection.forEach(dynamicObject -> orgBatchCheckDto.getStructCycleOrgBeans().add(new StructCycleOrgBean(
                                Long.valueOf(entryDy.getDynamicObject("adminorg").getLong("id")),
                                Long.valueOf(HRDyObjectPropUtil.getId(dynamicObject.getDynamicObject("struct_parent_org"))),
                                Long.valueOf(HRDyObjectPropUtil.getId(dynamicObject.getDynamicObject("struct_project"))),
                                billNoMap.get(entryId))));
                    }
                }
            }
        }

    }
}
