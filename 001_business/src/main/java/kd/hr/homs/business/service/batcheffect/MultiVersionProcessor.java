/*
 * Builds the version history of administrative orgs that a batch-effect bill produces, as master,
 * structure and sort-code versions. After setBillData, init loads the orgs' detail rows and their
 * history versions. It keeps temporary current versions and all non-current ones, and records each
 * org's struct number. execute then runs three steps in order: it creates versions for added orgs,
 * splits an earlier version off added orgs whose parent starts later, and replaces versions from
 * the effect date on for changed, moved and disabled orgs. The three history lists are edited in
 * place, and each bill-side object built goes into the virtual version list with the same id as
 * its history row.
 */
package kd.hr.homs.business.service.batcheffect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.ORM;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.hr.haos.business.domain.repository.structproject.StructProjectRepository;
import kd.hr.haos.business.service.adminorg.AdminOrgHisDynKey;
import kd.hr.haos.business.service.adminorg.bean.Pair;
import kd.hr.haos.common.util.LocalDateRange;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisEffDateCommonService;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.batcheffect.bo.AdminOrgData;
import kd.hr.homs.business.service.batcheffect.bo.BillData;
import kd.hr.homs.business.service.batcheffect.constant.EffectBillConstant;
import kd.hr.homs.business.service.batcheffect.util.IdCreator;

/**
 * Used once per bill and stateful: init replaces the lists and execute mutates them.
 * getAdminOrgData depends on the detail map filled in init, so calling execute before init fails
 * on null fields.
 */
public class MultiVersionProcessor {
    /**
     * Bill being applied; must be set through setBillData before init, since every step reads its
     * entries, bo sets, bill type and effect date.
     */
    private BillData billData;
    //一个组织可能因为发生信息变更等原因导致多个版本，导致的影响也会有多个版本，所以list的size大于1主要是因为发生了某些影响从而出现多个版本
    private List<DynamicObject> hisMasterDyList;
    /**
     * Structure versions of the orgs touched by the bill, linked to their org by adminorg.id;
     * edited in place by removeVersion, overlapHisData and splitAddVersion.
     */
    private List<DynamicObject> hisStructDyList;
    /**
     * Sort-code versions, linked by adminorg.id and handled the same way as the structure
     * versions.
     */
    private List<DynamicObject> hisSortCodeDyList;
    /**
     * boid to struct number, taken from the master history after the filter in init;
     * setStructNumber reads it, so bill-side masters get the number stored in history rather than
     * one from the bill.
     */
    private Map<Long, String> orgBoVsStructNumber;
    /**
     * Bill-side objects for each new version; each gets the same id as the history row created or
     * reused for it, which is how the two outputs are paired.
     */
    private List<DynamicObject> virtualVersionDyList = new ArrayList<>();
    /**
     * Detail rows of all bill orgs keyed by id; if the load returns duplicates the first is kept.
     * getAdminOrgData copies these before the entry values.
     */
    private Map<Long, DynamicObject> billBoId2DynMapFromDBMap;
    /**
     * Lazily loaded structure project, shared by every structure object built here.
     */
    private DynamicObject adminStructProjectDy;

    /**
     * Must run after setBillData and before execute. initStructNumberMap runs last so the map only
     * sees versions that survived the filter.
     */
    public void init() {
        DynamicObject[] dynamicObjects = QueryHelper.loadById("haos_adminorgdetail", billData.getAllBoSet());
        // Keyed by the loaded row's id, which getAdminOrgData later looks up with the entry's
        // adminorg.boid.
        billBoId2DynMapFromDBMap = Arrays.stream(dynamicObjects)
                .collect(Collectors.toMap(dyn -> dyn.getLong("id"), dyn -> dyn, (v1, v2) -> v1));
        // 历史数据
        queryHisData();
        // 过滤版本：保留当前临时版本及非当前版本
        filterVersion(dy -> (dy.getBoolean("iscurrentversion") && EnumHisDataVersionStatus.TEMP.getStatus().equals(dy.get("datastatus")))
                || !dy.getBoolean("iscurrentversion"));
        initStructNumberMap();
    }

    /**
     * Order matters: createAddVersion gives fresh ids to the first history rows of added orgs,
     * splitAddVersion then reads those lists to clip them and add split-off versions, and
     * overlapHisData finally trims and appends versions for changed orgs.
     */
    public void execute() {
        // 创建场景
        createAddVersion();
        // 新增场景拆分版本
        splitAddVersion();
        // 变更场景覆盖历史版本
        overlapHisData();
    }

    /**
     * 初始化结构关系栈路径
     */
    private void initStructNumberMap() {
        // Keys are boid; when one org has several master versions, MethodHelper.overlapMerger
        // decides which struct number is kept.
        orgBoVsStructNumber = hisMasterDyList.stream()
                .collect(Collectors.toMap(
                        dy -> dy.getLong("boid"),
                        dy -> dy.getString("structnumber"), MethodHelper.overlapMerger()));
    }

    /**
     * 创建新增的行政组织
     */
    private void createAddVersion() {
        // Groups each history list by org (boid for master, adminorg.id for structure and sort
        // code). Only the first row of each group is used below, so the query order decides which
        // version is reused. Every added org must already have rows in all three lists, or get
        // returns null and the loop fails.
        Map<Long, List<DynamicObject>> boVsMasterDys = hisMasterDyList.stream()
                .collect(Collectors.toMap(dy -> dy.getLong("boid"), MethodHelper.listMapper(), MethodHelper.listAddAllMerger()));
        Map<Long, List<DynamicObject>> boVsStructDys = hisStructDyList.stream()
                .collect(Collectors.toMap(dy -> dy.getLong("adminorg.id"), MethodHelper.listMapper(), MethodHelper.listAddAllMerger()));
        Map<Long, List<DynamicObject>> boVsSortCodeDys = hisSortCodeDyList.stream()
                .collect(Collectors.toMap(dy -> dy.getLong("adminorg.id"), MethodHelper.listMapper(), MethodHelper.listAddAllMerger()));
        // This IdCreator supplies the ids shared by a history row and its bill-side object;
        // overlapHisData uses its own instance.
        IdCreator idCreator = new IdCreator();
        billData.getAddEntry()
                .forEach(entryOrg -> {
                    AdminOrgData newAdminOrgData = createNewAdminOrgData(entryOrg);
                    setStructNumber(newAdminOrgData);
                    // 行政组织基本信息
                    long masterVid = idCreator.getId();
                    // The history row and the new bill-side master get the same fresh id so they
                    // can be paired; the history row is edited in place, not copied.
                    DynamicObject effectingHisMaster = boVsMasterDys.get(entryOrg.getLong("adminorg.boid")).get(0);
                    effectingHisMaster.set("id", masterVid);
                    newAdminOrgData.orgDy.set("id", masterVid);
                    virtualVersionDyList.add(newAdminOrgData.orgDy);
                    // 结构
                    long structVid = idCreator.getId();
                    // Structure, and sort code below, repeat the same pairing; the bill-side
                    // object also takes the history row's boid.
                    DynamicObject hisStructDy = boVsStructDys.get(entryOrg.getLong("adminorg.boid")).get(0);
                    hisStructDy.set("id", structVid);
                    newAdminOrgData.structDy.set("boid", hisStructDy.getLong("boid"));
                    newAdminOrgData.structDy.set("id", structVid);
                    virtualVersionDyList.add(newAdminOrgData.structDy);
                    // 排序码
                    long sortCodeVid = idCreator.getId();
                    DynamicObject hisSortCodeDy = boVsSortCodeDys.get(entryOrg.getLong("adminorg.boid")).get(0);
                    hisSortCodeDy.set("id", sortCodeVid);
                    newAdminOrgData.sortCodeDy.set("boid", hisSortCodeDy.getLong("boid"));
                    newAdminOrgData.sortCodeDy.set("id", sortCodeVid);
                    virtualVersionDyList.add(newAdminOrgData.sortCodeDy);
                });
    }

    /**
     * Loads history at the query date first. When some added org was established before the bill
     * effect date, it widens the result with its parents' versions from the earliest such date.
     * The three result lists then replace the fields.
     */
    private void queryHisData() {
        // 1、新增或变更父组织场景，查询子组织历史版本
        List<Pair<Long, Date>> parentBoOfAddVsEstDt = getParentBoOfAddVsEstDtBeforeBillEffDt();
        OrgDataQueryResult orgDataQueryResult = getOrgDataQueryResultByBillEffDt();
        if (!CollectionUtils.isEmpty(parentBoOfAddVsEstDt)) {
            // 2、新增场景，查询父组织历史版本
            // 所有新增父组织历史版本
            addEarliestVersion4ParentOfAdd(orgDataQueryResult);
        }
        hisMasterDyList = orgDataQueryResult.masterDys;
        hisStructDyList = orgDataQueryResult.structDys;
        hisSortCodeDyList = orgDataQueryResult.sortCodeDys;
    }

    /**
     * 查询成立日期早于单据生效日期的新增组织的上级组织，自最早成立日期起的历史版本，
     * 按版本id去重后并入查询结果
     */
    private void addEarliestVersion4ParentOfAdd(OrgDataQueryResult orgDataQueryResult) {
        // Only called when this list is non-empty, so min.get() has a value. Example: added orgs
        // under parents P and Q established on day 7 and day 3 give day 3 as the start for both
        // parents.
        List<Pair<Long, Date>> parentBoOfAddVsEstDt = getParentBoOfAddVsEstDtBeforeBillEffDt();
        Optional<Date> min =
                parentBoOfAddVsEstDt.stream().map(Pair::getValue).min(Date::compareTo);
        List<Long> boList =
                parentBoOfAddVsEstDt.stream().map(Pair::getKey).collect(Collectors.toList());
        Date earliestBsed = min.get();
        DynamicObject[] masterDys = QueryHelper.queryHisMasterDataByOrgBoId(boList, earliestBsed);
        DynamicObject[] structDys = QueryHelper.queryHisStructByOrgBoId(boList, earliestBsed);
        DynamicObject[] sortCodeDys = QueryHelper.queryHisSortCodeByOrgBoId(boList, earliestBsed);
        // One id set spans all three lists, and peek records each accepted id, so a version
        // already loaded, or repeated within the new query, is added only once.
        Set<Long> vidSet = Stream.of(orgDataQueryResult.masterDys, orgDataQueryResult.structDys,
                        orgDataQueryResult.sortCodeDys).flatMap(Collection::stream).map(dy -> dy.getLong("id"))
                .collect(Collectors.toSet());
        Predicate<DynamicObject> isNotExistFilter = dy -> !vidSet.contains(dy.getLong("id"));
        Consumer<DynamicObject> setAccumulator = dy -> vidSet.add(dy.getLong("id"));
        Arrays.stream(masterDys)
                .filter(isNotExistFilter)
                .peek(setAccumulator)
                .forEach(orgDataQueryResult.masterDys::add);
        Arrays.stream(structDys)
                .filter(isNotExistFilter)
                .peek(setAccumulator)
                .forEach(orgDataQueryResult.structDys::add);
        Arrays.stream(sortCodeDys)
                .filter(isNotExistFilter)
                .peek(setAccumulator)
                .forEach(orgDataQueryResult.sortCodeDys::add);
    }

    /**
     * Gathers every org, new parent and old parent bo on the bill, and reads their structure
     * versions at the query date. It then queries structure versions by their long numbers, and
     * finally queries master and sort-code versions for every org found.
     */
    private OrgDataQueryResult getOrgDataQueryResultByBillEffDt() {
        ThisBillEntryOrgBo thisBillEntryOrgBo = new ThisBillEntryOrgBo();
        // 所有分录涉及的组织(新分录当前组织，新分录上级组织，旧组织上级)
        billData.getAllEntry()
                .forEach(dy -> {
                    thisBillEntryOrgBo.parentBoIdSet.add(dy.getLong("parentorg.boid"));
                    thisBillEntryOrgBo.oldParentBoIdSet.add(dy.getLong("oriparentorg.boid"));
                    thisBillEntryOrgBo.boIdSet.add(dy.getLong("adminorg.boid"));
                });
        Date effDt = getEffDt4Query();
        DynamicObject[] cascadeStructDys = QueryHelper.queryHisStruct4InitCascade(
                new ArrayList<>(thisBillEntryOrgBo.getAllBoIdSet()), effDt);
        Set<Long> curBillOrgBoIdSet = new HashSet<>(thisBillEntryOrgBo.boIdSet);
        Set<Long> needQuerySubOrgBoSet = Stream.of(billData.getParentBoSet(),
                        billData.getOrgTypeChangedBoSet(),
                        billData.getIndexChangedBoSet())
                .flatMap(Collection::stream).collect(Collectors.toSet());
        // Long numbers of orgs whose parent, org type or index changes go into the like set passed
        // to the query; all others go into the equals set. A missing partition becomes an empty
        // set.
        Map<Boolean, Set<String>> isEntryOrgVsStructLongNumberList =
                Arrays.stream(cascadeStructDys)
                        .collect(Collectors
                                .groupingBy(
                                        structDy -> needQuerySubOrgBoSet
                                                .contains(structDy.getLong("adminorg.id")),
                                        Collectors.mapping(
                                                dy -> dy.getString("structlongnumber"),
                                                Collectors.toSet())));
        Set<String> equalsStructLongNumberList =
                isEntryOrgVsStructLongNumberList.getOrDefault(false, Collections.emptySet());
        Set<String> likeStructLongNumberList =
                isEntryOrgVsStructLongNumberList.getOrDefault(true, Collections.emptySet());
        DynamicObject[] structDys = QueryHelper.queryHisStructByStructLongNumber(
                equalsStructLongNumberList, likeStructLongNumberList, effDt);
        // Temporary structure versions are dropped unless the org is on this bill; orgs on the
        // bill keep their temporary versions.
        List<DynamicObject> structDyList = Arrays.stream(structDys)
                .filter(structDy -> !EnumHisDataVersionStatus.TEMP.getStatus()
                                .equals(structDy.getString("datastatus"))
                        || curBillOrgBoIdSet.contains(structDy.getLong("adminorg.id")))
                .collect(Collectors.toList());
        // Ids may repeat when an org has several structure versions; the master and sort-code
        // queries receive the list as it is.
        List<Long> orgBoIdList = structDyList.stream()
                .map(structDy -> structDy.getLong("adminorg.id"))
                .collect(Collectors.toList());
        DynamicObject[] masterDataDys =
                QueryHelper.queryHisMasterDataByOrgBoId(orgBoIdList, effDt);
        DynamicObject[] sortCodeDys = QueryHelper.queryHisSortCodeByOrgBoId(orgBoIdList, effDt);
        OrgDataQueryResult orgDataQueryResult = new OrgDataQueryResult();
        orgDataQueryResult.masterDys = Arrays.stream(masterDataDys).collect(Collectors.toList());
        orgDataQueryResult.structDys = structDyList;
        orgDataQueryResult.sortCodeDys = Arrays.stream(sortCodeDys).collect(Collectors.toList());
        return orgDataQueryResult;
    }

    /**
     * Types 1, 2 and 3 query at the bill effect date. Type 4 uses the earliest bsed across add,
     * info and parent entries; for example, entries on day 8, day 3 and day 5 give day 3. Type 4
     * with no such entries throws, and so does any other type.
     */
    private Date getEffDt4Query() {
        Date effectDate;
        switch (billData.getBillType()) {
            case "2":
            case "3":
            case "1":
                effectDate = billData.getEffectDate();
                break;
            case "4":
                effectDate = Stream.of(billData.getAddEntry(), billData.getInfoEntry(), billData.getParentEntry())
                        .flatMap(Collection::stream)
                        .map(dy -> dy.getDate("bsed"))
                        .reduce((date, date2) -> {
                            if (date.before(date2)) {
                                return date;
                            }
                            return date2;
                        }).orElseThrow(() -> new RuntimeException("no element in parent entry or info entry"));
                break;
            default:
                throw new RuntimeException("no support bill type");
        }
        return effectDate;
    }

    /**
     * Replaces each list with a new filtered list; the same predicate applies to all three entity
     * types.
     */
    private void filterVersion(Predicate<DynamicObject> versionFilter) {
        hisMasterDyList = hisMasterDyList.stream()
                .filter(versionFilter)
                .collect(Collectors.toList());
        hisSortCodeDyList = hisSortCodeDyList.stream()
                .filter(versionFilter)
                .collect(Collectors.toList());
        hisStructDyList = hisStructDyList.stream()
                .filter(versionFilter)
                .collect(Collectors.toList());
    }

    /**
     * Handles info, parent and disable entries. Struct numbers and the current structure and
     * sort-code versions are captured before removeVersion trims or removes rows, so values copied
     * into new versions come from the versions in force before the bill.
     */
    private void overlapHisData() {
        long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
        // 信息调整(更新)，上级调整(更新)，停用(不用计算，直接覆盖)
        List<DynamicObject> entryOrgList = Stream.of(billData.getInfoEntry(),
                        billData.getParentEntry(), billData.getDisableEntry())
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
        Map<Long, String> boVsStructNumber = hisMasterDyList.stream()
                .collect(Collectors.toMap(
                        dy -> dy.getLong("boid"),
                        dy -> dy.getString("structnumber"), MethodHelper.overlapMerger()));
        // Every entry org needs a current structure and sort-code version: findEffectingDy throws
        // if none exists, and the lookups below expect a value.
        Map<Long, DynamicObject> orgBoVsEffectingStruct = getOrgBoVsEffectingDy(hisStructDyList);
        Map<Long, DynamicObject> orgBoVsEffectingSortCode = getOrgBoVsEffectingDy(hisSortCodeDyList);
        // 取历史版本的实体类型，无历史数据时取空对象的实体类型
        DynamicObjectType masterDyType;
        DynamicObjectType structDyType;
        DynamicObjectType sortCodeDyType;
        // If master history exists, the structure and sort-code lists are expected to be non-empty
        // too, since get(0) is called on each.
        if (hisMasterDyList.size() != 0) {
            masterDyType = hisMasterDyList.get(0).getDynamicObjectType();
            structDyType = hisStructDyList.get(0).getDynamicObjectType();
            sortCodeDyType = hisSortCodeDyList.get(0).getDynamicObjectType();
        } else {
            masterDyType = QueryHelper.getMasterData().generateEmptyDynamicObject().getDynamicObjectType();
            structDyType = QueryHelper.getSTRUCT().generateEmptyDynamicObject().getDynamicObjectType();
            sortCodeDyType = QueryHelper.getSortCode().generateEmptyDynamicObject().getDynamicObjectType();
        }
        // removeVersion runs before the new versions are appended, so the new rows that start at
        // the effect date are not trimmed themselves.
        removeVersion(entryOrgList.stream().map(entryOrg -> entryOrg.getLong("adminorg.boid")).collect(Collectors.toSet()));
        IdCreator idCreator = new IdCreator();
        entryOrgList.forEach(entryOrg -> {
            AdminOrgData changeAdminOrgData = null;
            // The choice is made by the disable bo set, not by which entry list the row came from.
            if (billData.getDisableBoSet().contains(entryOrg.getLong("adminorg.boid"))) {
                changeAdminOrgData = getDisableAdminOrgData(entryOrg);
            } else {
                changeAdminOrgData = getChangeAdminOrgData(entryOrg);
            }
            // isroot is true only for the org whose boid equals
            // OrgUnitServiceHelper.getRootOrgId().
            changeAdminOrgData.structDy.set("isroot", rootOrgId == entryOrg.getLong("adminorg.boid"));
            setStructNumber(changeAdminOrgData);
            // 行政组织基本信息
            long masterVid = idCreator.getId();
            DynamicObject newMasterDy = changeAdminOrgData.orgDy;
            newMasterDy.set("id", masterVid);
            virtualVersionDyList.add(newMasterDy);
            // A history row is built beside the bill-side object with the same id. It starts at
            // the bill or entry date and ends at the getDate2999 date, which makes it the current
            // version.
            DynamicObject master = new DynamicObject(masterDyType);
            master.set("id", masterVid);
            long adminBo = entryOrg.getLong("adminorg.boid");
            master.set("boid", adminBo);
            master.set("index", entryOrg.get("index"));
            master.set("structnumber", boVsStructNumber
                    .get(entryOrg.getLong("adminorg.boid")));
            // belongcompany is the org itself when its standard type is in
            // BELONG_COMPANY_SELF_TYPE, else 0.
            master.set("belongcompany.id",
                    EffectBillConstant.BELONG_COMPANY_SELF_TYPE.contains(
                            entryOrg.getLong("adminorgtype.adminorgtypestd.id")) ? adminBo : 0L);
            master.set("parentorg.id", entryOrg.get("parentorg.boid"));
            master.set("adminorgtype.adminorgtypestd.id", entryOrg.get("adminorgtype.adminorgtypestd.id"));
            setBsed(master, adminBo);
            master.set("bsled", HisEffDateCommonService.getInstance().getDate2999(null));
            hisMasterDyList.add(master);
            // 结构
            long structVid = idCreator.getId();
            long orgId = entryOrg.getLong("adminorg.boid");
            // Structure long number and level are carried over unchanged from the version in force
            // before the bill.
            DynamicObject effectingStruct = orgBoVsEffectingStruct.get(orgId);
            DynamicObject newStructDy = changeAdminOrgData.structDy;
            newStructDy.set("id", structVid);
            newStructDy.set("boid", effectingStruct.get("boid"));
            newStructDy.set("structlongnumber", effectingStruct.get("structlongnumber"));
            newStructDy.set("level", effectingStruct.get("level"));
            virtualVersionDyList.add(newStructDy);
            DynamicObject structDy = new DynamicObject(structDyType);
            structDy.set("id", structVid);
            structDy.set("adminorg.id", orgId);
            structDy.set("structlongnumber", effectingStruct.get("structlongnumber"));
            structDy.set("level", effectingStruct.get("level"));
            setBsed(structDy, adminBo);
            structDy.set("bsled", HisEffDateCommonService.getInstance().getDate2999(null));
            hisStructDyList.add(structDy);
            // 排序码
            long sortCodeVid = idCreator.getId();
            // The sort code likewise keeps the value of the version in force.
            DynamicObject effectingSortCode = orgBoVsEffectingSortCode.get(orgId);
            DynamicObject newSortCodeDy = changeAdminOrgData.sortCodeDy;
            newSortCodeDy.set("id", sortCodeVid);
            newSortCodeDy.set("boid", effectingSortCode.get("boid"));
            newSortCodeDy.set("sortcode", effectingSortCode.get("sortcode"));
            virtualVersionDyList.add(newSortCodeDy);
            DynamicObject sortCodeDy = new DynamicObject(sortCodeDyType);
            sortCodeDy.set("id", sortCodeVid);
            sortCodeDy.set("adminorg.id", orgId);
            sortCodeDy.set("sortcode", effectingSortCode.get("sortcode"));
            setBsed(sortCodeDy, adminBo);
            sortCodeDy.set("bsled", HisEffDateCommonService.getInstance().getDate2999(null));
            hisSortCodeDyList.add(sortCodeDy);
        });
    }

    /**
     * Types 1, 2 and 3 start every new version at the bill effect date; type 4 uses the date of
     * that org's entry; any other type throws.
     */
    private void setBsed(DynamicObject dynamicObject, long adminBo) {
        switch (billData.getBillType()) {
            case "2":
            case "3":
            case "1":
                dynamicObject.set("bsed", billData.getEffectDate());
                break;
            case "4":
                dynamicObject.set("bsed", billData.getEntryOrgEffectDate(adminBo));
                break;
            default:
                throw new RuntimeException("no support bill type");
        }
    }

    /**
     * Filters the given rows to orgs in the info, parent and disable sets, groups them by
     * adminorg.id and picks each org's current version. Works for both structure and sort-code
     * rows, which both carry adminorg.id.
     */
    private Map<Long, DynamicObject> getOrgBoVsEffectingDy(List<DynamicObject> hisDyList) {
        Set<Long> orgBoSet = Stream.of(billData.getInfoBoSet(),
                        billData.getParentBoSet(), billData.getDisableBoSet())
                .flatMap(Collection::stream).collect(Collectors.toSet());
        return hisDyList.stream()
                .filter(dy -> orgBoSet.contains(dy.getLong("adminorg.id")))
                .collect(Collectors.groupingBy(dy -> dy.getLong("adminorg.id")))
                .entrySet()
                .stream()
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> findEffectingDy(entry.getValue())));
    }

    /**
     * The current version is the one whose bsled equals the getDate2999 date to the millisecond,
     * and findAny returns any one if several match. No match throws with the entity name; the list
     * is never empty because it comes from groupingBy.
     */
    private DynamicObject findEffectingDy(List<DynamicObject> dynamicObjectList) {
        return dynamicObjectList.stream()
                .filter(dy -> dy.getDate("bsled").getTime() == HisEffDateCommonService.getInstance().getDate2999(null).getTime())
                .findAny()
                .orElseThrow(() -> new RuntimeException("no effecting his version, entity name :" + dynamicObjectList.get(0).getDynamicObjectType().getName()));
    }

    /**
     * Like setBsed but never throws: any type other than 4 falls back to the bill effect date.
     */
    private Date getEffectDate(Long boId) {
        Date effectDate = billData.getEffectDate();
        if ("4".equals(billData.getBillType())) {
            effectDate = (billData.getEntryOrgEffectDate(boId));
        }
        return effectDate;
    }

    /**
     * 移除旧版本同时变更日期，使版本连续
     *
     * @param changeSceneBoSet 变更场景的组织
     */
    private void removeVersion(Set<Long> changeSceneBoSet) {
        // 基本信息
        Map<Long, List<DynamicObject>> boVsDyList =
                hisMasterDyList.stream().collect(Collectors.groupingBy(dy -> dy.getLong("boid")));
        // For each changed org the new range runs from its effect date to the getDate2999 date. A
        // version entirely inside it is removed, and one that overlaps is cut to end the day
        // before. Example with effect date day 10: [day 1, day 20] becomes [day 1, day 9], [day
        // 12, end] is removed, and [day 1, day 5] is left alone.
        boVsDyList.entrySet()
                .stream()
                .filter(entry -> changeSceneBoSet.contains(entry.getKey()))
                .map(Map.Entry::getValue)
                .forEach(dyList -> {
                    Date effectDate = getEffectDate(dyList.get(0).getLong("boid"));
                    LocalDateRange newEffectRange = LocalDateRange.ofClosed(effectDate, HisEffDateCommonService.getInstance().getDate2999(null));
                    // Iterates over the grouped list rather than the field, so removing from
                    // hisMasterDyList inside the loop does not disturb the iteration.
                    dyList.forEach(hisMaster -> {
                        LocalDateRange effectDateRangeFromHisDy =
                                MethodHelper.getEffectDateRangeFromHisDy(hisMaster);
                        if (newEffectRange.encloses(effectDateRangeFromHisDy)) {
                            hisMasterDyList.remove(hisMaster);
                        } else if (newEffectRange.overlaps(effectDateRangeFromHisDy)) {
                            hisMaster.set("bsled",
                                    HRDateTimeUtils.addDay(effectDate, -1));
                        }
                    });
                });
        // 结构
        Map<Long, List<DynamicObject>> boVsStructDyList =
                hisStructDyList.stream().collect(Collectors.groupingBy(dy -> dy.getLong("adminorg.id")));
        // Structure versions follow the same rule, grouped by adminorg.id.
        boVsStructDyList.entrySet()
                .stream()
                .filter(entry -> changeSceneBoSet.contains(entry.getKey()))
                .map(Map.Entry::getValue)
                .forEach(dyList -> {
                    Date effectDate = getEffectDate(dyList.get(0).getLong("adminorg.id"));
                    LocalDateRange newEffectRange = LocalDateRange.ofClosed(effectDate, HisEffDateCommonService.getInstance().getDate2999(null));
                    dyList.forEach(hisStruct -> {
                        LocalDateRange effectDateRangeFromHisDy =
                                MethodHelper.getEffectDateRangeFromHisDy(hisStruct);
                        if (newEffectRange.encloses(effectDateRangeFromHisDy)) {
                            hisStructDyList.remove(hisStruct);
                        } else if (newEffectRange.overlaps(effectDateRangeFromHisDy)) {
                            hisStruct.set("bsled",
                                    HRDateTimeUtils.addDay(effectDate, -1));
                        }
                    });
                });
        // 排序码
        Map<Long, List<DynamicObject>> boVsSortCodeDyList =
            hisSortCodeDyList.stream().collect(Collectors.groupingBy(dy -> dy.getLong("adminorg.id")));
        // Sort-code versions follow the same rule, grouped by adminorg.id.
        boVsSortCodeDyList.entrySet()
                .stream()
                .filter(entry -> changeSceneBoSet.contains(entry.getKey()))
                .map(Map.Entry::getValue)
                .forEach(dyList -> {
                    Date effectDate = getEffectDate(dyList.get(0).getLong("adminorg.id"));
                    LocalDateRange newEffectRange = LocalDateRange.ofClosed(effectDate, HisEffDateCommonService.getInstance().getDate2999(null));
                    dyList.forEach(hisSortCode -> {
                        LocalDateRange effectDateRangeFromHisDy =
                                MethodHelper.getEffectDateRangeFromHisDy(hisSortCode);
                        if (newEffectRange.encloses(effectDateRangeFromHisDy)) {
                            hisSortCodeDyList.remove(hisSortCode);
                        } else if (newEffectRange.overlaps(effectDateRangeFromHisDy)) {
                            hisSortCode.set("bsled",
                                    HRDateTimeUtils.addDay(effectDate, -1));
                        }
                    });
                });
    }

    /**
     * 判断新增的行政组织自成立日期起的区间是否在父组织存在的有效期内
     * 如果不在，则以父组织有效期的开始日期为界，为新增组织拆出成立日期至该日期前一天的版本
     */
    private void splitAddVersion() {
        //存在根组织变更数据时不拆分版本
        if(billData.getChangeRootData()!=null){
            return;
        }
        // Built from the lists as left by createAddVersion, so an added org's first master row
        // already carries its new id.
        Map<Long, List<DynamicObject>> boVsMasterDys = hisMasterDyList.stream()
                .collect(Collectors.toMap(dy -> dy.getLong("boid"), MethodHelper.listMapper(), MethodHelper.listAddAllMerger()));
        Map<Long, List<DynamicObject>> boVsStructDys = hisStructDyList.stream()
                .collect(Collectors.toMap(dy -> dy.getLong("adminorg.id"), MethodHelper.listMapper(), MethodHelper.listAddAllMerger()));
        Map<Long, List<DynamicObject>> boVsSortCodeDys = hisSortCodeDyList.stream()
                .collect(Collectors.toMap(dy -> dy.getLong("adminorg.id"), MethodHelper.listMapper(), MethodHelper.listAddAllMerger()));
        billData.getAddEntry()
                .forEach(entryOrg -> {
                    // 父组织有效期
                    Optional<LocalDateRange> parentEffectRangeOpt = boVsMasterDys
                            .get(entryOrg.getLong("parentorg.boid"))
                            .stream()
                            .map(MethodHelper::getEffectDateRangeFromHisDy)
                            .reduce(LocalDateRange::span);
                    LocalDateRange parentEffectRange = parentEffectRangeOpt.get();
                    Date establishDate = entryOrg.getDate("establishmentdate");
                    // Splits only when the range from the establishment date to the getDate2999
                    // date is not inside the parent's range. Example: established day 1, parent
                    // starting day 10; the existing version is moved to start day 10 and a copy
                    // covering day 1 to day 9 is added.
                    boolean addVersionEnclosedInParent =
                            parentEffectRange.encloses(LocalDateRange.ofClosed(establishDate, HisEffDateCommonService.getInstance().getDate2999(null)));
                    if (!addVersionEnclosedInParent) {
                        // 新增组织的历史版本
                        DynamicObject effectingHisMaster =
                                boVsMasterDys.get(entryOrg.getLong("adminorg.boid")).get(0);
                        Date newStartDate = MethodHelper.toDate(parentEffectRange.getStart());
                        Date newEndDate = HRDateTimeUtils.addDay(newStartDate,-1);
                        effectingHisMaster.set("bsed",newStartDate);
                        // 创建新建行政组织的dy
                        AdminOrgData newAdminOrgData = createNewAdminOrgData(entryOrg);
                        // 处理行政组织-基本信息(haos_adminorg)，从新增组织的历史版本复制
                        setStructNumber(newAdminOrgData);
                        DynamicObject newMasterHisDy = copySpecialHisDy(effectingHisMaster,establishDate,newEndDate);
                        // 拆出的版本无上级组织
                        newMasterHisDy.set("parentorg.id", 0L);
                        // The split copy's belonging company is the org itself only for self
                        // types, else 0.
                        long belongCompanyId = EffectBillConstant.BELONG_COMPANY_SELF_TYPE.contains(newMasterHisDy.getLong("adminorgtype.adminorgtypestd.id")) ? newMasterHisDy.getLong("boid") : 0L;
                        newMasterHisDy.set("belongcompany.id", belongCompanyId);
                        hisMasterDyList.add(newMasterHisDy);
                        //行政组织新建变更的本地变量中添加新增的行政组织的版本
                        boVsMasterDys.get(newAdminOrgData.getOrgBoId()).add(newMasterHisDy);
                        // 使用新建行政组织的数据进行赋值并加入virtualVersionDyList
                        DynamicObject virtualHisMaster = newAdminOrgData.orgDy;
                        // The bill-side master takes the split version's id, has no parent, and
                        // gets a belonging-company object built for that id (or 0).
                        virtualHisMaster.set("id",newMasterHisDy.getLong("id"));
                        virtualHisMaster.set("parentorg",null);
                        virtualHisMaster.set("belongcompany", QueryHelper.generateEmptySubEntityMasterDy(belongCompanyId));
                        virtualVersionDyList.add(virtualHisMaster);

                        // 处理结构(haos_adminstruct)，从新增组织的历史版本复制
                        DynamicObject hisStructDy =
                                boVsStructDys.get(entryOrg.getLong("adminorg.boid")).get(0);
                        hisStructDy.set("bsed",newStartDate);
                        // The split structure is top level: its long number is the org's struct
                        // number and its level is 1, matching a version with no parent.
                        DynamicObject newStructDy = copySpecialHisDy(hisStructDy,establishDate,newEndDate);
                        newStructDy.set("structlongnumber",newMasterHisDy.getString("structnumber"));
                        newStructDy.set("level",1);
                        hisStructDyList.add(newStructDy);
                        // 使用新建行政组织的数据进行赋值
                        DynamicObject virtualHisStruct = newAdminOrgData.structDy;
                        virtualHisStruct.set("id",newStructDy.getLong("id"));
                        virtualHisStruct.set("boid",newStructDy.getLong("boid"));
                        setDefaultValue(virtualHisStruct);
                        virtualHisStruct.set("parentorg",null);
                        virtualVersionDyList.add(virtualHisStruct);
                        // 处理排序码(haos_sortcode)，从新增组织的历史版本复制
                        DynamicObject hisSortCodeDy =
                                boVsSortCodeDys.get(entryOrg.getLong("adminorg.boid")).get(0);
                        hisSortCodeDy.set("bsed",newStartDate);
                        DynamicObject newSortCodeDy = copySpecialHisDy(hisSortCodeDy,establishDate,newEndDate);
                        // The sort code is the index padded to five digits; index 12 gives 00012.
                        newSortCodeDy.set("sortcode",String.format("%05d", newMasterHisDy.getInt("index")));
                        hisSortCodeDyList.add(newSortCodeDy);
                        // 使用新建行政组织的数据
                        DynamicObject VirtualHisSortCode = newAdminOrgData.sortCodeDy;
                        VirtualHisSortCode.set("id",newSortCodeDy.getLong("id"));
                        VirtualHisSortCode.set("boid",newSortCodeDy.getLong("boid"));
                        setDefaultValue(VirtualHisSortCode);
                        virtualVersionDyList.add(VirtualHisSortCode);
                    }
                });
    }

    private void setEffectDate(DynamicObject dynamicObject,Date establishDate, Date newEndDate) {
        dynamicObject.set("bsed",establishDate);
        dynamicObject.set("bsled",newEndDate);
    }

    /**
     * Reads the map built in init, so the struct number comes from the filtered history; it is
     * null if the org had no master version there.
     */
    private void setStructNumber(AdminOrgData adminOrgData) {
        adminOrgData.orgDy.set("structnumber",orgBoVsStructNumber.get(adminOrgData.getOrgBoId()));
    }

    /**
     * 复制历史版本，生成新的版本id并设置新的生效区间
     *
     * @param hisDy         被复制的历史版本
     * @param establishDate 新版本的开始日期
     * @param newEndDate    新版本的结束日期
     */
    private DynamicObject copySpecialHisDy(DynamicObject hisDy,Date establishDate, Date newEndDate) {
        // All properties are copied first, then id, bsed and bsled are overwritten; the id comes
        // from ORM genLongId, not from IdCreator.
        DynamicObject newDy = new DynamicObject(hisDy.getDynamicObjectType());
        HRDynamicObjectUtils.copy(hisDy,newDy);
        // 调整生效日期
        newDy.set("id",ORM.create().genLongId(hisDy.getDynamicObjectType()));
        newDy.set("bsed", establishDate);
        newDy.set("bsled", newEndDate);
        return newDy;
    }

    /**
     * Same status and enable values that getAdminOrgData gives new objects; applied to the
     * split-off bill-side structure and sort code.
     */
    public void setDefaultValue(DynamicObject dynamicObject){
        dynamicObject.set("status","C");
        dynamicObject.set("enable","1");
    }

    /**
     * 组装创建场景的行政组织dy
     */
    public AdminOrgData createNewAdminOrgData(DynamicObject entryOrg){
        // 处理行政组织-基本信息(haos_adminorg)，全量复制
        return getAdminOrgData(entryOrg);
    }

    public AdminOrgData getChangeAdminOrgData(DynamicObject entryOrg){
        return getAdminOrgData(entryOrg);
    }

    /**
     * Clears the to-be-disabled flag and date; getAdminOrgData alone does this only when
     * billenable is 0.
     */
    public AdminOrgData getDisableAdminOrgData(DynamicObject entryOrg){
        AdminOrgData adminOrgData = getAdminOrgData(entryOrg);
        // 处理行政组织-基本信息(haos_adminorg),将即将停用改为空
        adminOrgData.orgDy.set("tobedisableflag",null);
        adminOrgData.orgDy.set("tobedisabledate",null);
        return adminOrgData;
    }

    /**
     * Builds the three bill-side objects for one entry. Database detail values are copied first
     * and entry values over them, so the entry wins where both have a property. Then boid, parent,
     * status and enable are forced, belonging company and department are derived, and structure
     * and sort code take status and enable from the master.
     */
    private AdminOrgData getAdminOrgData(DynamicObject entryOrg) {
        DynamicObject dynamicObjectFromDB =
                billBoId2DynMapFromDBMap.get(entryOrg.getLong("adminorg.boid"));
        DynamicObject adminOrg =
                BusinessDataServiceHelper.newDynamicObject(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey());
        DynamicObject struct = BusinessDataServiceHelper
                .newDynamicObject(AdminOrgHisDynKey.ADMIN_STRUCT_KEY.getDynKey());
        DynamicObject sortCode =
                BusinessDataServiceHelper.newDynamicObject(AdminOrgHisDynKey.ADMIN_SORT_KEY.getDynKey());
        if (dynamicObjectFromDB != null) {
            HRDynamicObjectUtils.copy(dynamicObjectFromDB, adminOrg);
        }
        HRDynamicObjectUtils.copy(entryOrg,adminOrg);
        // The parent reference uses the parent's boid as both id and boid.
        DynamicObject hisParent =
                entryOrg.getDynamicObject("parentorg");
        DynamicObject parentAdminOrg = null;
        if (hisParent != null) {
            parentAdminOrg =
                    BusinessDataServiceHelper.newDynamicObject(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey());
            parentAdminOrg.set("id", hisParent.getLong("boid"));
            parentAdminOrg.set("boid", hisParent.getLong("boid"));
        }
        // 设置生效日期及版本状态等变量
        adminOrg.set("boid", entryOrg.get("adminorg.boid"));
        adminOrg.set("parentorg", parentAdminOrg);
        adminOrg.set("status", "C");
        adminOrg.set("enable", "1");
        // billenable overrides the default enable. When it is 0, the disable date is the entry's
        // bsed and the to-be-disabled fields are cleared.
        String billEnable = entryOrg.getString("billenable");
        // 停用单等包含是否可用字段的单据类型的，入参组织的可用状态设置为单据上组织的状态
        if (billEnable != null) {
            adminOrg.set("enable", billEnable);
            if (HRStringUtils.equals(billEnable, "0")) {
                adminOrg.set("disabledate", entryOrg.getDate("bsed"));
                adminOrg.set("tobedisableflag",null);
                adminOrg.set("tobedisabledate",null);
            }
        }
        adminOrg.set("firstbsed",entryOrg.get("establishmentdate"));
        // 结构和排序码复制行政组织的数据状态和可用状态
        copySpecifyValue4AdminOrgPart(adminOrg, struct);
        copySpecifyValue4AdminOrgPart(adminOrg, sortCode);
        // Structure and sort code point to the org through a fresh reference whose id is the boid.
        DynamicObject curOrg =
                BusinessDataServiceHelper.newDynamicObject(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey());
        curOrg.set("id", adminOrg.getLong("boid"));
        // 处理结构
        struct.set("adminorg", curOrg);
        sortCode.set("adminorg", curOrg);
        // The structure shares the same parent reference object as the master.
        struct.set("parentorg", adminOrg.get("parentorg"));
        sortCode.set("index", adminOrg.get("index"));
        struct.set("structproject", getAdminOrgStructProject());
        // 设置所属公司和所属部门
        setBelongCompany(adminOrg);
        setBelongDepartment(adminOrg);
        return new AdminOrgData(adminOrg, struct, sortCode);
    }

    /**
     * When the standard org type id is 1040, the org is its own belonging department: it is built
     * from the belongdept property type of haos_adminorgdetail with the master's values and its
     * boid as id. Any other type sets belongdept to null.
     */
    private void setBelongDepartment(DynamicObject adminOrg) {
        // 设置部门
        DynamicObject belongDepartment;
        if (1040L
            == adminOrg.getLong("adminorgtype.adminorgtypestd.id")) {
            MainEntityType orgDetail = MetadataServiceHelper.getDataEntityType("haos_adminorgdetail");
            DynamicProperty belongDepartmentProperty = orgDetail.getProperty("belongdept");
            DynamicObjectType belongDepartmentType = ((BasedataProp) belongDepartmentProperty).getDynamicComplexPropertyType();
            belongDepartment = new DynamicObject(belongDepartmentType);
            HRDynamicObjectUtils.copy(adminOrg, belongDepartment);
            belongDepartment.set("id", adminOrg.getLong("boid"));
        } else {
            belongDepartment = null;
        }
        adminOrg.set("belongdept", belongDepartment);
    }

    /**
     * Sets the org as its own belonging company for types in BELONG_COMPANY_SELF_TYPE. For other
     * types it leaves belongcompany as copied from the database row or entry rather than clearing
     * it.
     */
    private void setBelongCompany(DynamicObject adminOrg) {
        if (EffectBillConstant.BELONG_COMPANY_SELF_TYPE.contains(adminOrg.getLong("adminorgtype.adminorgtypestd.id"))) {
            MainEntityType orgDetail = MetadataServiceHelper.getDataEntityType("haos_adminorgdetail");
            DynamicProperty belongCompanyProperty = orgDetail.getProperty("belongcompany");
            DynamicObjectType belongCompanyType = ((BasedataProp) belongCompanyProperty).getDynamicComplexPropertyType();
            DynamicObject belongCompany = new DynamicObject(belongCompanyType);
            HRDynamicObjectUtils.copy(adminOrg,belongCompany);
            belongCompany.set("id",adminOrg.getLong("boid"));
            adminOrg.set("belongcompany",belongCompany);
        }
    }

    /**
     * Loaded once per processor instance and reused; takes the first result for id 1010.
     */
    private DynamicObject getAdminOrgStructProject() {
        if (adminStructProjectDy == null) {
            adminStructProjectDy = StructProjectRepository.getInstance()
                .loadByIds(Collections.singletonList(1010L))[0];
        }
        return adminStructProjectDy;
    }

    private static void copySpecifyValue4AdminOrgPart(DynamicObject from, DynamicObject to) {
        to.set("status", from.get("status"));
        to.set("enable", from.get("enable"));
    }

    /**
     * 获取成立日期早于单据生效日期的新增组织的上级组织boid及成立日期
     */
    private List<Pair<Long, Date>> getParentBoOfAddVsEstDtBeforeBillEffDt() {
        // Keeps only added orgs established strictly before the bill effect date; a parent bo
        // appears once per such child.
        Date billEffDt = billData.getEffectDate();
        return billData.getAddEntry().stream()
                .map(dy -> new Pair<>(dy.getLong("parentorg.boid"),
                        dy.getDate("establishmentdate")))
                .filter(pair -> pair.getValue().before(billEffDt))
                .collect(Collectors.toList());
    }

    /**
     * Must be called before init.
     */
    public void setBillData(BillData billData) {
        this.billData = billData;
    }

    /**
     * The getters return the live fields as edited by execute, not copies.
     */
    public List<DynamicObject> getHisMasterDyList() {
        return hisMasterDyList;
    }

    public List<DynamicObject> getHisStructDyList() {
        return hisStructDyList;
    }

    public List<DynamicObject> getHisSortCodeDyList() {
        return hisSortCodeDyList;
    }

    public List<DynamicObject> getVirtualVersionDyList() {
        return virtualVersionDyList;
    }


    /**
     * Bo ids found on the bill's entries, split by role; getAllBoIdSet returns their union in a
     * new set.
     */
    static class ThisBillEntryOrgBo {
        Set<Long> parentBoIdSet = new HashSet<>();
        Set<Long> boIdSet = new HashSet<>();
        Set<Long> oldParentBoIdSet = new HashSet<>();

        public ThisBillEntryOrgBo() {}

        /**
         * 获取当前单据的所有boId
         */
        public Set<Long> getAllBoIdSet() {
            Set<Long> orgBoIdList = new HashSet<>();
            orgBoIdList.addAll(boIdSet);
            orgBoIdList.addAll(parentBoIdSet);
            orgBoIdList.addAll(oldParentBoIdSet);
            return orgBoIdList;
        }
    }

    /**
     * Holder for the three query results; addEarliestVersion4ParentOfAdd appends to these lists,
     * so they must accept additions.
     */
    static class OrgDataQueryResult {
        List<DynamicObject> masterDys;
        List<DynamicObject> structDys;
        List<DynamicObject> sortCodeDys;
    }
}
