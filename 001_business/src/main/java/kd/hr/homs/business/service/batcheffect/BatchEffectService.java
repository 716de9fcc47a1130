/*
 * Applies a batch organization change bill to the admin-org history model and then to the systems
 * that depend on it. A factory method runs the whole preparation in the constructor: it builds the
 * bill data, runs multi-version processing, builds a version tree to find cascading changes, and
 * turns the result into history-version parameters. saveAdminOrg or saveAdminOrgWithMultiCaster
 * then runs those version changes, calls the extension plugins, and syncs org teams and structure
 * and sort-code data. The save also fills versionRecorder and the company-change list, so
 * setEntryAfterValue, saveBillEntry and getCompanyChangeOrgList must run after a save. The
 * org-unit and strategy sync methods and auditBill read only the bill data prepared at
 * construction.
 */
package kd.hr.homs.business.service.batcheffect;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Streams;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.hr.haos.business.domain.repository.orgteam.OTQueryRepository;
import kd.hr.haos.business.domain.repository.structproject.StructProjectRepository;
import kd.hr.haos.business.service.adminorg.AdminOrgHisDynKey;
import kd.hr.haos.business.service.adminorg.AdminOrgHisServiceHelper;
import kd.hr.haos.business.service.adminorg.AdminOrgUnitSyncService;
import kd.hr.haos.business.service.orgteam.OrgTeamBatchSynService;
import kd.hr.haos.business.service.orgteam.OrgTeamSynService;
import kd.hr.haos.business.service.otherstruct.OtherStructService;
import kd.hr.haos.business.service.otherstruct.model.OtherStructEntity;
import kd.hr.haos.business.service.otherstruct.model.OtherStructVO;
import kd.hr.haos.business.service.performanceopt.PerformanceOptimization0804DataHelper;
import kd.hr.haos.business.service.performanceopt.impl.AdminOrgPerformanceOptimization0804DataHelper;
import kd.hr.haos.business.service.performanceopt.impl.OrgTeamPerformanceOptimization0804DataHelper;
import kd.hr.haos.business.util.LocalDateRangeUtils;
import kd.hr.haos.business.util.LogUtil;
import kd.hr.haos.common.constants.masterdata.AdminOrgConstants;
import kd.hr.haos.common.model.ChangeRootData;
import kd.hr.haos.common.model.orgteam.BatchSynModel;
import kd.hr.hbp.business.application.impl.newhismodel.HisModelController;
import kd.hr.hbp.business.domain.model.newhismodel.BatchVersionChangeRespData;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamListBo;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisEffDateCommonService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.batcheffect.bo.AdminOrgData;
import kd.hr.homs.business.service.batcheffect.bo.EffectBillBo;
import kd.hr.homs.business.service.batcheffect.bo.StructEntryData;
import kd.hr.homs.business.service.batcheffect.bo.VersionHolder;
import kd.hr.homs.business.service.batcheffect.bo.VersionRecorder;
import kd.hr.homs.business.service.batcheffect.cascade.tree.MultiVersionTree;
import kd.hr.homs.business.service.batcheffect.fieldchange.FieldChangeRecorder;
import kd.hr.homs.business.service.batcheffect.util.IdCreator;
import kd.hr.homs.business.service.batcheffect.util.TimeLogger;
import kd.hr.homs.business.service.ext.function.DefaultBatchEffectServiceExtend;
import kd.hr.homs.business.service.ext.function.IBatchEffectServiceExtend;
import kd.hr.homs.business.service.helper.OrgBatchValidateHelper;
import kd.hr.homs.business.service.helper.OrgStrategyHelper;
import kd.hr.homs.business.service.orgfast.async.ext.DefaultAfterEffectAdminOrgService;
import kd.hr.homs.common.model.batcheffect.BatchEffectBeforeArgs;
import kd.sdk.odc.homs.service.IAfterEffectAdminOrgService;

/**
 * 组织异动生效服务类
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class BatchEffectService {

    // One cached pool shared by every instance. It runs large history-version changes from
    // saveAdminOrg and large org-team syncs from effectOrgTeam, so work submitted here can still
    // be running after the calling method returns.
    static final ThreadPool BATCH_EFFECT_THREAD_POOL = ThreadPools.newCachedThreadPool("BatchEffectThreadPool");
    /**
     * 并发阈值
     */
    private static final int PARALLEL_THRESHOLD_SIZE = Integer.parseInt(System.getProperty("orm.opt.in.threshold", "2000"));
    // Set only on the pooled path of saveAdminOrg. getCompanyChangeOrgList reads it when
    // companyChangeOrgList was never assigned.
    private Future<List<DynamicObject>> futureCompanyChangeOrgList;
    private EffectBillBo effectBillBo;
    private OrgHisParamCreator orgHisParamCreator;

    // Per org bo, holds the old and new admin-org type standard id. recordChangeFields fills it in
    // the constructor, and the same instance is handed to OrgHisParamCreator.
    private FieldChangeRecorder<Long> adminOrgTypeChgRecorder = new FieldChangeRecorder<>();

    // Empty until recordVersion runs inside handleBatchHisVersionChange. setEntryAfterValue and
    // changeAddOrgVId read version ids from it, so they only give real ids after a save has
    // completed.
    private VersionRecorder versionRecorder = new VersionRecorder();

    /**
     * event_id,用于记录多个版本是主版本变更引起的
     */
    private long eventId = ORM.create().genLongId(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey());
    // Bos of info entries whose change scene id is 1070, computed once in the constructor.
    // effectOrgTeam uses it to put matching org teams into the status list with enable "1", and
    // synOrgUnit uses it to route units to syncEnableBaseOrg.
    private Set<Long> enableEntryOrgIdSet;
    // Stays null when the constructor saw no cascade data. Otherwise it maps a bo id (as a string)
    // to the batch-org entry built for that cascade org. handleCompanyChangeData checks it for
    // null before use.
    private Map<String, DynamicObject> cascadeOrgMap;

    // Assigned only when handleBatchHisVersionChange runs below the threshold. A null here means
    // the result must come from the future.
    private List<DynamicObject> companyChangeOrgList;
    // The master history rows from MultiVersionProcessor, kept so that effectOrgTeam can derive
    // one org-team row per version.
    private List<DynamicObject> hisMasterDyList;
    // Holds at most one entry, taken from the bill's own billenable field. Every other bo reads as
    // null in effectOrgTeam.
    private Map<Long, String> orgIdToBillEnableMap = new HashMap<>();
    //扩展插件中由AdminOrg实体产生的OrgTeam
    private List<DynamicObject> adminOrgList2OtListExtend;
    // One timer per instance. Each save method restarts it, and the pooled version change writes
    // checkpoints to the same timer from another thread.
    private final TimeLogger timeLogger = TimeLogger.create();

    private static final Log LOGGER = LogFactory.getLog(BatchEffectService.class);

    // Delegates with a null ChangeRootData. Only createRootChangeServices supplies one.
    private BatchEffectService(DynamicObject bill, DynamicObject[] entryOrg, String openApiFlag) {
        this(bill, entryOrg, openApiFlag, null);
    }

    // All preparation happens here, so building the service already queries and computes every
    // version. recordChangeFields runs between multiVersionProcessor.init() and execute(), so it
    // reads the master rows as init loaded them. enableEntryOrgIdSet must be computed before
    // orgHisParamCreator.execute(), which consumes it. The entry-org data is copied onto
    // effectBillBo only after the creator has run.
    private BatchEffectService(DynamicObject bill, DynamicObject[] entryOrg, String openApiFlag, ChangeRootData changeRootData) {
        TimeLogger createServiceTimeLogger = TimeLogger.create();
        createServiceTimeLogger.start();
        // 1. creat billData
        this.effectBillBo = EffectBillBo.createEffectBillBo(bill, entryOrg);
        // May be null. It is stored on the bill data and later passed unchanged to the org-team
        // batch sync model in effectOrgTeam.
        effectBillBo.billData.setChangeRootData(changeRootData);
        createServiceTimeLogger.check("createEffectBillBo");
        // 2. create his
        setOrgIdToBillEnableMap(bill);
        // Logged before any version work, so the raw entry dates and the JVM default zone can be
        // compared when effective dates shift.
        logAddEstablishmentDate(effectBillBo.billData.getAddEntry());
        MultiVersionProcessor multiVersionProcessor = new MultiVersionProcessor();
        multiVersionProcessor.setBillData(this.effectBillBo.billData);
        multiVersionProcessor.init();
        recordChangeFields(multiVersionProcessor.getHisMasterDyList());
        multiVersionProcessor.execute();
        createServiceTimeLogger.check("MultiVersionProcessor execute");

        // 3. make tree
        MultiVersionTree multiVersionTree =
                MultiVersionTree.buildTree(
                        multiVersionProcessor.getHisMasterDyList(),
                        multiVersionProcessor.getHisStructDyList(),
                        multiVersionProcessor.getHisSortCodeDyList());
        // Kept for effectOrgTeam, which builds org-team rows from these versions after the history
        // save.
        this.hisMasterDyList = multiVersionProcessor.getHisMasterDyList();
        // traverse computes the node list and the changed-cascade result that AdminOrgDataCreator
        // reads next. It must run before those getters.
        multiVersionTree.traverse();
        createServiceTimeLogger.check("MultiVersionTree execute");

        // 4. create adminOrg for cascade
        AdminOrgDataCreator adminOrgDataCreator = new AdminOrgDataCreator();
        adminOrgDataCreator.setBillData(effectBillBo.billData);
        adminOrgDataCreator.setBoVsNodeList(multiVersionTree.getBoVsNodeList());
        adminOrgDataCreator.setCascadeResultList(multiVersionTree.getChangedCascadeResult());
        adminOrgDataCreator.setVirtualVersionDyList(multiVersionProcessor.getVirtualVersionDyList());
        adminOrgDataCreator.create();

        List<AdminOrgData> cascadeOrgDataList = adminOrgDataCreator.getCascadeOrgDataList();
        // 5. 构建级联组织分录
        initCascadeOrgEntry(bill, cascadeOrgDataList);
        //这里可以转化成bo和情况的map
        Set<Long> addBoSet = effectBillBo.billData.getAddBoSet();
        // Splits cascade orgs by whether their bo is newly added by the bill. groupingBy creates
        // no key for an empty group, so the getOrDefault calls below supply empty lists. For
        // example, when every cascade org is existing, the map has only a false key.
        Map<Boolean, List<AdminOrgData>> isAddVsOrgDataList = cascadeOrgDataList.stream().collect(
                Collectors.groupingBy(adminOrgData -> addBoSet.contains(adminOrgData.getOrgBoId())));

        createServiceTimeLogger.check("AdminOrgDataCreator execute");

        this.orgHisParamCreator = new OrgHisParamCreator();
        orgHisParamCreator.setOpenApiFlag(openApiFlag);
        orgHisParamCreator.setAdminOrgTypeChangedRecorder(this.adminOrgTypeChgRecorder);
        orgHisParamCreator.setBillData(this.effectBillBo.billData);
        // Also kept as a field, because effectOrgTeam and synOrgUnit need the same set after the
        // save.
        this.enableEntryOrgIdSet = getEnableEntryOrgIdSet();
        orgHisParamCreator.setEnableEntryOrgIdSet(enableEntryOrgIdSet);
        orgHisParamCreator.setCascadeOrgDataList(
                isAddVsOrgDataList.getOrDefault(false, Collections.emptyList()));
        orgHisParamCreator.setAddCascadeOrgDataList(
                isAddVsOrgDataList.getOrDefault(true, Collections.emptyList()));
        orgHisParamCreator.setEntryOrgDataListBO(adminOrgDataCreator.getEntryOrgDataListBO());
        orgHisParamCreator.execute();
        createServiceTimeLogger.check("OrgHisParamCreator execute");
        this.effectBillBo.adminOrgDataEntryBO = adminOrgDataCreator.getEntryOrgDataListBO();
    }

    // Turns each cascade org that has a non-null orgDy into a batch-org entry keyed by its bo id.
    // The effective date comes from the bill's effdt, and the before-version id is the org's
    // current id. If two cascade items share a bo, the later one replaces the earlier. An empty
    // list returns early and leaves cascadeOrgMap null.
    private void initCascadeOrgEntry(DynamicObject bill, List<AdminOrgData> cascadeOrgDataList) {
        if (CollectionUtils.isEmpty(cascadeOrgDataList)) {
            return;
        }
        cascadeOrgMap = Maps.newHashMapWithExpectedSize(cascadeOrgDataList.size());
        for (AdminOrgData data : cascadeOrgDataList) {
            DynamicObject org = data.orgDy;
            if (org != null) {
                DynamicObject dataEntity = OrgBatchValidateHelper.BATCHORGENTITY_HELPER.generateEmptyDynamicObject();
                // Copies the bill first, so the explicit sets below override any same-named bill
                // fields.
                HRDynamicObjectUtils.copy(bill, dataEntity);
                dataEntity.set("billid", bill.getLong("id"));
                dataEntity.set("adminorgboid", org.getString("boid"));
                dataEntity.set("number", org.getString("number"));
                dataEntity.set("name", org.getString("name"));
                dataEntity.set("parentorg", org.getString("parentorg.id"));
                dataEntity.set("adminorgtype", org.getString("adminorgtype.id"));
                dataEntity.set("bsed", bill.getDate("effdt"));
                dataEntity.set("beforebaseinfoid", org.getString("id"));
                cascadeOrgMap.put(org.getString("boid"), dataEntity);
            }
        }
    }

    // Builds company-change rows from the version-change response. Only haos_adminorgdetail
    // results count, and only rows that are the current version with a change type other than
    // NO_CHANGE. A row whose bo has a cascade entry enriches that entry and reuses it. Without a
    // cascade entry, only SELF_CHANGE rows produce a new entry, and other change types are
    // dropped. Null or empty input gives a new empty list.
    private List<DynamicObject> handleCompanyChangeData(List<VersionChangeRespData> dataList) {
        if (CollectionUtils.isEmpty(dataList)) {
            return Lists.newArrayList();
        }
        List<DynamicObject> companyChangeDataList = Lists.newArrayListWithExpectedSize(dataList.size());
        for (VersionChangeRespData his : dataList) {
            if (!(HRStringUtils.equals(his.getEntityNumber(), "haos_adminorgdetail"))) {
                continue;
            }
            DynamicObject[] dyns = his.getNewDynamicObjects();
            for (DynamicObject org : dyns) {
                if (!HRStringUtils.equals(org.getString("companychangetype"), AdminOrgConstants.CompanyChangeType.NO_CHANGE.code())
                        && org.getBoolean("iscurrentversion")) {
                    String boId = org.getString("boid");
                    // A bo that matches a cascade entry takes this branch even when its change
                    // type is SELF_CHANGE, and the continue stops it from also building a second
                    // row below.
                    if (cascadeOrgMap != null && cascadeOrgMap.size() > 0) {
                        DynamicObject entryOrg = cascadeOrgMap.get(boId);
                        if (entryOrg != null) {
                            entryOrg.set("aftercompanyid",
                                    org.getString("belongcompany.id"));
                            entryOrg.set("afterbaseinfoid", org.getString("id"));
                            entryOrg.set("adminorg", org);
                            entryOrg.set("companychangetype", org.getString("companychangetype"));
                            // Keeps a company already present on the cascade entry and fills one
                            // only when it is missing.
                            if (entryOrg.getDynamicObject("belongcompany") == null) {
                                entryOrg.set("belongcompany", org.getDynamicObject("belongcompany"));
                            }
                            companyChangeDataList.add(entryOrg);
                            continue;
                        }
                    }
                    if (HRStringUtils.equals(org.getString("companychangetype"), AdminOrgConstants.CompanyChangeType.SELF_CHANGE.code())) {
                        DynamicObject dataEntity = OrgBatchValidateHelper.BATCHORGENTITY_HELPER.generateEmptyDynamicObject();
                        // Unlike cascade entries, this row is copied from the new org version
                        // itself and takes its bsed from that version, not from the bill. Its
                        // before and after base-info ids are both the new version id.
                        HRDynamicObjectUtils.copy(org, dataEntity);
                        dataEntity.set("billid", effectBillBo.billData.getBillId());
                        dataEntity.set("adminorgboid", org.getString("boid"));
                        dataEntity.set("number", org.getString("number"));
                        dataEntity.set("name", org.getString("name"));
                        dataEntity.set("parentorg", org.getString("parentorg.id"));
                        dataEntity.set("adminorgtype", org.getString("adminorgtype.id"));
                        dataEntity.set("bsed", org.getDate("bsed"));
                        dataEntity.set("beforebaseinfoid", org.getString("id"));
                        dataEntity.set("aftercompanyid", org.getString("belongcompany.id"));
                        dataEntity.set("afterbaseinfoid", org.getString("id"));
                        dataEntity.set("adminorg", org);
                        dataEntity.set("companychangetype", org.getString("companychangetype"));
                        companyChangeDataList.add(dataEntity);
                    }
                }
            }
        }
        return companyChangeDataList;
    }

    // Records the old and new type standard id for every bo in the parent-change and info-change
    // entries. Old values come from the master rows in EFFECTING status. Collectors.toMap throws
    // IllegalStateException if two EFFECTING rows share a bo id.
    private void recordChangeFields(List<DynamicObject> hisMasterDyList) {
        // 变更的组织id集合
        Set<Long> changeBoSet = Stream.of(effectBillBo.billData.getParentBoSet(), effectBillBo.billData.getInfoBoSet())
                .flatMap(Collection::stream).collect(Collectors.toSet());

        Map<Long, Long> boVsOrgTypeStdId = hisMasterDyList.stream()
                .filter(dy -> changeBoSet.contains(dy.getLong("boid")))
                .filter(dy -> EnumHisDataVersionStatus.EFFECTING.getStatus().equals(dy.getString("datastatus")))
                .collect(Collectors.toMap(dy -> dy.getLong("boid"),
                        dy -> dy.getLong("adminorgtype.adminorgtypestd.id")));

        // New values come from the entry and old values from the map. A bo with no EFFECTING row
        // gets a null old value. A bo listed in both entry lists is written twice, and the info
        // entry is written last.
        Stream.of(effectBillBo.billData.getParentEntry(), effectBillBo.billData.getInfoEntry())
                .flatMap(Collection::stream)
                .forEach(entryOrg -> {
                    long boId = entryOrg.getLong("adminorg.boid");
                    adminOrgTypeChgRecorder.setNewValue(boId, entryOrg.getLong("adminorgtype.adminorgtypestd.id"));
                    adminOrgTypeChgRecorder.setOldValue(boId, boVsOrgTypeStdId.get(boId));
                });
    }

    // Joins every add entry's bsed and establishment date into one line under a daylight-saving
    // marker, then logs the JVM default zone. An empty list logs only the marker and empty braces.
    private void logAddEstablishmentDate(List<DynamicObject> dynamicObjectList) {
        String message = dynamicObjectList.stream()
                .map(dy -> "[entry bsed:" + dy.getDate("bsed") + ", establishment date: " + dy.getDate("establishmentdate") + "]")
                .collect(Collectors.joining("], ", "check_effect_daylight_saving_time {", "}"));
        LOGGER.info(message);
        LOGGER.info(ZoneId.systemDefault().toString());
    }

    // The constructors are private, so every instance comes from these factories, and each factory
    // runs the full constructor pipeline. This one passes no entry array, no open-api flag and no
    // root-change data.
    public static BatchEffectService createBatchEffectService(DynamicObject bill) {
        return new BatchEffectService(bill, null, null);
    }

    // The only factory that supplies ChangeRootData, which later reaches the org-team sync model.
    public static BatchEffectService createRootChangeServices(DynamicObject bill, DynamicObject[] entryOrg, ChangeRootData changeRootData) {
        return new BatchEffectService(bill, entryOrg, null, changeRootData);
    }

    public static BatchEffectService createBatchEffectService(DynamicObject bill, DynamicObject[] entryOrg) {
        return new BatchEffectService(bill, entryOrg, null);
    }

    // The only factory that passes openApiFlag through to OrgHisParamCreator.
    public static BatchEffectService createBatchEffectService(DynamicObject bill, DynamicObject[] entryOrg, String openApiFlag) {
        return new BatchEffectService(bill, entryOrg, openApiFlag);
    }

    // Runs the numbered steps after the constructor. Org-team and org-team-structure bundles are
    // pulled out of the version lists and handled by the org-team sync instead. Plugins may then
    // reshape the admin-org bundles, and the history version change runs inline or on the pool.
    // Steps 9 to 11 follow immediately, so on the pooled path they can run before the version
    // change finishes. After-effect plugins run before the org-team steps here.
    public void saveAdminOrg() {
        timeLogger.start();
        // 6. 版本拆分
        List<HisVersionParamBo> effectingVersionList = orgHisParamCreator.createEffectingVersionList();
        List<HisVersionParamBo> invalidVersionList = orgHisParamCreator.createInvalidVersionList();

        // 6.1 不参与版本拆分的表数据(组织团队)
        OtHisVersion otHisVersion = removeOtVersion(effectingVersionList, invalidVersionList);
        timeLogger.check("before SaveAdminOrgExtend orgteam");
        // 6.2 用户扩展可调整参与版本拆分的表
        SaveAdminOrgExtend(effectingVersionList, invalidVersionList);
        timeLogger.check("before SaveAdminOrgExtend orgteam");

        // 7. 打印版本信息
        logHisVersion(effectingVersionList, invalidVersionList);

        // 8. 调用版本变更，组织历史数据变更成新版本
        if (effectingVersionList.size() + invalidVersionList.size() >= PARALLEL_THRESHOLD_SIZE) {
            LOGGER.info("Effective admin org is parallel processing");
            // The pooled task fills versionRecorder and the timer from another thread. The list it
            // returns is reached through getCompanyChangeOrgList.
            futureCompanyChangeOrgList = BATCH_EFFECT_THREAD_POOL.submit(() -> handleBatchHisVersionChange(effectingVersionList, invalidVersionList));
        } else {
            handleBatchHisVersionChange(effectingVersionList, invalidVersionList);
        }

        timeLogger.check("before AfterAdminEffectExtend");
        AfterAdminEffectExtend(effectingVersionList, invalidVersionList);
        timeLogger.check("before AfterAdminEffectExtend");

        // 9. 组织团队生效
        timeLogger.check("before effect orgteam");
        // The first-version map comes from OrgHisParamCreator, not from the bundle arrays that
        // plugins may have replaced.
        effectOrgTeam(otHisVersion, orgHisParamCreator.getFirstVersionMap());
        timeLogger.check("after effect orgteam");

        timeLogger.check("before effectOrgTeamExtend");
        // 10. 扩展插件产生的组织团队生效
        effectOrgTeamExtend(adminOrgList2OtListExtend);
        timeLogger.check("before effectOrgTeamExtend");

        // 11. 按结构及排序码版本更新组织和组织团队数据
        timeLogger.check("before performanceOpt0804Process");
        // Receives the same list the version change used. When it has no struct or sort-code
        // bundle, the matching id set is null.
        performanceOpt0804Process(effectingVersionList);
        timeLogger.check("after performanceOpt0804Process");
    }

    // Same steps as saveAdminOrg, but the history version change always runs inline on this
    // thread, and after-effect plugins run last, after the org-team and structure updates. Below
    // the threshold this also assigns companyChangeOrgList. No future is created here.
    public void saveAdminOrgWithMultiCaster() {
        timeLogger.start();
        // 6. 版本拆分
        List<HisVersionParamBo> effectingVersionList = orgHisParamCreator.createEffectingVersionList();
        List<HisVersionParamBo> invalidVersionList = orgHisParamCreator.createInvalidVersionList();

        // 6.1 不参与版本拆分的表数据(组织团队)
        OtHisVersion otHisVersion = removeOtVersion(effectingVersionList, invalidVersionList);
        timeLogger.check("before SaveAdminOrgExtend orgteam");
        // 6.2 用户扩展可调整参与版本拆分的表
        SaveAdminOrgExtend(effectingVersionList, invalidVersionList);
        timeLogger.check("before SaveAdminOrgExtend orgteam");

        // 7. 打印版本信息
        logHisVersion(effectingVersionList, invalidVersionList);

        // 8. 调用版本变更，组织历史数据变更成新版本
        handleBatchHisVersionChange(effectingVersionList, invalidVersionList);

        // 9. 组织团队生效
        timeLogger.check("before effect orgteam");
        effectOrgTeam(otHisVersion, orgHisParamCreator.getFirstVersionMap());
        timeLogger.check("after effect orgteam");

        timeLogger.check("before effectOrgTeamExtend");
        // 10. 扩展插件产生的组织团队生效
        effectOrgTeamExtend(adminOrgList2OtListExtend);
        timeLogger.check("before effectOrgTeamExtend");

        // 11. 按结构及排序码版本更新组织和组织团队数据
        timeLogger.check("before performanceOpt0804Process");
        performanceOpt0804Process(effectingVersionList);
        timeLogger.check("after performanceOpt0804Process");

        timeLogger.check("before AfterAdminEffectExtend");
        AfterAdminEffectExtend(effectingVersionList, invalidVersionList);
        timeLogger.check("before AfterAdminEffectExtend");
    }

    // Builds a plugin proxy for the after-effect extension point, with a default implementation.
    // Registered plugins get the bill, every entry and a list they may fill. Any rows they add go
    // through saveExtendAdminAndOt as new admin-org versions with matching org teams. With no
    // plugins registered, the list stays empty and nothing is saved.
    private void AfterAdminEffectExtend(List<HisVersionParamBo> effectingVersionList, List<HisVersionParamBo> invalidVersionList) {
        PluginProxy<IAfterEffectAdminOrgService> iAfterEffectAdminOrgServicePluginProxy = PluginProxy.create(
                new DefaultAfterEffectAdminOrgService(),
                IAfterEffectAdminOrgService.class,
                "kd.hr.homs.business.service.orgfast.async.ext.aftereffect"
        );
        boolean hasExtendPlugins = iAfterEffectAdminOrgServicePluginProxy.getPlugins().size() != 0;
        List<DynamicObject> adminOrgList = new ArrayList<>();
        if (hasExtendPlugins) {
            iAfterEffectAdminOrgServicePluginProxy.callReplace(pluginObj -> {
                IAfterEffectAdminOrgService plugin = ((IAfterEffectAdminOrgService) pluginObj);
                LOGGER.info(String.format("proxy plugin: %s", plugin.getClass()));
                long startTime = System.currentTimeMillis();
                LOGGER.info("before callReplace IAfterEffectAdminOrgService::afterEffectAdminOrg");
                // The plugin adds rows to this local list. The list is the only channel back to
                // this method.
                plugin.afterEffectAdminOrg(effectBillBo.billData.getBill(), effectBillBo.billData.getAllEntry(), adminOrgList);
                long endTime = System.currentTimeMillis();
                LOGGER.info("after callReplace IAfterEffectAdminOrgService::afterEffectAdminOrg cost : [{}]", endTime - startTime);
                return null;
            });
        }
        LOGGER.info("adminOrgList size : {}", adminOrgList.size());
        if (!adminOrgList.isEmpty()) {
            saveExtendAdminAndOt(adminOrgList);
        }
    }

    // Groups struct add, change and delete entries by structure project and loads each project's
    // virtual-org flag. It then saves one OtherStructEntity per project with enable "1", the
    // bill's effect date and the delete flag false. A project id missing from the query counts as
    // not including virtual orgs. With no struct entries, it returns before querying.
    public void saveOtherStruct() {

        Function<StructEntryData, OtherStructVO> synValueBiConsumer = getStructEntryDataToOtherStructVOFunction();

        Map<Long, List<StructEntryData>> structProjectVsStructEntryDataList = Stream.of(
                        effectBillBo.billData.getStructAddEntry(),
                        effectBillBo.billData.getStructChgEntry(),
                        effectBillBo.billData.getStructDeleteEntry()
                ).flatMap(Collection::stream)
                .collect(Collectors.groupingBy(StructEntryData::getStructProjectId));

        if (structProjectVsStructEntryDataList.size() == 0) {
            return;
        }

        DynamicObject[] structProjects = StructProjectRepository.getInstance().queryByPks(
                "id, isincludevirtualorg",
                structProjectVsStructEntryDataList.keySet());

        // Keyed by project id. queryByPks looks rows up by primary key, so one row comes back per
        // id.
        Map<Long, Boolean> idVsStructProject = Arrays.stream(structProjects)
                .collect(Collectors.toMap(
                        dy -> dy.getLong("id"),
                        dy->dy.getBoolean("isincludevirtualorg")));

        structProjectVsStructEntryDataList.forEach((structProjectId, structEntryDataList) -> {
            LOGGER.info(String.format("saveOtherStruct with structproject: %s", structProjectId));
            boolean isIncludeVirtualOrg = idVsStructProject.getOrDefault(structProjectId, Boolean.FALSE);

            List<OtherStructVO> otherStructVOList = structEntryDataList.stream()
                    .map(synValueBiConsumer)
                    .collect(Collectors.toList());

            // Every group from groupingBy is non-empty, so this check only matters if the mapping
            // were changed to filter.
            if (otherStructVOList.size() != 0) {
                OtherStructEntity otherStructEntity = new OtherStructEntity(otherStructVOList);
                otherStructEntity.setStructProjectId(structProjectId);
                otherStructEntity.setEnable("1");
                otherStructEntity.setEffectDate(effectBillBo.billData.getEffectDate());
                otherStructEntity.setIncludeVirtual(isIncludeVirtualOrg);
                otherStructEntity.setDeleteFlag(Boolean.FALSE);
                new OtherStructService(otherStructEntity).saveOtherStruct();
            }
        });
    }

    // Maps one struct entry to the VO OtherStructService expects: change type, org bo and the
    // parent in the structure project.
    private Function<StructEntryData, OtherStructVO> getStructEntryDataToOtherStructVOFunction() {
        return structEntryData -> {
            OtherStructVO otherStructVO = new OtherStructVO();
            otherStructVO.setChangeTypeId(structEntryData.getChangeType());
            otherStructVO.setOrgId(structEntryData.getOrgBo());
            otherStructVO.setParentId(structEntryData.getStructProjectParentId());
            return otherStructVO;
        };
    }

    // Saves plugin-supplied admin orgs. Each row is copied into a new haos_adminorgdetail object
    // with a fresh id, and all copies go into one bundle and one version change. The org-team rows
    // whose id equals one of the plugin bos are then loaded and merged with the admin fields. They
    // take the new version id and a prefixed number and are synced under structure project 1010.
    // boidToAdminDy throws on a duplicate bo.
    private void saveExtendAdminAndOt(List<DynamicObject> adminOrgList) {
        HRBaseServiceHelper adminServiceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        List<DynamicObject> adminEffectingList = new ArrayList<>(adminOrgList.size());
        IdCreator idCreator = new IdCreator();
        Map<Long, Long> boidToId = Maps.newHashMapWithExpectedSize(adminOrgList.size());
        for (DynamicObject dy : adminOrgList) {
            DynamicObject dynamicObject = adminServiceHelper.generateEmptyDynamicObject();
            HRDynamicObjectUtils.copy(dy, dynamicObject);
            // The id is replaced, so the version change works on copies with new ids while the
            // plugin's own objects keep theirs. boidToId keeps the last id when two rows share a
            // bo.
            dynamicObject.set("id", idCreator.getId());
            adminEffectingList.add(dynamicObject);
            boidToId.put(dynamicObject.getLong("boid"), dynamicObject.getLong("id"));
        }
        HisVersionParamBo adminEffectingHisBo =
                AdminOrgHisServiceHelper.getHisVersionParam(adminEffectingList.toArray(new DynamicObject[0]),
                        "haos_adminorgdetail", false);
        List<HisVersionParamBo> hisBoList = new ArrayList<>();
        hisBoList.add(adminEffectingHisBo);
        batchVersionChangeRespDataHisResponse(hisBoList);

        List<DynamicObject> result = new ArrayList<>(adminOrgList.size());
        List<Long> boid = adminOrgList.stream().map(adm -> adm.getLong("boid")).collect(Collectors.toList());
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgteam");
        // Matches org-team ids against admin-org bo ids. A bo with no org-team row of that id
        // produces no org team here.
        DynamicObject[] otArray = serviceHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", boid)});
        Map<Long, DynamicObject> boidToAdminDy = adminOrgList.stream().collect(Collectors.toMap(adm -> adm.getLong("boid"), adm -> adm));
        for (DynamicObject ot : otArray) {
            DynamicObject adminOrgTeam = serviceHelper.generateEmptyDynamicObject();
            HRDynamicObjectUtils.copy(ot, adminOrgTeam);
            // Org-team fields are copied first and admin-org fields second, so same-named admin
            // fields override. The id and number are then set explicitly.
            HRDynamicObjectUtils.copy(boidToAdminDy.get(ot.getLong("boid")), adminOrgTeam);
            adminOrgTeam.set("id", boidToId.get(ot.getLong("boid")));
            adminOrgTeam.set("number", OrgTeamSynService.getNumberByPrefixId(1010L) + "_" + adminOrgTeam.getString("number"));
            result.add(adminOrgTeam);
        }
        BatchSynModel batchSynModel = new BatchSynModel();
        batchSynModel.setNewList(Collections.emptyList());
        batchSynModel.setStrucrProjectId(1010L);
        batchSynModel.setSaveList(result);
        OrgTeamBatchSynService orgTeamBatchSynService = new OrgTeamBatchSynService();
        orgTeamBatchSynService.setBatchSynModel(batchSynModel);
        orgTeamBatchSynService.syn();
        // hisBoList holds only the detail bundle, so both id sets that step 11 derives from it are
        // null here.
        performanceOpt0804Process(hisBoList);
    }

    // Creates an org team for each admin org a before-save plugin returned through
    // adminOrgList2OtList. Org-team business fields come from the admin org, creation and init
    // fields come from MethodHelper, and the creator comes from the bill. The team is then synced
    // under project 1010 with this instance's event id. A null or empty list does nothing.
    private void effectOrgTeamExtend(List<DynamicObject> adminOrgList) {
        if (CollectionUtils.isEmpty(adminOrgList)) {
            return;
        }

        String numberPrefix = OrgTeamSynService.getOrgTeamNumberPrefix(1010L);
        List<DynamicObject> saveList = adminOrgList.stream().map(adminOrg -> {
            DynamicObject newOt = OTQueryRepository.getInstance().genEmptyDy();
            OrgTeamSynService.getInstance().synOrgTeamBizFields(newOt, adminOrg, numberPrefix);
            MethodHelper.setCreateTime(newOt);
            MethodHelper.setInitFields(newOt);
            newOt.set("firstbsed", adminOrg.get("bsed"));
            newOt.set("creator", effectBillBo.billData.getCreator());

            // Set after the field-sync and init helpers, so the team always takes the admin org's
            // id and bo id, whatever those helpers wrote.
            newOt.set("id", adminOrg.getLong("id"));
            newOt.set("boid", adminOrg.getLong("boid"));
            return newOt;
        }).collect(Collectors.toList());


        OrgTeamBatchSynService orgTeamBatchSynService = new OrgTeamBatchSynService();
        BatchSynModel batchSynModel = new BatchSynModel();
        batchSynModel.setStrucrProjectId(1010L);
        batchSynModel.setEventId(getEventId());
        batchSynModel.setSaveList(saveList);
        batchSynModel.setNewList(Collections.emptyList());
        orgTeamBatchSynService.setBatchSynModel(batchSynModel);
        orgTeamBatchSynService.syn();
    }

    /**
     * 按生效版本中结构、排序码变更的组织，更新行政组织及组织团队的相关数据
     */
    private void performanceOpt0804Process(List<HisVersionParamBo> effectingVersionList) {
        // May be null when the effecting list has no struct bundle. The sort-code set below
        // behaves the same way.
        Set<Long> updateStructAdminOrgIdSet = filterStructAdminOrgId(effectingVersionList);
        Set<Long> updateSortCodeAdminOrgIdSet = filterSortCodeAdminOrgId(effectingVersionList);

        PerformanceOptimization0804DataHelper adminOrgPerformanceOptimization0804DataHelper
                = new AdminOrgPerformanceOptimization0804DataHelper();
        adminOrgPerformanceOptimization0804DataHelper.setUpdateStructAdminOrgIdSet(updateStructAdminOrgIdSet);
        adminOrgPerformanceOptimization0804DataHelper.setUpdateSortCodeAdminOrgIdSet(updateSortCodeAdminOrgIdSet);
        adminOrgPerformanceOptimization0804DataHelper.update();

        OrgTeamPerformanceOptimization0804DataHelper orgTeamPerformanceOptimization0804DataHelper
                = new OrgTeamPerformanceOptimization0804DataHelper();
        orgTeamPerformanceOptimization0804DataHelper.setUpdateStructAdminOrgIdSet(updateStructAdminOrgIdSet);
        orgTeamPerformanceOptimization0804DataHelper.setUpdateSortCodeAdminOrgIdSet(updateSortCodeAdminOrgIdSet);
        orgTeamPerformanceOptimization0804DataHelper.update();
    }

    private Set<Long> filterSortCodeAdminOrgId(List<HisVersionParamBo> effectingVersionList) {
        return getAdminOrgIdSet(effectingVersionList, AdminOrgHisDynKey.ADMIN_SORT_KEY.getDynKey());
    }

    private Set<Long> filterStructAdminOrgId(List<HisVersionParamBo> effectingVersionList) {
        return getAdminOrgIdSet(effectingVersionList, AdminOrgHisDynKey.ADMIN_STRUCT_KEY.getDynKey());
    }

    // Finds any effecting bundle for the given entity number and collects the adminorg.id of each
    // of its history rows. With several matching bundles, findAny picks one. It returns null, not
    // an empty set, when none match.
    private Set<Long> getAdminOrgIdSet(List<HisVersionParamBo> effectingVersionList, String entityNumber) {
        Optional<HisVersionParamBo> matchedHisVersionParamBoOpt = effectingVersionList.stream()
                .filter(hisVersionParamBo -> entityNumber.equals(hisVersionParamBo.getEntityNumber())).findAny();

        return matchedHisVersionParamBoOpt
                .map(hisVersionParamBo -> Arrays.stream(hisVersionParamBo.getHisDyns())
                        .map(struct -> struct.getLong("adminorg.id")).collect(Collectors.toSet()))
                .orElse(null);
    }

    // Runs only when a before-save plugin is registered. First versions are captured per bo while
    // the arrays are still as OrgHisParamCreator built them. The plugin then sees all admin-org
    // rows from both lists, and those rows are split back into the bundles. With no plugin, the
    // lists are left exactly as created.
    private void SaveAdminOrgExtend(List<HisVersionParamBo> effectingVersionList,
            List<HisVersionParamBo> invalidVersionList) {
        PluginProxy<IBatchEffectServiceExtend> iBatchEffectServiceExtendPluginProxy = PluginProxy.create(
                new DefaultBatchEffectServiceExtend(),
                IBatchEffectServiceExtend.class,
                "kd.hr.homs.business.service.batcheffect.BatchEffectService.saveAdminOrg.beforeSave"
        );
        boolean hasExtendPlugins = iBatchEffectServiceExtendPluginProxy.getPlugins().size() != 0;
        if (hasExtendPlugins) {
            // Must be read before dispatchAdminOrgList replaces hisDyns, because first-version ids
            // are aligned with the original array by index.
            Map<Long, Long> boVsFirstId = getBoVsFirstId(effectingVersionList);

            List<DynamicObject> adminOrgList = getAdminOrgList(effectingVersionList, invalidVersionList);

            beforeSaveAdminOrgExtend(adminOrgList, iBatchEffectServiceExtendPluginProxy);

            dispatchAdminOrgList(adminOrgList, boVsFirstId, effectingVersionList, invalidVersionList);
        }
    }

    private Predicate<HisVersionParamBo> matchAdminOrgHisVersionParamBo() {
        return hisVersionParamBo -> AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey().equals(hisVersionParamBo.getEntityNumber());
    }

    // Pairs firstVersionIds[i] with the bo of hisDyns[i] in the effecting admin-org bundle. For
    // example, bos [7, 9] with ids [70, 90] give {7=70, 9=90}. A null id array or a missing bundle
    // gives an empty map, and toMap throws on a repeated bo.
    private Map<Long, Long> getBoVsFirstId(List<HisVersionParamBo> effectingVersionList) {
        Optional<HisVersionParamBo> effectingAdminOrgHisVersionParamBoOpt = effectingVersionList.stream()
                .filter(matchAdminOrgHisVersionParamBo()).findAny();
        if (effectingAdminOrgHisVersionParamBoOpt.isPresent()) {
            DynamicObject[] hisDyns = effectingAdminOrgHisVersionParamBoOpt.get().getHisDyns();
            long[] firstVersionIds = effectingAdminOrgHisVersionParamBoOpt.get().getFirstVersionIds();
            boolean hasFirstVersionIds = firstVersionIds != null;
            Map<Long, Long> boVsFirstId = new HashMap<>();

            if (hasFirstVersionIds) {
                boVsFirstId = IntStream.range(0, firstVersionIds.length).boxed()
                        .collect(Collectors.toMap(
                                i -> hisDyns[i].getLong("boid"),
                                i -> firstVersionIds[i]
                        ));
            }
            return boVsFirstId;
        }
        return new HashMap<>();
    }

    // Flattens the hisDyns of every admin-org bundle in both lists into one list, so the plugin
    // sees effecting and invalid rows together.
    private List<DynamicObject> getAdminOrgList(List<HisVersionParamBo> effectingVersionList,
            List<HisVersionParamBo> invalidVersionList) {
        return Stream.of(
                        effectingVersionList,
                        invalidVersionList
                ).flatMap(Collection::stream)
                .filter(matchAdminOrgHisVersionParamBo())
                .map(HisVersionParamBo::getHisDyns)
                .map(Arrays::stream)
                .flatMap(stream -> Streams.concat(stream))
                .collect(Collectors.toList());
    }

    // The plugin receives the bill, all entries and the admin-org rows, and may edit them in
    // place. Afterwards, whatever the plugin put into adminOrgList2OtList is kept for step 10 of
    // the save.
    private void beforeSaveAdminOrgExtend(List<DynamicObject> adminOrgList,
            PluginProxy<IBatchEffectServiceExtend> iBatchEffectServiceExtendPluginProxy) {
        BatchEffectBeforeArgs batchEffectBeforeArgs = new BatchEffectBeforeArgs();
        batchEffectBeforeArgs.setBill(effectBillBo.billData.getBill());
        batchEffectBeforeArgs.setEntryEntity(effectBillBo.billData.getAllEntry());
        batchEffectBeforeArgs.setAdminOrgList(adminOrgList);
        iBatchEffectServiceExtendPluginProxy.callReplace(pluginObj -> {
            IBatchEffectServiceExtend plugin = ((IBatchEffectServiceExtend) pluginObj);
            LOGGER.info(String.format("proxy plugin: %s", plugin.getClass()));
            LOGGER.info("before callReplace beforeSaveAdminOrgExtend");
            plugin.beforeSaveAdminOrg(batchEffectBeforeArgs);
            LOGGER.info("after callReplace beforeSaveAdminOrgExtend");
            return null;
        });
        this.adminOrgList2OtListExtend = batchEffectBeforeArgs.getAdminOrgList2OtList();
    }

    // Re-splits the admin-org rows by end date. A row ending on the 2999 date goes to the
    // effecting bundle, and any other row goes to the invalid bundle, whichever list it came from.
    // Each effecting row's first id comes from its bo, or 0 when the bo had none, such as a row
    // the plugin added. If a list has no admin-org bundle, its share of the rows is dropped.
    private void dispatchAdminOrgList(List<DynamicObject> adminOrgList, Map<Long, Long> boVsFirstId,
            List<HisVersionParamBo> effectingVersionList, List<HisVersionParamBo> invalidVersionList) {
        if (!CollectionUtils.isEmpty(adminOrgList)) {
            Date date2999 = HisEffDateCommonService.getInstance().getDate2999(null);
            Map<Boolean, List<DynamicObject>> isEffectingVsDy = adminOrgList.stream()
                    .collect(Collectors.groupingBy(dy -> date2999.equals(dy.getDate("bsled"))));
            List<DynamicObject> effectingDys = isEffectingVsDy.getOrDefault(Boolean.TRUE, Collections.emptyList());
            List<DynamicObject> invalidDys = isEffectingVsDy.getOrDefault(Boolean.FALSE, Collections.emptyList());

            long[] firstIds = effectingDys.stream().map(dy -> dy.getLong("boid"))
                    .map(bo -> boVsFirstId.getOrDefault(bo, 0L))
                    .mapToLong(firstId -> firstId)
                    .toArray();

            Optional<HisVersionParamBo> effectingHisParamBoOpt = effectingVersionList.stream()
                    .filter(matchAdminOrgHisVersionParamBo()).findAny();
            // The ids are built from effectingDys in the same order as the array set on the next
            // line, which keeps index i aligned.
            effectingHisParamBoOpt.ifPresent(effectingHisParamBo -> effectingHisParamBo.setFirstVersionIds(firstIds));
            effectingHisParamBoOpt.ifPresent(effectingHisParamBo -> effectingHisParamBo.setHisDyns(effectingDys.toArray(new DynamicObject[0])));

            Optional<HisVersionParamBo> invalidHisParamBoOpt = invalidVersionList.stream()
                    .filter(matchAdminOrgHisVersionParamBo()).findAny();
            invalidHisParamBoOpt.ifPresent(invalidHisParamBo -> invalidHisParamBo.setHisDyns(invalidDys.toArray(new DynamicObject[0])));

        }
    }

    // Sends effecting and invalid bundles as two separate version-change calls. Only the effecting
    // response feeds the company-change rows and the version recorder. The field is assigned only
    // below the threshold, because above it this method runs on the pool and its return value
    // reaches callers through the future.
    private List<DynamicObject> handleBatchHisVersionChange(List<HisVersionParamBo> effectingVersionList,
            List<HisVersionParamBo> invalidVersionList) {
        timeLogger.check("before effecting version batchHisVersionChange");
        HisResponse<BatchVersionChangeRespData> batchVersionChangeRespData = batchVersionChangeRespDataHisResponse(
                effectingVersionList);
        timeLogger.check("after effecting version batchHisVersionChange");
        timeLogger.check("before invalid version batchHisVersionChange");
        batchVersionChangeRespDataHisResponse(invalidVersionList);
        timeLogger.check("after invalid version batchHisVersionChange");

        // Stays empty when the effecting response carries no data.
        List<DynamicObject> companyChangeDataList = new ArrayList<>(16);
        if (batchVersionChangeRespData.getData() != null) {
            companyChangeDataList = handleCompanyChangeData(batchVersionChangeRespData.getData().getVersionChangeRespDataList());
        }
        // Must run before setEntryAfterValue or changeAddOrgVId read versionRecorder.
        recordVersion(batchVersionChangeRespData);
        if (effectingVersionList.size() + invalidVersionList.size() < PARALLEL_THRESHOLD_SIZE) {
            LOGGER.info("Handle company change data is parallel processing");
            this.companyChangeOrgList = companyChangeDataList;
        }
        return companyChangeDataList;
    }

    private void logHisVersion(List<HisVersionParamBo> effectingVersionList,
            List<HisVersionParamBo> invalidVersionList) {
        LogUtil logUtil = new LogUtil(LOGGER);
        logUtil.infoHisVersion(effectingVersionList);
        logUtil.infoHisVersion(invalidVersionList);
    }

    // Removes from each list the first bundle for haos_adminorgteam, then the first for
    // haos_adminorgstructure, and collects their rows for the org-team sync. Each search returns
    // right after its remove, so the shifted indexes are never visited. Only one bundle per entity
    // and list is removed, and a second bundle for the same entity stays in the list.
    private OtHisVersion removeOtVersion(List<HisVersionParamBo> effectingVersionList, List<HisVersionParamBo> invalidVersionList) {
        OtHisVersion otHisVersion = new OtHisVersion();

        Function<List<HisVersionParamBo>, List<DynamicObject>> removeAndGetLOtList = versionList -> {
            for (int i = 0; i < versionList.size(); i++) {
                HisVersionParamBo hisVersionParamBo = versionList.get(i);
                if ("haos_adminorgteam".equals(hisVersionParamBo.getEntityNumber())) {
                    versionList.remove(i);
                    return Arrays.asList(hisVersionParamBo.getHisDyns());
                }
            }
            return Collections.emptyList();
        };

        otHisVersion.otList.addAll(removeAndGetLOtList.apply(effectingVersionList));
        otHisVersion.otList.addAll(removeAndGetLOtList.apply(invalidVersionList));

        Function<List<HisVersionParamBo>, List<DynamicObject>> removeAndGetLOtStructList = versionList -> {
            for (int i = 0; i < versionList.size(); i++) {
                HisVersionParamBo hisVersionParamBo = versionList.get(i);
                if ("haos_adminorgstructure".equals(hisVersionParamBo.getEntityNumber())) {
                    versionList.remove(i);
                    return Arrays.asList(hisVersionParamBo.getHisDyns());
                }
            }
            return Collections.emptyList();
        };

        otHisVersion.otStructList.addAll(removeAndGetLOtStructList.apply(effectingVersionList));
        otHisVersion.otStructList.addAll(removeAndGetLOtStructList.apply(invalidVersionList));

        return otHisVersion;
    }

    // Holds the org-team rows and org-team structure rows that removeOtVersion took out of the
    // version lists.
    static class OtHisVersion {

        List<DynamicObject> otList = new ArrayList<>();
        List<DynamicObject> otStructList = new ArrayList<>();
    }

    // Builds one org-team row per master history version and sorts it into a scene. Index 0 holds
    // new teams, 1 info changes, 2 parent changes and 3 status changes. Membership in the add set
    // wins regardless of end date. Other rows count only when they end on the 2999 date, checked
    // in the order parent, enable, disable, info. A bo in both the parent and disable sets lands
    // only in index 2. Rows matching nothing are left out.
    private void effectOrgTeam(OtHisVersion otHisVersion, Map<Long, Long> firstVersionMap) {

        Date date2999 = MethodHelper.getDate2999();

        // 1. 创建
        Set<Long> addBoSet = effectBillBo.billData.getAddBoSet();
        // 2. 上级变更
        Set<Long> parentBoSet = effectBillBo.billData.getParentBoSet();
        // 3. 停用
        Set<Long> disableBoSet = effectBillBo.billData.getDisableBoSet();
        // 4. 基本信息
        Set<Long> infoBoSet = effectBillBo.billData.getInfoBoSet();

        // Raw generic array, indexed by scene as listed above. Each slot starts as an empty list
        // so the setters below never receive null.
        List<DynamicObject>[] sceneVsDyList = new List[4];
        for (int i = 0; i < sceneVsDyList.length; i++) {
            sceneVsDyList[i] = new ArrayList<>();
        }
        for (DynamicObject adOrg : this.hisMasterDyList) {
            // Uses a sub-type of haos_orgteamquery with only the listed fields. It is looked up
            // again for every master row.
            DynamicObject ot = createOt(adOrg, EntityMetadataCache.
                    getSubDataEntityType("haos_orgteamquery", Arrays.asList(
                            "id", "boid",
                            "parentid",
                            "bsed", "bsled", "structnumber",
                            "enable", "billenable"))
            );
            long otBo = ot.getLong("boid");
            // Null for every bo except the one taken from the bill in setOrgIdToBillEnableMap.
            ot.set("billenable", orgIdToBillEnableMap.get(otBo));
            if (addBoSet.contains(ot.getLong("id")) || addBoSet.contains(otBo)) {
                // 1. 创建
                sceneVsDyList[0].add(ot);
            } else if (date2999.equals(ot.getDate("bsled"))) {
                if (parentBoSet.contains(otBo)) {
                    // 2. 上级变更
                    sceneVsDyList[2].add(ot);
                } else if (enableEntryOrgIdSet.contains(otBo)) {
                    ot.set("enable", "1");
                    sceneVsDyList[3].add(ot);
                } else if (disableBoSet.contains(otBo)) {
                    // 3. 停用
                    ot.set("enable", "0");
                    sceneVsDyList[3].add(ot);
                } else if (infoBoSet.contains(otBo)) {
                    // 4. 基本信息
                    sceneVsDyList[1].add(ot);
                }
            }
        }
        OrgTeamBatchSynService orgTeamBatchSynService = new OrgTeamBatchSynService();
        BatchSynModel batchSynModel = new BatchSynModel();
        batchSynModel.setStrucrProjectId(1010L);
        batchSynModel.setEventId(getEventId());
        batchSynModel.setSaveList(otHisVersion.otList);
        batchSynModel.setFirstVersionMap(firstVersionMap);
        batchSynModel.setChangeRootData(effectBillBo.billData.getChangeRootData());
        // 新建组织团队的组织bo 关联结构bo
        Map<Long, Long> newAdOrgBoVsStructBo = otHisVersion.otStructList.stream()
                .filter(otStruct -> addBoSet.contains(MethodHelper.smartGetId(otStruct, "orgteam")))
                .filter(otStruct -> date2999.equals(otStruct.getDate("bsled")))
                .collect(Collectors.toMap(
                        otStruct -> MethodHelper.smartGetId(otStruct, "orgteam"),
                        otStruct -> otStruct.getLong("id")));
        batchSynModel.setNewOtBoVsStructBo(newAdOrgBoVsStructBo);
        batchSynModel.setNewList(sceneVsDyList[0]);
        batchSynModel.setStatusChgList(sceneVsDyList[3]);
        batchSynModel.setChgInfoList(sceneVsDyList[1]);
        batchSynModel.setChgParentList(sceneVsDyList[2]);
        batchSynModel.setStrucrProjectId(1010L);
        orgTeamBatchSynService.setBatchSynModel(batchSynModel);
        // Adds the four scene lists. At or above the threshold the sync is handed to the pool with
        // execute, which does not wait, so this method and the save return before the org-team
        // sync completes.
        if (batchSynModel.getNewList().size() + batchSynModel.getStatusChgList().size() + batchSynModel.getChgInfoList().size()
                + batchSynModel.getChgParentList().size() >= PARALLEL_THRESHOLD_SIZE) {
            LOGGER.info("Effective org team is parallel processing");
            BATCH_EFFECT_THREAD_POOL.execute(orgTeamBatchSynService::syn);
        } else {
            orgTeamBatchSynService.syn();
        }
    }

    // Copies the id, bo, parent org id and struct number from the admin-org version.
    // LocalDateRangeUtils then copies the effective range, so bsed and bsled match the source
    // version.
    private DynamicObject createOt(DynamicObject adOrg, DynamicObjectType otDt) {

        DynamicObject ot = new DynamicObject(otDt);
        ot.set("id", adOrg.get("id"));
        ot.set("boid", adOrg.get("boid"));
        ot.set("parentid", adOrg.get("parentorg.id"));
        ot.set("structnumber", adOrg.get("structnumber"));
        LocalDateRangeUtils.synEffectRange(adOrg, ot);
        return ot;
    }

    // Every bundle is sent with atomic transaction off and with this instance's event id, so all
    // versions written for one bill share that id.
    private HisResponse<BatchVersionChangeRespData> batchVersionChangeRespDataHisResponse(List<HisVersionParamBo> hisBoList) {
        HisVersionParamListBo hisVersionParamListBo =
                new HisVersionParamListBo();
        hisVersionParamListBo.setAtomicTrans(false);
        hisVersionParamListBo.setEventId(this.eventId);
        hisVersionParamListBo.setListHisVersionParamBo(hisBoList);
        return HisModelController.getInstance().batchHisVersionChange(hisVersionParamListBo);
    }

    // Records the new version ids for the bill's orgs from five history entities. A row counts
    // only if its org id is in the bill's bo set and its own id differs from its bo id.
    // Master-data rows are matched by bo, and the other four entities by adminorg.id. A missing
    // response data leaves the recorder untouched.
    private void recordVersion(HisResponse<BatchVersionChangeRespData> batchVersionChangeRespData) {
        Set<Long> entryOrgIdSet = effectBillBo.billData.getAllBoSet();
        List<String> checkEntityNumberList = Arrays.asList(
                "haos_adminorggroup", "haos_adminorgdetail",
                "haos_adminorgstruct", "haos_adminorgcompany", "haos_adminorgdepartment");
        Optional.ofNullable(batchVersionChangeRespData.getData())
                .ifPresent(data -> data.getVersionChangeRespDataList().stream()
                        .filter(versionChangeRespData ->
                                checkEntityNumberList.contains(versionChangeRespData.getEntityNumber()))
                        .forEach(versionChangeRespData -> {
                            DynamicObject[] hisDyns = versionChangeRespData.getNewDynamicObjects();
                            String entityNumber = versionChangeRespData.getEntityNumber();
                            Function<DynamicObject, Long> orgIdGetter = getOrgIdGetter(entityNumber);
                            if (hisDyns != null && hisDyns.length > 0) {
                                Arrays.stream(hisDyns)
                                        .filter(hisDy -> entryOrgIdSet.contains(orgIdGetter.apply(hisDy)))
                                        .filter(dy -> dy.getLong("id") != dy.getLong("boid"))
                                        .forEach(hisDyn -> {
                                            switch (entityNumber) {
                                                case "haos_adminorgdetail":
                                                    versionRecorder.setMasterData(orgIdGetter.apply(hisDyn), hisDyn.getLong("id"));
                                                    break;
                                                case "haos_adminorgstruct":
                                                    versionRecorder.setStruct(orgIdGetter.apply(hisDyn), hisDyn.getLong("id"));
                                                    break;
                                                case "haos_adminorgcompany":
                                                    versionRecorder.setCompany(orgIdGetter.apply(hisDyn), hisDyn.getLong("id"));
                                                    break;
                                                case "haos_adminorggroup":
                                                    versionRecorder.setGroup(orgIdGetter.apply(hisDyn), hisDyn.getLong("id"));
                                                    break;
                                                case "haos_adminorgdepartment":
                                                    versionRecorder.setDepartment(orgIdGetter.apply(hisDyn), hisDyn.getLong("id"));
                                                    break;
                                                default:
                                                    break;
                                            }
                                        });
                            }
                        }));

    }

    // The detail entity identifies its org by boid, and the four sub-entities by adminorg.id. Any
    // other entity number throws. recordVersion filters to the five supported numbers before
    // calling this, so it never reaches the throw.
    private Function<DynamicObject, Long> getOrgIdGetter(String entityNumber) {
        switch (entityNumber) {
            case "haos_adminorgcompany":
            case "haos_adminorggroup":
            case "haos_adminorgdepartment":
            case "haos_adminorgstruct":
                return dynamicObject -> dynamicObject.getLong("adminorg.id");
            case "haos_adminorgdetail":
                return dynamicObject -> dynamicObject.getLong("boid");
            default:
                throw new RuntimeException("un support type");
        }
    }

    //================ after business

    public void synOrgUnitByHR() {
        // Passes the effecting org version of every bill entry to the changed-unit sync in one
        // array, without separating adds, disables or enables.
        DynamicObject[] dyArray = this.effectBillBo.getBillEntryEffectingHisData().stream()
                .map(adminOrgData -> adminOrgData.orgDy)
                .toArray(DynamicObject[]::new);

        AdminOrgUnitSyncService.getInstance().syncOrgChgUnit(dyArray);
    }

    // Splits the effecting versions by whether their bo belongs to an add or disable entry. That
    // group is created through syncOrgUnit. The rest are split again on enableEntryOrgIdSet: bos
    // in it go to syncEnableBaseOrg and all others to syncOrgChgUnit, so no version is sent to
    // both.
    public void synOrgUnit() {
        Set<Long> addAndDisableOrgIdSet = Stream.of(
                effectBillBo.billData.getAddEntry(), effectBillBo.billData.getDisableEntry())
                .flatMap(Collection::stream)
                .map(dynamicObject -> dynamicObject.getLong("adminorg.boid"))
                .collect(Collectors.toSet());
        Map<Boolean, List<DynamicObject>> isAddOrDisableVsDyList = this.effectBillBo.getBillEntryEffectingHisData().stream()
                .map(adminOrgData -> adminOrgData.orgDy)
                .collect(Collectors.groupingBy(orgDy -> addAndDisableOrgIdSet.contains(orgDy.getLong("boid"))));
        // 新建组织组织实体
        AdminOrgUnitSyncService.getInstance().syncOrgUnit(
                isAddOrDisableVsDyList.getOrDefault(Boolean.TRUE, Collections.emptyList()).toArray(new DynamicObject[0]));
        // 变更组织实体
        List<DynamicObject> updateUnitOrg = isAddOrDisableVsDyList.getOrDefault(Boolean.FALSE, Collections.emptyList());
        AdminOrgUnitSyncService.getInstance().syncOrgChgUnit(
                updateUnitOrg.stream()
                        .filter(org -> !enableEntryOrgIdSet.contains(org.getLong("boid")))//FIXME 这个地方可以单独抽出来，不必非放在这里。
                        .toArray(DynamicObject[]::new));
        // 启用基层组织实体
        AdminOrgUnitSyncService.getInstance().syncEnableBaseOrg(
                updateUnitOrg.stream()
                        .filter(org -> enableEntryOrgIdSet.contains(org.getLong("boid")))
                        .toArray(DynamicObject[]::new));
    }

    public void synAddDisableOrgUnit() {
        // Despite the variable name, the set is built from add entries only, so only versions of
        // added orgs reach syncOrgAddDisableUnit. Every other version is ignored.
        Set<Long> addAndDisableOrgIdSet = Stream.of(effectBillBo.billData.getAddEntry())
                .flatMap(Collection::stream)
                .map(dynamicObject -> dynamicObject.getLong("adminorg.boid"))
                .collect(Collectors.toSet());
        Map<Boolean, List<DynamicObject>> isAddOrDisableVsDyList = this.effectBillBo.getBillEntryEffectingHisData()
                .stream()
                .map(adminOrgData -> adminOrgData.orgDy)
                .collect(Collectors.groupingBy(orgDy -> addAndDisableOrgIdSet.contains(orgDy.getLong("boid"))));
        // 新建组织组织实体
        AdminOrgUnitSyncService.getInstance().syncOrgAddDisableUnit(
                isAddOrDisableVsDyList.getOrDefault(Boolean.TRUE, Collections.emptyList()).toArray(new DynamicObject[0]));
    }

    // Selects the effecting versions of orgs in parent-change or info entries and sends them to
    // the change-disable unit sync. Versions of other orgs are not sent.
    public void synChangeDisableOrgUnit() {
        Set<Long> changeOrgIdSet = Stream.of(
                effectBillBo.billData.getParentEntry(), effectBillBo.billData.getInfoEntry())
                .flatMap(Collection::stream)
                .map(dynamicObject -> dynamicObject.getLong("adminorg.boid"))
                .collect(Collectors.toSet());
        Map<Boolean, List<DynamicObject>> updateVsDyList = this.effectBillBo.getBillEntryEffectingHisData().stream()
                .map(adminOrgData -> adminOrgData.orgDy)
                .collect(Collectors.groupingBy(orgDy -> changeOrgIdSet.contains(orgDy.getLong("boid"))));
        List<DynamicObject> updateUnitOrg = updateVsDyList.getOrDefault(Boolean.TRUE, Collections.emptyList());
        AdminOrgUnitSyncService.getInstance().syncOrgChangeDisableUnit(
                updateUnitOrg.toArray(new DynamicObject[0]));
    }

    // Same selection as synChangeDisableOrgUnit, sent to the change-enable unit sync instead.
    public void synChangeEnableOrgUnit() {
        Set<Long> changeOrgIdSet = Stream.of(
                effectBillBo.billData.getParentEntry(), effectBillBo.billData.getInfoEntry())
                .flatMap(Collection::stream)
                .map(dynamicObject -> dynamicObject.getLong("adminorg.boid"))
                .collect(Collectors.toSet());
        Map<Boolean, List<DynamicObject>> updateVsDyList = this.effectBillBo.getBillEntryEffectingHisData().stream()
                .map(adminOrgData -> adminOrgData.orgDy)
                .collect(Collectors.groupingBy(orgDy -> changeOrgIdSet.contains(orgDy.getLong("boid"))));
        List<DynamicObject> updateUnitOrg = updateVsDyList.getOrDefault(Boolean.TRUE, Collections.emptyList());
        AdminOrgUnitSyncService.getInstance().syncOrgChangeEnableUnit(
                updateUnitOrg.toArray(new DynamicObject[0]));
    }

    // Info entries whose change scene id is 1070, reduced to their org bos. The constructor and
    // synStrategy both call this, and each call recomputes the set from the current entries.
    private Set<Long> getEnableEntryOrgIdSet() {
        return effectBillBo.billData.getInfoEntry().stream()
                .filter(dynamicObject -> dynamicObject.getLong("changescene.id") == 1070L)
                .map(dynamicObject -> dynamicObject.getLong("adminorg.boid"))
                .collect(Collectors.toSet());
    }

    // Writes the five after-version ids recorded by recordVersion onto every bill entry and every
    // merge or split entry, looked up by the entry's org bo. The result is only meaningful after a
    // save has filled versionRecorder.
    public void setEntryAfterValue() {
        effectBillBo.billData.getAllEntry().forEach(entryDy -> {
            long orgId = entryDy.getLong("adminorg.boid");
            VersionHolder version = versionRecorder.getVersion(orgId);
            entryDy.set("afterbaseinfoid", version.masterData);
            entryDy.set("afterstructid", version.struct);
            entryDy.set("aftergroupid", version.group);
            entryDy.set("aftercompanyid", version.company);
            entryDy.set("afterdepartmentid", version.department);
        });
        effectBillBo.billData.getMergeSplitEntry().forEach(entryDy -> {
            long orgId = entryDy.getLong("adminorg.boid");
            VersionHolder version = versionRecorder.getVersion(orgId);
            entryDy.set("afterbaseinfoid", version.masterData);
            entryDy.set("afterstructid", version.struct);
            entryDy.set("aftergroupid", version.group);
            entryDy.set("aftercompanyid", version.company);
            entryDy.set("afterdepartmentid", version.department);
        });
    }

    // After-values are set before changeAddOrgVId rewrites ids of added orgs, and both entry lists
    // are persisted only after both in-memory updates.
    public void saveBillEntry() {
        setEntryAfterValue();
        changeAddOrgVId();
        QueryHelper.updateBillEntryData(effectBillBo.billData.getAllEntry().toArray(new DynamicObject[0]));
        QueryHelper.updateBillEntryData(effectBillBo.billData.getMergeSplitEntry().toArray(new DynamicObject[0]));
    }

    // Repoints references to newly added orgs from their bo id to the master version id they
    // received. For example, an add entry with bo 100 and recorded master version 555 gets
    // adminorgboid 100 and adminorg id 555. An add or parent entry whose parent bo is 100 gets
    // parentorg id 555. The same applies to merge and split targets, merge and split rows of added
    // orgs, and struct parents.
    private void changeAddOrgVId() {

        // Built before any entry is changed, while adminorg.boid still reads the original bo.
        Set<Long> addEntryBoIdSet = effectBillBo.billData.getAddEntry()
                .stream()
                .map(dy -> dy.getLong("adminorg.boid"))
                .collect(Collectors.toSet());

        effectBillBo.billData.getAddEntry()
                .forEach(entryDy -> {
                    long boId = entryDy.getLong("adminorg.boid");
                    // Stores the bo in its own field before the reference id is overwritten, so
                    // the entry keeps the bo.
                    entryDy.set("adminorgboid", boId);
                    long orgHisId = versionRecorder.getVersion(boId).masterData;
                    entryDy.set("adminorg_id", orgHisId);
                    entryDy.getDynamicObject("adminorg").set("id", orgHisId);
                });

        Stream.of(effectBillBo.billData.getAddEntry(), effectBillBo.billData.getParentEntry())
                .flatMap(Collection::stream)
                .filter(entryDy -> addEntryBoIdSet.contains(entryDy.getLong("parentorg.boid")))
                .forEach(entryDy -> {
                    long parentHisId = versionRecorder.getVersion(entryDy.getLong("parentorg.boid")).masterData;
                    entryDy.set("parentorg_id", parentHisId);
                    entryDy.getDynamicObject("parentorg").set("id", parentHisId);
                });

        // 更新合并组织id
        Stream.of(effectBillBo.billData.getMergeEntry())
                .flatMap(Collection::stream)
                .filter(entryDy -> addEntryBoIdSet.contains(entryDy.getLong("aftermergeorgid")))
                .forEach(entryDy -> {
                    long aftermergeorgid = versionRecorder.getVersion(entryDy.getLong("aftermergeorgid")).masterData;
                    // Overwrites the target in place, replacing the bo id with the added org's
                    // master version id.
                    entryDy.set("aftermergeorgid", aftermergeorgid);
                });

        Stream.of(effectBillBo.billData.getSplitEntry())
                .flatMap(Collection::stream)
                .filter(entryDy -> addEntryBoIdSet.contains(entryDy.getLong("aftersplitorgid")))
                .forEach(entryDy -> {
                    // Same replacement as for merge targets, applied to split targets.
                    long aftermergeorgid = versionRecorder.getVersion(entryDy.getLong("aftersplitorgid")).masterData;
                    entryDy.set("aftersplitorgid", aftermergeorgid);
                });

        Stream.of(effectBillBo.billData.getMergeEntry())
                .flatMap(Collection::stream)
                .filter(entryDy -> addEntryBoIdSet.contains(entryDy.getLong("adminorg.boid")))
                .forEach(entryDy -> {
                    long boId = entryDy.getLong("adminorg.boid");
                    entryDy.set("adminorgboid", boId);
                    long orgHisId = versionRecorder.getVersion(boId).masterData;
                    entryDy.set("adminorg_id", orgHisId);
                    entryDy.getDynamicObject("adminorg").set("id", orgHisId);
                });

        Stream.of(effectBillBo.billData.getSplitEntry())
                .flatMap(Collection::stream)
                .filter(entryDy -> addEntryBoIdSet.contains(entryDy.getLong("adminorg.boid")))
                .forEach(entryDy -> {
                    long boId = entryDy.getLong("adminorg.boid");
                    entryDy.set("adminorgboid", boId);
                    long orgHisId = versionRecorder.getVersion(boId).masterData;
                    entryDy.set("adminorg_id", orgHisId);
                    entryDy.getDynamicObject("adminorg").set("id", orgHisId);
                });

        // Struct add and change entries whose structure parent is an added org get that org's
        // master version id, both on the id field and on the referenced object.
        Stream.of(effectBillBo.billData.getStructAddEntry(), effectBillBo.billData.getStructChgEntry())
                .flatMap(Collection::stream)
                .forEach(structEntryData -> {
                    long structProjectParentId = structEntryData.getStructProjectParentId();
                    if (addEntryBoIdSet.contains(structProjectParentId)) {
                        DynamicObject structEntry = structEntryData.getStructEntry();
                        long orgHisId = versionRecorder.getVersion(structProjectParentId).masterData;
                        structEntry.set("struct_parent_org_id", orgHisId);
                        structEntry.getDynamicObject("struct_parent_org").set("id", orgHisId);
                    }
                });
    }

    // Add entries get new strategies. Parent and info entries outside the 1070 enable set get
    // changed strategies, and that call is skipped when the list is empty. Disable entries are
    // disabled, and info entries in the enable set are enabled, so an enabling info entry is not
    // also sent to the change call.
    public void synStrategy() {
        Set<Long> enableOrgIdSet = getEnableEntryOrgIdSet();
        OrgStrategyHelper.addStrategy4BatchModify(effectBillBo.billData.getAddEntry());
        List<DynamicObject> changeList = Stream.of(
                effectBillBo.billData.getParentEntry(), effectBillBo.billData.getInfoEntry())
                .flatMap(Collection::stream)
                .filter(org -> !enableOrgIdSet.contains(org.getLong("adminorg.boid")))
                .collect(Collectors.toList());
        Optional.of(changeList)
                .filter(list -> list.size() != 0)
                .ifPresent(OrgStrategyHelper::changeStrategy4BatchModify);
        OrgStrategyHelper.disableStrategy4BatchModify(effectBillBo.billData.getDisableEntry());
        List<DynamicObject> enableList = effectBillBo.billData.getInfoEntry().stream()
                .filter(org -> enableOrgIdSet.contains(org.getLong("adminorg.boid")))
                .collect(Collectors.toList());
        OrgStrategyHelper.enableStrategy4BatchModify(enableList);
    }

    public void synAddDisableStrategy() {
        // Strategies are added for the add entries first and then disabled for the same entries.
        OrgStrategyHelper.addStrategy4BatchModify(effectBillBo.billData.getAddEntry());
        OrgStrategyHelper.disableStrategy4BatchModify(effectBillBo.billData.getAddEntry());
    }

    // Changes strategies for all parent and info entries, skipping the change call when the list
    // is empty, and then disables them. Nothing is filtered by the enable set here.
    public void synChangeDisableStrategy() {
        List<DynamicObject> changeList = Stream.of(
                effectBillBo.billData.getParentEntry(), effectBillBo.billData.getInfoEntry())
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
        Optional.of(changeList)
                .filter(list -> list.size() != 0)
                .ifPresent(OrgStrategyHelper::changeStrategy4BatchModify);
        OrgStrategyHelper.disableStrategy4BatchModify(changeList);
    }

    // Enables the strategies first and then applies the change. That is the reverse of the order
    // used by synChangeDisableStrategy.
    public void synChangeEnableStrategy() {
        List<DynamicObject> changeList = Stream.of(
                effectBillBo.billData.getParentEntry(), effectBillBo.billData.getInfoEntry())
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
        OrgStrategyHelper.enableStrategy4BatchModify(changeList);
        Optional.of(changeList)
                .filter(list -> list.size() != 0)
                .ifPresent(OrgStrategyHelper::changeStrategy4BatchModify);
    }

    // Loads only the two status fields of the bill by its id and sets both to "C" in one update.
    public void auditBill() {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("homs_orgbatchchgbill");
        DynamicObject dynamicObject = serviceHelper.queryOne("billstatus,auditstatus", new QFilter("id", "=", effectBillBo.billData.getBillId()).toArray());
        dynamicObject.set("billstatus", "C");
        dynamicObject.set("auditstatus", "C");
        serviceHelper.updateOne(dynamicObject);
    }

    public long getEventId() {
        return eventId;
    }

    // Returns the inline result when one was stored. Otherwise it blocks on the pooled task. If
    // waiting is interrupted or the task failed, it logs the error and runs the effecting version
    // change again inline, with a freshly created effecting list. That rebuilt list skips the
    // org-team removal and plugin steps of the save, and its company-change rows are returned.
    public List<DynamicObject> getCompanyChangeOrgList() {

        if (this.companyChangeOrgList != null) {
            return this.companyChangeOrgList;
        }
        try {
            return futureCompanyChangeOrgList.get();
        } catch (InterruptedException | ExecutionException e) {
            LOGGER.error("future get company change org error :" + e);
            List<HisVersionParamBo> effectingVersionList = orgHisParamCreator.createEffectingVersionList();
            HisResponse<BatchVersionChangeRespData> batchVersionChangeRespData =
                    batchVersionChangeRespDataHisResponse(effectingVersionList);
            if (batchVersionChangeRespData.getData() == null) {
                return new ArrayList<>(16);
            }
            return handleCompanyChangeData(batchVersionChangeRespData.getData().getVersionChangeRespDataList());
        }
    }

    // Records the bill-level billenable against one org, only when the bill's type declares that
    // property and its value is non-null. A homs_orgfastchgadd bill keys it by orgid, and any
    // other bill type by adminorg.boid.
    private void setOrgIdToBillEnableMap(DynamicObject bill) {
        if (!bill.getDynamicObjectType().getProperties().containsKey("billenable")) {
            return;
        }
        String billEnable = bill.getString("billenable");
        if (billEnable == null) {
            return;
        }
        if (bill.getDataEntityType().toString().equals("homs_orgfastchgadd")) {
            orgIdToBillEnableMap.put(bill.getLong("orgid"), billEnable);
        } else {
            orgIdToBillEnableMap.put(bill.getLong("adminorg.boid"), billEnable);
        }
    }
}
