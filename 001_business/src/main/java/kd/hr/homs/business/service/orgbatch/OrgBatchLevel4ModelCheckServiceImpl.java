/*
 * Checks the rows of an org batch change bill against a four-level model of admin org type
 * standards, and returns a CalibratorBean message for each breach. check first calls
 * initCheckParam, which stores lookups from the cache model and from queries in instance fields.
 * It then passes every row of each checked entry to checkLevel4Model. That method sends group rows
 * to the parent check, department rows to the child check, and company rows to both. The parent
 * check compares the parent's type standard from stored history, from this bill's own rows and
 * from other in-flight bills. The child check compares children found in stored data and in other
 * in-flight bills. Every check call overwrites the shared fields.
 */
package kd.hr.homs.business.service.orgbatch;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.service.adminorg.bean.Pair;
import kd.hr.haos.common.constants.masterdata.AdminOrgType;
import kd.hr.haos.common.util.PlatformRootUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.enums.EntryEntityEnum;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.business.service.validcommon.IOrgBatchBillCheckService;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckCacheModel;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckConstants;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckDto;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;
import kd.hr.homs.common.model.CalibratorBean;

/**
 * 4级模型校验
 */
public class OrgBatchLevel4ModelCheckServiceImpl implements IOrgBatchBillCheckService {


    // 行政组织类型id->行政组织类型标准id
    private Map<Long, Long> parentOrgTypeStdIdMap;
    // 在途单据组织id->行政组织类型标准id及单号 map
    private Map<Long, Map<String, String>> billOrgIdTypeStdIdMap;
    // 本单行政组织内码id->下级行政组织类型标准id->生效区间 map
    private Map<Long, Map<Long, Pair<Date, Date>>> adminLowerOrgIdTypeStdMap;
    //本单行政组织id->他单下级行政组织类型标准id->单号 map
    private Map<Long, Map<Long, Set<String>>> billLowerOrgIdTypeStdMap;
    //行政组织中文名称map
    private Map<String, String> adminOrgTypeNameMap;

    /**
     * This bill's own org id -> admin org type standard id, taken from the cache model's
     * own-enabled rows. Parent checks use it when the parent org is itself a row of this bill.
     */
    private Map<Long, Long> orgIdOrgTypeIdMap;



    /**
     * Parent org bo id -> the parent's stored type and validity span at the effective date. The
     * type is an org type id that parentOrgTypeStdIdMap turns into a type standard id.
     */
    private Map<Long, OrgLevel4ModelCheckServiceImpl.OrgAboveLevel4ModelParam> parentAdminStdTypeByBoId;

    /**
     * Set from the cache model in check. It is the start of the reported span when a child type
     * has no stored span of its own, and it also replaces each stored span's start.
     */
    private Date effectDate;
    /**
     * 校验本单各页签中组织的上下级行政组织类型是否满足4级模型。
     * @param targetObject   本单 变更后
     * @param cacheModel     校验缓存数据
     * @return 校验结果
     */
    @Override
    public List<CalibratorBean> check(DynamicObject targetObject, OrgBatchCheckCacheModel cacheModel) {
        // Messages from every checked row accumulate here in entry order, then row order; an empty
        // list means no breach.
        List<CalibratorBean> result = new ArrayList<>();

        // 初始化相关参数
        this.initCheckParam(cacheModel, (targetObject.getLong("org.id") != 0L)? targetObject.getLong("org.id") : cacheModel.getOrgId());

        // 页签标识及中文名称
        Map<String, String> multiEntryNameMap = OrgBatchBillCheckHelper.assembleMultiEntryName();
        // 页签
        List<String> entryKeys = EntryEntityEnum.getEntryKeys();
        // 生效日期
        this.effectDate = cacheModel.getEffectDate();

        // Result order follows the order of EntryEntityEnum.getEntryKeys.
        for (String entryKey : entryKeys) {
            // 不包括 作废、合并、拆分页签
            if(HRStringUtils.equals(entryKey, EntryEntityEnum.disableEntry.getEntryKey())
            || HRStringUtils.equals(entryKey, EntryEntityEnum.mergeEntry.getEntryKey())
            || HRStringUtils.equals(entryKey, EntryEntityEnum.splitEntry.getEntryKey())){
                continue;
            }
            // Every row of a checked entry is passed on; the row's type standard decides what, if
            // anything, is checked.
            DynamicObjectCollection orgColl = targetObject.getDynamicObjectCollection(entryKey);
            String entryName = multiEntryNameMap.get(entryKey);
            for (DynamicObject dynamicObject : orgColl) {
                this.checkLevel4Model(entryKey, entryName, result, dynamicObject);
            }
        }
        return result;
    }

    /**
     * 4级模型校验
     * @param entryKey 页签标识
     * @param entryName 页签名称
     * @param result 校验结果
     * @param dynamicObject 页签行数据
     */
    private void checkLevel4Model(String entryKey, String entryName, List<CalibratorBean> result, DynamicObject dynamicObject) {
        // The type standard id is compared with the NUMBER_ORGTYPE_* constants. Rows of any other
        // type standard produce no message.
        DynamicObject orgtype = dynamicObject.getDynamicObject("adminorgtype");
        // 当前单据或组织 的组织类型标准
        Long orgtypeStdNumber = orgtype.getLong("adminorgtypestd.id");
        // 集团
        if (OrgBatchChgBillConstants.NUMBER_ORGTYPE_GROUP.equals(orgtypeStdNumber)){
            // 检查上级行政组织
            this.checkAboveLevel4Model(entryName, result, dynamicObject);

        }
        // 公司
        else if (OrgBatchChgBillConstants.NUMBER_ORGTYPE_COMPANY.equals(orgtypeStdNumber)){
            // 检查上级行政组织
            this.checkAboveLevel4Model(entryName, result, dynamicObject);

            // 检查下级行政组织
            this.checkLowerLevel4Model(entryKey, entryName, result, dynamicObject);
        }
        // 部门
        else if (OrgBatchChgBillConstants.NUMBER_ORGTYPE_DEPARTMENT.equals(orgtypeStdNumber)){
            // 检查下级行政组织
            this.checkLowerLevel4Model(entryKey, entryName, result, dynamicObject);
        }
    }

    /**
     * 检查上级
     * @param entryName 页签名称
     * @param result 校验结果
     * @param dynamicObject 页签行数据
     */
    private void checkAboveLevel4Model(String entryName, List<CalibratorBean> result, DynamicObject dynamicObject) {
        // The bo id is the key into parentAdminStdTypeByBoId via the parent's bo id; the root org
        // has no parent to check.
        Long orgBoId = dynamicObject.getLong("adminorg.boid");
        // 根组织不用校验上级
        if(PlatformRootUtils.getLongRootIdOfPlatform() == orgBoId){
            return;
        }
        DynamicObject orgtype = dynamicObject.getDynamicObject("adminorgtype");
        // 当前单据或组织 的组织类型标准
        Long orgtypeStdId = orgtype.getLong("adminorgtypestd.id");
        // The parent's row id is used for this bill's own rows and for other bills, and its bo id
        // is used for stored history, because those maps are keyed differently.
        DynamicObject parentOrg = dynamicObject.getDynamicObject("parentorg");
        Long parentOrgId = parentOrg.getLong("id");

        Long parentOrgBoId = parentOrg.getLong("boid");

        Object orgName = dynamicObject.get("name");

        // The first test uses stored history. It is skipped when the parent is in TEMP status or
        // when the parent bo id had no entry at the effective date. Otherwise the parent's type is
        // mapped to its standard and must be in LEVEL4_ABOVE_GROUP, and the message carries the
        // parent's validity span.
        if(AdminOrgType.GROUP.getId() == orgtypeStdId){
            OrgLevel4ModelCheckServiceImpl.OrgAboveLevel4ModelParam orgAboveLevel4ModelParam = parentAdminStdTypeByBoId.get(parentOrgBoId);

            // 上级为暂存状态的组织，存在上级为空的情况，此时不需要校验上级，把这个特殊情况排除
            if (!(EnumHisDataVersionStatus.TEMP.getStatus()).equals(parentOrg.getString("datastatus"))
                    && orgAboveLevel4ModelParam != null && !OrgBatchCheckConstants.LEVEL4_ABOVE_GROUP.contains(parentOrgTypeStdIdMap.get(orgAboveLevel4ModelParam.getType())) ) {
                result.add(new CalibratorBean("OrgBatchLevel4ModelCheckServiceImpl_1", "[%1$s]页签下[%2$s]：行政组织类型[%3$s]的上级行政组织类型只能为%4$s，在[%5$s]期间不满足规则,请修改",
                        new Object[]{entryName, orgName, orgtype.getString("name"), adminOrgTypeNameMap.get("level4_above_group"),
                                OrgBatchBillCheckHelper.getTimeSpan(orgAboveLevel4ModelParam.getStartTime(), orgAboveLevel4ModelParam.getEndTime())}));
            }


            // The second test uses this bill's own rows. If the parent org also changes in this
            // bill, its new type standard must be allowed. This can add a second message for the
            // same row alongside the history one.
            if(orgIdOrgTypeIdMap.get(parentOrgId) != null && !OrgBatchCheckConstants.LEVEL4_ABOVE_GROUP.contains(orgIdOrgTypeIdMap.get(parentOrgId))){
                result.add(new CalibratorBean("OrgBatchLevel4ModelCheckServiceImpl_1", "[%1$s]页签下[%2$s]：行政组织类型[%3$s]的上级行政组织类型只能为%4$s，请修改",
                        new Object[]{entryName, orgName, orgtype.getString("name"), adminOrgTypeNameMap.get("level4_above_group")}));
            }
        }
        // This is a separate if, not an else. The same two tests are repeated against
        // LEVEL4_ABOVE_COMPANY for company rows.
        if(AdminOrgType.COMPANY.getId() == orgtypeStdId){
            OrgLevel4ModelCheckServiceImpl.OrgAboveLevel4ModelParam orgAboveLevel4ModelParam = parentAdminStdTypeByBoId.get(parentOrgBoId);
            if (!(EnumHisDataVersionStatus.TEMP.getStatus()).equals(parentOrg.getString("datastatus")) && orgAboveLevel4ModelParam != null
                    && !OrgBatchCheckConstants.LEVEL4_ABOVE_COMPANY.contains(parentOrgTypeStdIdMap.get(orgAboveLevel4ModelParam.getType()))) {
                result.add(new CalibratorBean("OrgBatchLevel4ModelCheckServiceImpl_1", "[%1$s]页签下[%2$s]：行政组织类型[%3$s]的上级行政组织类型只能为%4$s，在[%5$s]期间不满足规则,请修改",
                        new Object[]{entryName, orgName, orgtype.getString("name"), adminOrgTypeNameMap.get("level4_above_company"),
                                OrgBatchBillCheckHelper.getTimeSpan(orgAboveLevel4ModelParam.getStartTime(), orgAboveLevel4ModelParam.getEndTime())}));
            }


            if(orgIdOrgTypeIdMap.get(parentOrgId) != null && !OrgBatchCheckConstants.LEVEL4_ABOVE_COMPANY.contains(orgIdOrgTypeIdMap.get(parentOrgId))){
                result.add(new CalibratorBean("OrgBatchLevel4ModelCheckServiceImpl_1", "[%1$s]页签下[%2$s]：行政组织类型[%3$s]的上级行政组织类型只能为%4$s，请修改",
                        new Object[]{entryName, orgName, orgtype.getString("name"), adminOrgTypeNameMap.get("level4_above_company")}));
            }
        }
        // 检查在途单据中的上级
        Long parentorgId = dynamicObject.getLong("parentorg.id");
        // Only other bills' orgs are keys, because assembleOrgIdTypeStdIdMap skips the current
        // bill. The stored typeStdId string is parsed back to Long, and it is "0" when the
        // parent's type had no standard.
        if(billOrgIdTypeStdIdMap.containsKey(parentorgId)) {
            if (AdminOrgType.GROUP.getId() == orgtypeStdId && !OrgBatchCheckConstants.LEVEL4_ABOVE_GROUP.contains(Long.valueOf(billOrgIdTypeStdIdMap.get(parentorgId).get("typeStdId")))) {
                result.add(new CalibratorBean("OrgBatchLevel4ModelCheckServiceImpl_2", "[%1$s]页签下[%2$s]：行政组织类型[%3$s]的上级行政组织类型只能为%4$s，目前有在途单[%5$s]数据不满足，请修改",
                        new Object[]{entryName, orgName, orgtype.getString("name"), adminOrgTypeNameMap.get("level4_above_group"), billOrgIdTypeStdIdMap.get(parentorgId).get("billNo")}));
            }
            if (AdminOrgType.COMPANY.getId() == orgtypeStdId && !OrgBatchCheckConstants.LEVEL4_ABOVE_COMPANY.contains(Long.valueOf(billOrgIdTypeStdIdMap.get(parentorgId).get("typeStdId")))) {
                result.add(new CalibratorBean("OrgBatchLevel4ModelCheckServiceImpl_2", "[%1$s]页签下[%2$s]：行政组织类型[%3$s]的上级行政组织类型只能为%4$s，目前有在途单[%5$s]数据不满足，请修改",
                        new Object[]{entryName, orgName, orgtype.getString("name"), adminOrgTypeNameMap.get("level4_above_company"), billOrgIdTypeStdIdMap.get(parentorgId).get("billNo")}));
            }
        }
    }

    /**
     * 检查下级
     * @param entryKey 页签标识
     * @param entryName 页签名称
     * @param result 校验结果
     * @param dynamicObject 页签行数据
     */
    private void checkLowerLevel4Model(String entryKey, String entryName, List<CalibratorBean> result, DynamicObject dynamicObject) {
        // 新增页签不考虑
        if (HRStringUtils.equals(entryKey, EntryEntityEnum.addEntry.getEntryKey())) { return; }
        DynamicObject orgtype = dynamicObject.getDynamicObject("adminorgtype");
        // 当前单据或组织 的组织类型标准
        Long orgtypeStdId = orgtype.getLong("adminorgtypestd.id");
        Object orgName = dynamicObject.get("name");



        // Stored children are keyed by the row's adminorg bo id, because
        // queryAdminLowerOrgIdTypestdMap groups by parentorg filtered on ownBoIdSet.
        Map<Long, Pair<Date, Date>>sets = adminLowerOrgIdTypeStdMap.get(dynamicObject.getLong("adminorg.boid"));
        if(!CollectionUtils.isEmpty(sets)) {
            // containsAll gives one message whenever any child standard lies outside the allowed
            // set. For example, children with standards {A, B} and an allowed set [A] give one
            // message.
            if (AdminOrgType.COMPANY.getId() == orgtypeStdId && sets!=null && !OrgBatchCheckConstants.LEVEL4_LOWER_COMPANY.containsAll(sets.keySet())) {
                String timeSpan = null;
                // The span stored under key 1010L is reported when present; otherwise the span
                // runs from effectDate to OrgBatchBillCheckHelper.lastDate.
                if(sets.get(1010L) != null){
                    timeSpan = OrgBatchBillCheckHelper.getTimeSpan(sets.get(1010L).getKey(), sets.get(1010L).getValue());
                }else{
                    timeSpan = OrgBatchBillCheckHelper.getTimeSpan(effectDate, OrgBatchBillCheckHelper.lastDate);
                }
                result.add(new CalibratorBean("OrgBatchLevel4ModelCheckServiceImpl_3", "[%1$s]页签下[%2$s]：行政组织类型[%3$s]的下级行政组织类型只能为%4$s，在[%5$s]期间不满足规则,请修改",
                        new Object[]{entryName, orgName, orgtype.getString("name"), adminOrgTypeNameMap.get("level4_lower_company"), timeSpan }));
            }
            // This is the same test for department rows against LEVEL4_LOWER_DEPT, with key 1020L
            // supplying the span.
            if (AdminOrgType.DEPARTMENT.getId() == orgtypeStdId && sets!=null && !OrgBatchCheckConstants.LEVEL4_LOWER_DEPT.containsAll(sets.keySet())) {
                String timeSpan = null;
                if(sets.get(1020L) != null){
                    timeSpan = OrgBatchBillCheckHelper.getTimeSpan(sets.get(1020L).getKey(), sets.get(1020L).getValue());
                }else{
                    timeSpan = OrgBatchBillCheckHelper.getTimeSpan(effectDate, OrgBatchBillCheckHelper.lastDate);
                }
                result.add(new CalibratorBean("OrgBatchLevel4ModelCheckServiceImpl_3", "[%1$s]页签下[%2$s]：行政组织类型[%3$s]的下级行政组织类型只能为%4$s，在[%5$s]期间不满足规则,请修改",
                        new Object[]{entryName, orgName, orgtype.getString("name"), adminOrgTypeNameMap.get("level4_lower_dept"), timeSpan}));
            }
        }

        // 在途
        Map<Long, Set<String>> billLowerTypeStdSet = billLowerOrgIdTypeStdMap.get(dynamicObject.getLong("adminorg.id"));

        if(!CollectionUtils.isEmpty(billLowerTypeStdSet)) {
            // The message lists only the bill numbers whose child standards are disallowed, not
            // every bill that adds children.
            if (AdminOrgType.COMPANY.getId() == orgtypeStdId && !OrgBatchCheckConstants.LEVEL4_LOWER_COMPANY.containsAll(billLowerTypeStdSet.keySet())) {
                result.add(new CalibratorBean("OrgBatchLevel4ModelCheckServiceImpl_4", "[%1$s]页签下[%2$s]：行政组织类型[%3$s]的下级行政组织类型只能为%4$s，目前有在途单[%5$s]数据不满足，请修改",
                        new Object[]{entryName, orgName, orgtype.getString("name"), adminOrgTypeNameMap.get("level4_lower_company"),  billNosOfDisallowedTypes(billLowerTypeStdSet, OrgBatchCheckConstants.LEVEL4_LOWER_COMPANY)}));
            }
            if (AdminOrgType.DEPARTMENT.getId() == orgtypeStdId && !OrgBatchCheckConstants.LEVEL4_LOWER_DEPT.containsAll(billLowerTypeStdSet.keySet())) {
                result.add(new CalibratorBean("OrgBatchLevel4ModelCheckServiceImpl_4", "[%1$s]页签下[%2$s]：行政组织类型[%3$s]的下级行政组织类型只能为%4$s，目前有在途单[%5$s]数据不满足，请修改",
                        new Object[]{entryName, orgName, orgtype.getString("name"), adminOrgTypeNameMap.get("level4_lower_dept"), billNosOfDisallowedTypes(billLowerTypeStdSet, OrgBatchCheckConstants.LEVEL4_LOWER_DEPT)}));
            }
        }
    }

    /**
     * The other bills' numbers of the children whose type standard is not among the allowed ones.
     */
    private static String billNosOfDisallowedTypes(Map<Long, Set<String>> billLowerTypeStdSet, List<Long> allowedTypeStds) {
        // Keeps the entries whose type standard is not allowed, flattens their bill-number sets,
        // removes repeats and joins them with commas. For example, {X: {"B1"}, Y: {"B2", "B1"}}
        // with allowed [X] gives "B2" followed by "B1", in Y's set order; with allowed [X, Y] it
        // gives "".
        return billLowerTypeStdSet.entrySet().stream().filter(e -> !allowedTypeStds.contains(e.getKey()))
                .flatMap(e -> e.getValue().stream()).distinct().collect(Collectors.joining(","));
    }

    /**
     * Fills every shared field before rows are checked; check calls it first. The own-row loop
     * feeds both the child lookups and the own-bill parent map.
     */
    private void initCheckParam(OrgBatchCheckCacheModel cacheModel, long buOrgId){
        // 本单组织且在有效范围之内
        List<OrgBatchCheckDto> ownEnableOrgList = cacheModel.getOwnEnableOrgList();

        //不包含无效id
        Set<Long> ownBoIdSet = Sets.newHashSetWithExpectedSize(10);
        Set<Long> ownOrgIdSet = Sets.newHashSetWithExpectedSize(10);
        // Built locally and assigned to the field only at the end of the method.
        Map<Long, Long> orgIdOrgTypeIdMap = Maps.newHashMapWithExpectedSize(ownEnableOrgList.size());

        // 上级组织
        Set<Long> oweParentOrgBoIdSet = Sets.newHashSetWithExpectedSize(10);

        for (OrgBatchCheckDto dto : ownEnableOrgList) {
            Long orgBoId = dto.getOrgBoId();
            // Only rows for which isValidateOrgId returns false contribute their bo id, org id,
            // parent bo id and type standard.
            if(!OrgBatchBillCheckHelper.isValidateOrgId(orgBoId)){
                Long orgId = dto.getOrgId();
                ownBoIdSet.add(orgBoId);
                ownOrgIdSet.add(orgId);
                oweParentOrgBoIdSet.add(dto.getParentOrgBoId());
                orgIdOrgTypeIdMap.put(orgId, dto.getOrgTypeStdId());
            }
        }

        // 本单 上级行政组织  map
        parentAdminStdTypeByBoId = OrgBatchBillCheckHelper.getParentAdminStdTypeByBoId(oweParentOrgBoIdSet, cacheModel.getEffectDate());
        // 查询 行政组织类型对应的类型标准 id
        parentOrgTypeStdIdMap = OrgBatchBillCheckHelper.queryOrgTypeTypeStdIdMap();

        // 在途单据组织的行政组织类型标准
        billOrgIdTypeStdIdMap = this.assembleOrgIdTypeStdIdMap(cacheModel);

        // 本单组织类型的下级行政组织类型标准
        adminLowerOrgIdTypeStdMap = this.queryAdminLowerOrgIdTypestdMap(ownBoIdSet, cacheModel.getEffectDate());

        // 他单组织类型的下级行政组织类型标准
        billLowerOrgIdTypeStdMap = this.queryBillLowerOrgIdTypestdMap(cacheModel.getCurrentBillId(), ownOrgIdSet);

        // 行政组织类型中文名称
        adminOrgTypeNameMap = OrgBatchBillCheckHelper.queryAdminOrgTypeNameMap(buOrgId);

        this.orgIdOrgTypeIdMap = orgIdOrgTypeIdMap;
    }

    /**
     * 组装他单组织id->行政组织类型标准id及单号
     * @param cacheModel 校验缓存数据
     * @return 组织id->（typeStdId, billNo）
     */
    private Map<Long, Map<String, String>> assembleOrgIdTypeStdIdMap(OrgBatchCheckCacheModel cacheModel) {
        // 他单组织id->行政组织类型id map
        Map<Long, Long> orgIdOrgtypeIdMap = new HashMap<>(16);
        // The current bill's rows are skipped, so this map describes only other in-flight bills.
        // When several other-bill rows share an org id, put keeps the last row's type id.
        for (OrgBatchCheckDto dto : cacheModel.getBillOrgList()) {
            if(cacheModel.getCurrentBillId().equals(dto.getBillId())) continue;
            orgIdOrgtypeIdMap.put(dto.getOrgId(), dto.getOrgTypeId());
        }
        // Resolves each collected org type id to its type standard id in one helper call.
        Map<Long, Long> orgTypeTypeStdIdMap = OrgBatchBillCheckHelper.queryOrgTypeTypeStdIdMap(orgIdOrgtypeIdMap);
        //他单组织id->行政组织类型标准id map
        Map<Long, Map<String, String>> orgIdTypeStdIdMap = new HashMap<>(16);
        for (Map.Entry<Long, Long> longLongEntry : orgIdOrgtypeIdMap.entrySet()) {
            Long typeStdId =  orgTypeTypeStdIdMap.get(longLongEntry.getValue());
            // A type without a standard is stored as 0.
            typeStdId = typeStdId != null ? typeStdId : 0L;
            Map<String, String> map = new HashMap<>(16);
            map.put("typeStdId", typeStdId.toString());
            // Every key here came from another bill's row in getBillOrgList, so a match always exists. When
            // several other-bill rows share an org id, the first of them in list order supplies the bill number.
            map.put("billNo", cacheModel.getBillOrgList().stream().filter(dto -> !cacheModel.getCurrentBillId().equals(dto.getBillId()) && dto.getOrgId().equals(longLongEntry.getKey())).findFirst().get().getBillNo());
            orgIdTypeStdIdMap.put(longLongEntry.getKey(), map);
        }
        return orgIdTypeStdIdMap;
    }

    /**
     * 查询已存数据下级行政组织类型集合
     *
     * @return 行政组织id->下级行政组织类型标准id->生效区间，异常时为 null
     */
    private Map<Long, Map<Long, Pair<Date, Date>>> queryAdminLowerOrgIdTypestdMap(Set<Long> ownBoIdSet, Date effectDate) {

        // Selects stored admin org detail records that are in an effective data status, enabled,
        // with initstatus 2 and the given iscurrentversion value.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        QFilter qFilter = new QFilter("datastatus", "in", OrgBatchCheckConstants.DATASTATUS_EFFECT_SET);
        qFilter.and(new QFilter("enable", "=", "1"));
        qFilter.and(new QFilter("initstatus", "=", "2"));
        qFilter.and(new QFilter("iscurrentversion", "=", '0'));
        // With an empty bo-id set no parent filter is added, so the query covers children of every
        // parent.
        if(!CollectionUtils.isEmpty(ownBoIdSet)){
            qFilter.and(new QFilter("parentorg.id", "in", ownBoIdSet));
        }

        DynamicObject[] dynamicObjects = serviceHelper.queryOriginalArray("id,parentorg,adminorgtype.adminorgtypestd,bsed,bsled", new QFilter[]{qFilter});
        // Groups child records by their parent org; each parent key occurs once, so the
        // getOrDefault below always starts a new map.
        Map<Long, List<DynamicObject>> parentIdToChildren = Arrays.stream(dynamicObjects).collect(Collectors.groupingBy(dy -> dy.getLong("parentorg")));

        // 行政组织id：行政组织类型标准id：（生效日期，失效日期）
        Map<Long, Map<Long, Pair<Date, Date>>> result = new HashMap<>();
        try {
            for (Map.Entry<Long, List<DynamicObject>> entry : parentIdToChildren.entrySet()) {
                // 行政组织类型标准id组
                Map<Long, Pair<Date, Date>> typeStdIdToSpan = result.getOrDefault(entry.getKey(), new HashMap<>());
                List<DynamicObject> dyns = entry.getValue();

               for(DynamicObject dyn : dyns){
                   // 判断时间是否有交集
                   boolean existsHisInterval = OrgBatchBillCheckHelper.isExistsHisInterval(effectDate, dyn);

                   if(existsHisInterval){
                       long adminorgtype = dyn.getLong("adminorgtype.adminorgtypestd");
                       // The default span starts far in the future and ends at the epoch, so the
                       // first matching child replaces both ends.
                       Pair<Date, Date> typeTimeSpan = typeStdIdToSpan.getOrDefault(adminorgtype, new Pair<>(
                               HRDateTimeUtils.parseDate("2999-12-31", "yyyy-MM-dd"), new Date(0L)));

                       // 开始时间取最小值
                       Date bsed = dyn.getDate("bsed");
                       if(bsed.before(typeTimeSpan.getKey())){
                           typeTimeSpan.setKey(bsed);
                       }

                       // 结束时间取最大值
                       Date bsled = dyn.getDate("bsled");
                       if(bsled.after(typeTimeSpan.getValue())){
                           typeTimeSpan.setValue(bsled);
                       }

                       // The span's start is then set to effectDate. The stored span therefore
                       // runs from the effective date to the latest bsled among that type's
                       // children.
                       typeTimeSpan.setKey(effectDate);
                       typeStdIdToSpan.put(adminorgtype, typeTimeSpan);
                   }
               }
               // Parents whose children all fall outside the interval still get an empty map,
               // which checkLowerLevel4Model treats as nothing to check.
               result.put(entry.getKey(), typeStdIdToSpan);
            }
            return result;
        }catch (Exception ex){

        }
        return null;
    }

    /**
     * 在途数据上级组织对应的下级行政组织类型集合（不含本单）
     *
     * @return 行政组织id->下级行政组织类型标准id->单号集合
     */
    private Map<Long, Map<Long, Set<String>>> queryBillLowerOrgIdTypestdMap(Long billId, Set<Long> ownOrgIdSet) {

        HRBaseServiceHelper billHelper = new HRBaseServiceHelper("homs_orgbatchchgbill");
        // Other bills count as in flight when their billstatus is B or D; their ids and numbers
        // are loaded together.
        QFilter auditFilter = new QFilter("billstatus", "in", Arrays.asList( "B","D"));
        DynamicObjectCollection billColl = billHelper.queryOriginalCollection("id,billno", new QFilter[]{auditFilter});

        List<Long> billIdList = billColl.stream().map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toList());

        // Maps a bill id to its number so that entry rows, which hold only billid, can be reported
        // by number.
        Map<Long, String> billIdToBillNo = billColl.stream().collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getString("billno")));

        HRBaseServiceHelper entryHelper = new HRBaseServiceHelper("homs_batchorgentity");

        // Entry rows are limited to those bills, excluding the current bill id, whose parent org
        // is one of this bill's own orgs.
        QFilter entryFilter = new QFilter("billid", "in", billIdList);
        entryFilter.and(new QFilter("billid", "<>", billId));
        entryFilter.and(new QFilter("parentorg.id", "in", ownOrgIdSet));

        DynamicObject[] dynamicObjects = entryHelper.loadDynamicObjectArray(new QFilter[]{entryFilter});

        // 行政组织id：行政组织类型标准id：billNo单号
        Map<Long, Map<Long, Set<String>>> result = Maps.newHashMapWithExpectedSize(dynamicObjects.length);
        // Each own org id gets an entry, empty when no other-bill row names it as parent. Rows are
        // matched by scanning the whole array once per org.
        for(Long org : ownOrgIdSet){
            Map<Long, Set<String>> typeStdToBillNo = result.getOrDefault(org, new HashMap<>());

            for(DynamicObject dy : dynamicObjects){
                if (org.equals(dy.getLong("parentorg.id"))){
                    long typeStd = dy.getLong("adminorgtype.adminorgtypestd.id");
                    Set<String> set = typeStdToBillNo.getOrDefault(typeStd, new HashSet<>());
                    // A child type standard collects the numbers of every bill that adds such a
                    // child, and the set drops repeats of the same bill.
                    set.add(billIdToBillNo.get(dy.getLong("billid")));
                    typeStdToBillNo.put(typeStd, set);
                }
            }
            result.put(org, typeStdToBillNo);
        }

        return result;
    }
}
