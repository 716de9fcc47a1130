/*
 * Applies a revision to an administrative organization and carries the result into history
 * versions, change logs, messages and linked team, unit and strategy data. The constructor wraps
 * the submitted record in an OrgReviseModel. revise() runs the handler chain, which fills the
 * model's result maps. It then splits and merges the resulting versions, submits them as history
 * version changes under one generated event id, and saves a revise log. The fields resultMap,
 * eventId and sceneSubMap are set only inside revise(), so afterRevise() and getNewOrgIdStr() must
 * be called after it on the same instance.
 */
package kd.hr.homs.business.service.orgfast.revise;

import static kd.hr.haos.business.service.adminorg.AdminOrgHisDynKey.ADMIN_COMPANY_KEY;
import static kd.hr.haos.business.service.adminorg.AdminOrgHisDynKey.ADMIN_DEPARTMENT_KET;
import static kd.hr.haos.business.service.adminorg.AdminOrgHisDynKey.ADMIN_GROUP_KEY;
import static kd.hr.haos.business.service.adminorg.AdminOrgHisDynKey.ADMIN_ORG_KEY;
import static kd.hr.haos.business.service.adminorg.AdminOrgHisDynKey.ADMIN_SORT_KEY;
import static kd.hr.haos.business.service.adminorg.AdminOrgHisDynKey.ADMIN_STRUCT_KEY;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.hr.haos.business.domain.repository.adorg.AdOrgRepository;
import kd.hr.haos.business.domain.service.impl.orgmsg.ReviseCompanyMsgService;
import kd.hr.haos.business.domain.service.impl.orgmsg.ReviseMsgService;
import kd.hr.haos.business.domain.service.orgmsg.ChangeMsgService;
import kd.hr.haos.business.service.adminorg.AdminOrgHisServiceHelper;
import kd.hr.haos.business.service.adminorg.AdminOrgUnitSyncService;
import kd.hr.haos.business.service.orgteam.OrgTeamReviseService;
import kd.hr.haos.business.service.orgteam.OrgTeamSynService;
import kd.hr.homs.business.service.batcheffect.util.IdCreator;
import kd.hr.haos.business.util.LocalDateRangeUtils;
import kd.hr.haos.business.util.SynOrgChangeToOtherDomainUtil;
import kd.hr.homs.business.service.batcheffect.util.TimeLogger;
import kd.hr.haos.common.constants.masterdata.AdminOrgConstants;
import kd.hr.haos.common.model.orgteam.BatchSynModel;
import kd.hr.haos.common.util.LocalDateRange;
import kd.hr.hbp.business.application.impl.newhismodel.HisModelController;
import kd.hr.hbp.business.domain.model.newhismodel.BatchVersionChangeRespData;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamListBo;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.homs.business.service.batcheffect.MethodHelper;
import kd.hr.homs.business.service.batcheffect.QueryHelper;
import kd.hr.homs.business.service.batcheffect.constant.EffectBillConstant;
import kd.hr.homs.business.service.domain.service.impl.orgfast.ReviseLogServiceImpl;
import kd.hr.homs.business.service.domain.service.orgfast.IReviseLogService;
import kd.hr.homs.business.service.ext.function.DefaultOrgReviseServiceExtend;
import kd.hr.homs.business.service.helper.OrgStrategyHelper;
import kd.hr.homs.business.service.orgfast.revise.handler.IOrgReviseHandler;
import kd.hr.homs.business.service.orgfast.revise.handler.OrgEDateReviseHandler;
import kd.hr.homs.business.service.orgfast.revise.handler.OrgFourLayerReviseHandler;
import kd.hr.homs.business.service.orgfast.revise.handler.OrgOtherReviseHandler;
import kd.hr.homs.business.service.orgfast.revise.handler.OrgParentReviseHandler;
import kd.hr.homs.business.service.orgfast.revise.handler.OrgSubReviseHandler;
import kd.hr.homs.business.service.orgfast.revise.handler.OrgTobeDisableFlagReviseHandler;
import kd.hr.homs.business.service.orgfast.revise.handler.OrgTypeReviseHandler;
import kd.hr.homs.business.service.orgfast.revise.model.OrgReviseModel;
import kd.hr.homs.business.service.utils.OrgChgUtil;
import kd.hr.homs.common.model.ReviseLogEntity;
import kd.hr.homs.common.model.ReviseLogVO;
import kd.sdk.odc.homs.service.IOrgReviseServiceExtend;

/**
 * @Description 调整组织服务, 包含父/子类型，常用字段变更，四层维度变更
 */
public class OrgReviseService {

    /**
     * Handlers run in this order, and each runs only when its isChanged check passes; all of them
     * receive the same model, so a later handler works on whatever earlier ones have already
     * written into it.
     */
    private final List<IOrgReviseHandler> list = Arrays.asList(
            new OrgEDateReviseHandler(),
            new OrgTypeReviseHandler(),
            new OrgParentReviseHandler(),
            new OrgOtherReviseHandler(),
            new OrgTobeDisableFlagReviseHandler(),
            new OrgFourLayerReviseHandler()
    );

    /**
     * Built once per service from the submitted record; supplies the revised record (getDy), the
     * pre-revision objects per entity (getHisDy) and the result maps the handlers fill.
     */
    private final OrgReviseModel model;
    /**
     * Generated in revise after the handlers run; the same value goes to both history change
     * batches, the log entity and the revise message.
     */
    private Long eventId;
    /**
     * Stays null until revise calls mergeData, so calling getNewOrgIdStr or afterRevise first
     * fails when they dereference it.
     */
    private Map<String, List<DynamicObject>> resultMap;

    /**
     * Obtained from the log service during revise and handed to ReviseMsgService when afterRevise
     * sends the change message.
     */
    private Map<Long, List<Long>> sceneSubMap;

    private TimeLogger timeLogger = TimeLogger.create();

    private static final Log LOGGER = LogFactory.getLog(OrgReviseService.class);

    public OrgReviseService(DynamicObject dy) {
        this.model = new OrgReviseModel(dy);
    }

    /**
     * The log entity is built before the history versions are submitted for a reason:
     * buildHisVersionParamList gives merged results new ids, and buildReviseLogEntity picks admin
     * org versions by matching the revised record's id, which would no longer match afterwards.
     */
    public void revise() {
        timeLogger.start();
        execute();
        eventId = ORM.create().genLongId(ADMIN_ORG_KEY.getDynKey());
        splitData();
        resultMap = mergeData();
        ReviseLogEntity entity = buildReviseLogEntity();
        timeLogger.check("before hisVersionChange");
        // First-batch results are submitted in their own batch with their ids kept (first is
        // true), and this happens before the merged results, which get fresh ids.
        batchHisVersionChange(buildHisVersionParamList(model.getResultFirstMap(), true));
        batchHisVersionChange(buildHisVersionParamList(resultMap, false));
        timeLogger.check("after hisVersionChange");
        // Runs after the version change so the saved establishment date and firstbsed apply to the
        // versions now stored for this boid.
        reviseEstablishmentDate();
        beforeReviseExtend();
        synOt(resultMap.get(ADMIN_ORG_KEY.getDynKey()));
        timeLogger.check("after synOt");
        IReviseLogService service = new ReviseLogServiceImpl();
        // Kept in the field because sendChangeMsg, called later from afterRevise, needs the same
        // map.
        sceneSubMap = service.getSceneSubMap(entity);
        service.saveLog(entity, sceneSubMap);
        timeLogger.check("after log");
    }

    /**
     * Passes the merged admin org versions to the extension plugin through callReplace, with
     * DefaultOrgReviseServiceExtend as the fallback implementation. Since this runs after the
     * history version change, the plugin receives objects that already carry the ids assigned
     * there.
     */
    private void beforeReviseExtend() {
        PluginProxy<IOrgReviseServiceExtend> extendPluginProxy = PluginProxy.create(
                new DefaultOrgReviseServiceExtend(), IOrgReviseServiceExtend.class,
                "kd.hr.homs.business.service.orgfast.revise.OrgReviseService.revise");
        extendPluginProxy.callReplace(
                extendPlugin -> {
                    IOrgReviseServiceExtend plugin = extendPlugin;
                    LOGGER.info(String.format("proxy plugin: %s", plugin.getClass()));
                    LOGGER.info("before callReplace beforeReviseExtend");
                    plugin.beforeSaveAdminOrg(resultMap.get(ADMIN_ORG_KEY.getDynKey()));
                    LOGGER.info("after callReplace beforeReviseExtend");
                    // The lambda must return a value for callReplace; the result is not read here.
                    return null;
                }
        );
    }

    /**
     * Returns the id of the merged admin org version with the revised record's boid and the latest
     * bsed. For example, versions for that boid with ids 11 and 12, where 12 starts later, give
     * "12". If there are no merged results or none with that boid, the revised record's own id is
     * returned.
     */
    public String getNewOrgIdStr() {
        String orgIdStr = String.valueOf(model.getDy().getLong("id"));
        List<DynamicObject> list = resultMap.get(ADMIN_ORG_KEY.getDynKey());
        if (CollectionUtils.isEmpty(list)) {
            return orgIdStr;
        }
        // After revise, non-first versions carry the newly assigned ids, so the id returned is
        // usually not the submitted record's id.
        long boId = model.getDy().getLong("boid");
        list = list.stream().filter(dy -> dy.getLong("boid") == boId)
                .collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(list)) {
            list.sort(Comparator.comparing(o -> o.getDate("bsed")));
            orgIdStr = String.valueOf(list.get(list.size() - 1).getLong("id"));
        }
        return orgIdStr;
    }

    /**
     * The sub-organization handler is not part of the list and runs after setDefaultValue, so it
     * sees companychangetype already reset to no change on the revised version.
     */
    private void execute() {
        for (IOrgReviseHandler handler : list) {
            if (!handler.isChanged(model)) {
                continue;
            }
            handler.execute(model);
        }
        setDefaultValue();
        // 子行政组织特殊操作, 需重复检查变化项, 请以重复校验过的变更为准
        IOrgReviseHandler handler = new OrgSubReviseHandler();
        if (handler.isChanged(model)) {
            handler.execute(model);
        }
    }

    /**
     * Collects one log row per chosen version for the admin org, group, company and department
     * entities of the merged results, plus every entity of the first-batch results. Each row pairs
     * the version with the model's pre-revision object of the same entity.
     */
    private ReviseLogEntity buildReviseLogEntity() {
        List<String> entityList = Arrays.asList(
                ADMIN_ORG_KEY.getDynKey(),
                ADMIN_GROUP_KEY.getDynKey(),
                ADMIN_COMPANY_KEY.getDynKey(),
                ADMIN_DEPARTMENT_KET.getDynKey());
        List<ReviseLogVO> logList = new ArrayList<>(10);
        DynamicObject reviseDy = model.getDy();
        Date startDate = reviseDy.getDate("bsed");
        for (Map.Entry<String, List<DynamicObject>> entry : resultMap.entrySet()) {
            // 只记录行政组织、集团、公司、部门的变化日志
            if (!entityList.contains(entry.getKey())) {
                continue;
            }
            List<DynamicObject> dyList = entry.getValue();
            if (ADMIN_ORG_KEY.getDynKey().equals(entry.getKey())) {
                // 只保留当前修订记录的版本，去掉拆分出的无上级版本
                dyList = dyList.stream()
                        .filter(dy -> dy.getLong("id") == reviseDy.getLong("id"))
                        .collect(Collectors.toList());
                dyList.sort(Comparator.comparing(o -> o.getDate("bsed")));
                // The establishment-date split leaves two versions with the revised id: the
                // earlier one with no parent and the later one with the original parent. For
                // example, sorted by bsed, the parentless slice comes first and is dropped when
                // there are at least two.
                if (dyList.size() > 1 && dyList.get(0).getLong("parentorg.boid") == 0) {
                    dyList.remove(0);
                }
            } else {
                // 需要包含修订开始日的版本
                dyList = getContainStartDateDy(startDate, dyList);
            }
            // Every version of an entity is compared against the same single pre-revision object
            // returned for that entity key.
            logList.addAll(buildLogList(dyList, model.getHisDy(entry.getKey()), entry.getKey()));
        }
        // 首批结果数据也需要保存日志
        for (Map.Entry<String, List<DynamicObject>> entry : model.getResultFirstMap().entrySet()) {
            // First-batch entries are not restricted to the four entity keys; only the start-date
            // filter applies.
            logList.addAll(buildLogList(getContainStartDateDy(startDate, entry.getValue()), model.getHisDy(entry.getKey()), entry.getKey()));
        }
        return new ReviseLogEntity(reviseDy, eventId, logList);
    }

    /**
     * Keeps versions whose [bsed, bsled] interval contains startDate, inclusive at both ends. A
     * version ending exactly on startDate is kept; one starting the day after is not.
     */
    private List<DynamicObject> getContainStartDateDy(Date startDate, List<DynamicObject> dyList) {
        return dyList.stream()
                .filter(dy -> dy.getDate("bsed").compareTo(startDate) <= 0 &&
                        dy.getDate("bsled").compareTo(startDate) >= 0)
                .collect(Collectors.toList());
    }

    /**
     * Produces exactly one ReviseLogVO per input version, in list order.
     */
    private List<ReviseLogVO> buildLogList(List<DynamicObject> list, DynamicObject hisDy, String entityName) {
        List<ReviseLogVO> logList = new ArrayList<>(list.size());
        for (DynamicObject dy : list) {
            logList.add(new ReviseLogVO(entityName, hisDy, dy));
        }
        return logList;
    }

    /**
     * Messages are sent whatever the data status is. Unit and strategy sync happen only for an
     * effecting revision that has admin org results with the revised boid. The sync uses the
     * version with the latest bsled.
     */
    public void afterRevise() {
        timeLogger.start();
        sendChangeMsg();
        sendCompanyChangeMsg();
        timeLogger.check("send change msg");
        DynamicObject dy = model.getDy();
        // 生效才同步其他表
        if (!EnumHisDataVersionStatus.EFFECTING.getStatus().equals(model.getDy().getString("datastatus"))) {
            return;
        }
        // Reads the model's own result map rather than the merged one, so sub-organization
        // versions merged in by mergeData are not considered here.
        if (model.getResultMap().get(ADMIN_ORG_KEY.getDynKey()) == null) {
            return;
        }
        Optional<DynamicObject> dyOp = model.getResultMap().get(ADMIN_ORG_KEY.getDynKey()).stream()
                .filter(orgDy -> orgDy.getLong("boid") == dy.getLong("boid"))
                .max(Comparator.comparing(o -> o.getDate("bsled")));
        if (!dyOp.isPresent()) {
            return;
        }
        asyOrgUnitAndStrategy(dyOp.get());
    }

    private void asyOrgUnitAndStrategy(DynamicObject orgDy) {
        // The task is handed to the thread pool, so afterRevise can return before the sync
        // finishes. Inside the task the unit sync always precedes the strategy sync.
        ThreadPools.executeOnce("asyOrgUnitAndStrategy", () -> {
            synOrgUnit(orgDy);
            timeLogger.check("synOrgUnit");
            synStrategy(orgDy);
            timeLogger.check("synStrategy");
        });
    }

    /**
     * Sends one revise message for the revised boid using the eventId and sceneSubMap set by
     * revise, along with the change reason id and the explanation from the revised record. It
     * returns early when no merged admin org version has that boid.
     */
    private void sendChangeMsg() {
        List<DynamicObject> orgDyList = resultMap.get(ADMIN_ORG_KEY.getDynKey());
        if (CollectionUtils.isEmpty(orgDyList)) {
            return;
        }
        DynamicObject reviseDy = model.getDy();
        orgDyList = orgDyList.stream()
                .filter(dy -> dy.getLong("boid") == reviseDy.getLong("boid"))
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(orgDyList)) {
            return;
        }
        // 避免多条历史数据，只发一条消息
        if (orgDyList.size() != 1) {
            // Keeps the version with the latest bsed; for example, of three versions only the
            // last-starting one is sent.
            orgDyList.sort(Comparator.comparing(o -> o.getDate("bsed")));
            orgDyList = Collections.singletonList(orgDyList.get(orgDyList.size() - 1));
        }

        ChangeMsgService changeMsgService = new ReviseMsgService(eventId, reviseDy.getLong("changereason.id"),
                reviseDy.getString("reviseexplain"), sceneSubMap);
        changeMsgService.handleChangeMsg(orgDyList, null, "C");
    }

    /**
     * Runs only for an effecting revision. It keeps merged admin org versions whose
     * companychangetype is follow or self change and whose bsled equals the revised record's
     * bsled. That same list goes to the company message service and to the cross-domain sync.
     */
    private void sendCompanyChangeMsg() {
        List<DynamicObject> orgDyList = resultMap.get(ADMIN_ORG_KEY.getDynKey());
        if (CollectionUtils.isEmpty(orgDyList)) {
            return;
        }
        if (!EnumHisDataVersionStatus.EFFECTING.getStatus().equals(model.getDy().getString("datastatus"))) {
            return;
        }
        // 公司跟随变更或者本身变更
        orgDyList = orgDyList.stream().filter(orgDy -> (AdminOrgConstants.CompanyChangeType.FOLLOW_CHANGE.code().equals(orgDy.getString("companychangetype"))
                || AdminOrgConstants.CompanyChangeType.SELF_CHANGE.code().equals(orgDy.getString("companychangetype")))
                && orgDy.getDate("bsled").compareTo(model.getDy().getDate("bsled")) == 0).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(orgDyList)) {
            return;
        }
        ChangeMsgService changeMsgService = new ReviseCompanyMsgService();
        changeMsgService.handleChangeMsg(orgDyList, null, "C");
        SynOrgChangeToOtherDomainUtil.synOrgChange(orgDyList);
    }

    /**
     * Resets companychangetype to no change on the result version that has the revised record's
     * id; does nothing when the handlers produced no such version.
     */
    private void setDefaultValue() {
        DynamicObject newDy = model.getResultDy(ADMIN_ORG_KEY.getDynKey(), model.getDy().getLong("id"));
        if (newDy != null) {
            newDy.set("companychangetype", AdminOrgConstants.CompanyChangeType.NO_CHANGE.code());
        }
    }

    /**
     * Unit sync is triggered by a parent change or by a difference in number or name between the
     * pre-revision admin org object and the new version.
     */
    private void synOrgUnit(DynamicObject newOrgDy) {
        List<String> propertiesList = Arrays.asList("number", "name");
        if (model.isParentChanged() ||
                OrgChgUtil.getChangeProperties(model.getHisDy(ADMIN_ORG_KEY.getDynKey()), newOrgDy, propertiesList).size() > 0) {
            AdminOrgUnitSyncService.getInstance().syncOrgChgUnit(new DynamicObject[] { newOrgDy });
        }
    }

    /**
     * Gives the strategy helper the pre-revision admin org object and the new version so it can
     * compare them.
     */
    private void synStrategy(DynamicObject newOrgDy) {
        DynamicObject oldDy = model.getHisDy(ADMIN_ORG_KEY.getDynKey());
        OrgStrategyHelper.changeStrategyModify(oldDy, newOrgDy);
    }

    /**
     * An empty or null list skips the team revision entirely.
     */
    private void synOt(List<DynamicObject> orgList) {
        if (CollectionUtils.isEmpty(orgList)) {
            return;
        }
        OrgTeamReviseService service = new OrgTeamReviseService(buildBatchSynModel(orgList));
        service.revise();
    }

    /**
     * For each admin org version, it copies the loaded team object and overwrites id, createtime
     * and parent from the org version before syncing business fields. If no team is found for a
     * version's boid, a KDBizException is thrown and the whole stream stops.
     */
    private BatchSynModel buildBatchSynModel(List<DynamicObject> orgList) {
        String orgTeamNumberPrefix = OrgTeamSynService.getOrgTeamNumberPrefix(1010L);
        List<Long> orgIdList = orgList.stream().map(orgDy -> orgDy.getLong("boid")).collect(Collectors.toList());
        Map<Long, DynamicObject> orgTeamMap = Arrays.stream(QueryHelper.loadOrgTeamByOrgBoId(orgIdList))
                .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy));
        List<DynamicObject> saveList = orgList.stream().map(orgDy -> {
            DynamicObject orgTeam = orgTeamMap.get(orgDy.getLong("boid"));
            if (orgTeam == null) {
                throw new KDBizException("no find orgTeam data---orgTeamId=" + orgDy.getLong("boid"));
            }
            DynamicObject newOrgTeam = new DynamicObject(orgTeam.getDynamicObjectType());
            HRDynamicObjectUtils.copy(orgTeam, newOrgTeam);
            newOrgTeam.set("id", orgDy.getLong("id"));
            newOrgTeam.set("createtime", orgDy.getDate("createtime"));
            newOrgTeam.set("parent", orgDy.get("parentorg"));
            OrgTeamSynService.getInstance().synOrgTeamBizFields(newOrgTeam, orgDy, orgTeamNumberPrefix);
            return newOrgTeam;
        }).collect(Collectors.toList());
        BatchSynModel batchSynModel = new BatchSynModel();
        // Holds at most one entry, the revised boid mapped to its new establishment date, and only
        // when that date changed.
        Map<Long, Date> esDateBoIdMap = new HashMap<>(1);
        DynamicObject dy = model.getDy();
        if (model.isEstablishmentDateChanged()) {
            esDateBoIdMap.put(dy.getLong("boid"), dy.getDate("establishmentdate"));
        }
        // Exactly one of the two lists is set, each to a single object built from the revised
        // record; a parent change takes precedence over an info change.
        if (model.isParentChanged()) {
            batchSynModel.setChgParentList(Collections.singletonList(createOt(dy)));
        } else {
            batchSynModel.setChgInfoList(Collections.singletonList(createOt(dy)));
        }
        batchSynModel.setEsDateBoIdMap(esDateBoIdMap);
        batchSynModel.setSaveList(saveList);
        return batchSynModel;
    }


    /**
     * Builds a minimal object of the haos_adminorgteam type restricted to the seven listed
     * properties. It carries the revised record's id, boid, structnumber and effect range.
     */
    private DynamicObject createOt(DynamicObject orgDy) {
        DynamicObjectType otDt = EntityMetadataCache.getSubDataEntityType("haos_adminorgteam",
                Arrays.asList("id", "boid", "parent", "bsed", "bsled", "structnumber", "enable"));
        DynamicObject ot = new DynamicObject(otDt);
        ot.set("id", orgDy.get("id"));
        ot.set("boid", orgDy.get("boid"));
        // The parent stub uses the parent org's boid as both its id and its boid.
        Long parentBoId = orgDy.getLong("parentorg.boid");
        DynamicObject parent = new DynamicObject(otDt);
        parent.set("id", parentBoId);
        parent.set("boid", parentBoId);
        ot.set("parent", parent);
        ot.set("structnumber", orgDy.get("structnumber"));
        LocalDateRangeUtils.synEffectRange(orgDy, ot);
        return ot;
    }

    /**
     * When the establishment date changed, it loads the invalided and effecting versions of the
     * revised boid, sets both establishmentdate and firstbsed to the new date on each, and saves
     * them in one call.
     */
    private void reviseEstablishmentDate() {
        if (model.isEstablishmentDateChanged()) {
            Long adminOrgId = model.getDy().getLong("boid");
            DynamicObject[] orgDys = AdOrgRepository.getInstance()
                    .queryByBoIdAndDataStatus("id,establishmentdate,firstbsed", adminOrgId, Arrays.asList(
                            EnumHisDataVersionStatus.INVALIDED.getStatus(),
                            EnumHisDataVersionStatus.EFFECTING.getStatus()
                    ));
            Date establishmentDate = model.getDy().getDate("establishmentdate");
            for (DynamicObject orgDy : orgDys) {
                orgDy.set("establishmentdate", establishmentDate);
                orgDy.set("firstbsed", establishmentDate);
            }
            AdOrgRepository.getInstance().save(orgDys);
        }
    }

    /**
     * Produces one HisVersionParamBo per entity whose list is non-empty. Every object gets the
     * current user as creator and the same createtime, and non-first objects also get a fresh id
     * from one shared IdCreator.
     */
    private List<HisVersionParamBo> buildHisVersionParamList(Map<String, List<DynamicObject>> resultMap, boolean first) {
        DynamicObject creatorDy = BusinessDataServiceHelper.newDynamicObject("bos_user");
        creatorDy.set("id", RequestContext.get().getCurrUserId());

        IdCreator idCreator = new IdCreator();
        Date date = new Date();
        List<HisVersionParamBo> paramBoList = new ArrayList<>(4);
        for (Map.Entry<String, List<DynamicObject>> entry : resultMap.entrySet()) {
            // peek runs because toArray forces traversal, and it changes the objects in place, so
            // the lists in resultMap keep the new ids after this call.
            DynamicObject[] hisDyns = entry.getValue().stream().peek(dy -> {
                if (!first) {
                    dy.set("id", idCreator.getId());
                }
                dy.set("createtime", date);
                dy.set("creator", creatorDy);
                MethodHelper.setInitFields(dy);
            }).toArray(DynamicObject[]::new);
            if (hisDyns.length > 0) {
                HisVersionParamBo paramBo = AdminOrgHisServiceHelper.getHisVersionParam(hisDyns, entry.getKey(), false);
                paramBo.setNeedProcessAttachment(false);
                paramBoList.add(paramBo);
            }
        }
        return paramBoList;
    }

    /**
     * An empty list returns an empty response without calling the controller; otherwise all
     * entities go in one non-atomic batch tagged with eventId.
     */
    private HisResponse<BatchVersionChangeRespData> batchHisVersionChange(List<HisVersionParamBo> hisBoList) {
        if (CollectionUtils.isEmpty(hisBoList)) {
            return new HisResponse<>();
        }
        HisVersionParamListBo hisVersionParamListBo = new HisVersionParamListBo();
        hisVersionParamListBo.setAtomicTrans(false);
        hisVersionParamListBo.setEventId(eventId);
        hisVersionParamListBo.setListHisVersionParamBo(hisBoList);
        return HisModelController.getInstance().batchHisVersionChange(hisVersionParamListBo);
    }

    /**
     * Without sub-organization results, the model's own map is returned as the same instance, so
     * later id changes also show in model.getResultMap(). Otherwise the three main entities are
     * merged, and any other entity is taken from the main map only.
     */
    private Map<String, List<DynamicObject>> mergeData() {
        Map<String, List<DynamicObject>> orgMap = model.getResultMap();
        Map<String, List<DynamicObject>> subOrgMap = model.getSubResultMap();
        if (CollectionUtils.isEmpty(subOrgMap)) {
            return orgMap;
        }
        Map<String, List<DynamicObject>> resultMap = new HashMap<>(8);
        String entityName = ADMIN_ORG_KEY.getDynKey();
        // The admin org key is put even when the merge yields null or an empty list, unlike the
        // struct and sort keys below.
        resultMap.put(entityName, mergeData(orgMap.get(entityName), subOrgMap.get(entityName)));
        entityName = ADMIN_STRUCT_KEY.getDynKey();
        List<DynamicObject> list = mergeData(orgMap.get(entityName), subOrgMap.get(entityName));
        if (!CollectionUtils.isEmpty(list)) {
            resultMap.put(entityName, list);
        }
        entityName = ADMIN_SORT_KEY.getDynKey();
        list = mergeData(orgMap.get(entityName), subOrgMap.get(entityName));
        if (!CollectionUtils.isEmpty(list)) {
            resultMap.put(entityName, list);
        }
        //主要实体已完成合并，这里只传递剩余的实体。
        List<String> entityList = Arrays.asList(
                ADMIN_ORG_KEY.getDynKey(),
                ADMIN_STRUCT_KEY.getDynKey(),
                ADMIN_SORT_KEY.getDynKey());
        for (Map.Entry<String, List<DynamicObject>> entry : orgMap.entrySet()) {
            if (entityList.contains(entry.getKey())) {
                continue;
            }
            resultMap.put(entry.getKey(), entry.getValue());
        }
        return resultMap;
    }

    /**
     * Sub-organization results take precedence. A main version whose id has no sub entry is
     * appended whole, and one whose id matches is clipped to the dates the sub versions do not
     * cover. The sub list itself is mutated and returned.
     */
    private List<DynamicObject> mergeData(List<DynamicObject> list, List<DynamicObject> subList) {
        if (CollectionUtils.isEmpty(subList)) {
            return list;
        }
        if (CollectionUtils.isEmpty(list)) {
            return subList;
        }
        // Grouped by id because several sub versions may share one id after date splitting.
        Map<Long, List<DynamicObject>> subMap = subList.stream().collect(Collectors.groupingBy(dyn -> dyn.getLong("id")));
        for (DynamicObject itemDy : list) {
            List<DynamicObject> dyList = subMap.get(itemDy.getLong("id"));
            if (CollectionUtils.isEmpty(dyList)) {
                subList.add(itemDy);
                continue;
            }
            splitData(itemDy, dyList, subList);
        }
        return subList;
    }

    // 与子组织结果的日期区间重叠时，只保留未被覆盖的日期区间
    private void splitData(DynamicObject itemDy, List<DynamicObject> dyList, List<DynamicObject> subList) {
        // If the main version overlaps any sub version with its id, all those sub ranges are
        // subtracted and one copy is added per remaining range. For example, a version spanning
        // days 1 to 30 against a sub version covering days 10 to 20 yields the pieces before day
        // 10 and after day 20.
        LocalDateRange itemDateRange = LocalDateRangeUtils.getEffectRange(itemDy);
        if (dyList.stream().anyMatch(dy -> itemDateRange.overlaps(LocalDateRangeUtils.getEffectRange(dy)))) {
            List<LocalDateRange> dateRangeList = new ArrayList<>(dyList.size());
            dyList.forEach(dy -> dateRangeList.add(LocalDateRangeUtils.getEffectRange(dy)));
            List<LocalDateRange> subtractList = itemDateRange.subtract(dateRangeList);
            for (LocalDateRange dateRange : subtractList) {
                DynamicObject newDy = new DynamicObject(itemDy.getDynamicObjectType());
                HRDynamicObjectUtils.copy(itemDy, newDy);
                LocalDateRangeUtils.setEffectRange(newDy, dateRange);
                // Set explicitly so every clipped piece keeps the main version's id and lines up
                // with the same history record.
                newDy.set("id", itemDy.get("id"));
                subList.add(newDy);
            }
        } else {
            subList.add(itemDy);
        }
    }

    /**
     * Applies only when the establishment date changed. The earliest date of the parent boid,
     * truncated to the day, is used as the split point for the admin org, structure and sort
     * result versions.
     */
    private void splitData() {
        if (model.isEstablishmentDateChanged()) {
            Date minDate = AdOrgRepository.getInstance().getMinDateByBoId(model.getDy().getLong("parentorg.boid"));
            Date date = HRDateTimeUtils.truncateDate(minDate);
            String entityName = ADMIN_ORG_KEY.getDynKey();
            splitData(entityName, model.getHisDy(entityName).getLong("id"), date);
            entityName = ADMIN_STRUCT_KEY.getDynKey();
            splitData(entityName, model.getHisDy(entityName).getLong("id"), date);
            entityName = ADMIN_SORT_KEY.getDynKey();
            splitData(entityName, model.getHisDy(entityName).getLong("id"), date);
        }
    }

    // 早于上级最早日期的部分拆成无上级的版本，其余部分另起一个版本
    private void splitData(String entityName, Long hisId, Date parentEstablishmentDateDate) {
        // With no parent date there is no split point, and the version is left unchanged.
        if (parentEstablishmentDateDate == null) {
            return;
        }
        DynamicObject dy = model.getResultDy(entityName, hisId);
        if (dy == null) {
            return;
        }
        // The split happens only when the version starts before the parent's earliest date. For
        // example, bsed day 1 and parent date day 10 give the original a bsled of day 9, while a
        // copy starts on day 10 with the original end date.
        if (dy.getDate("bsed").compareTo(parentEstablishmentDateDate) < 0) {
            // The copy is taken before the original is modified, so the later slice keeps the
            // original parent, end date and other fields.
            DynamicObject newDy = new DynamicObject(dy.getDynamicObjectType());
            HRDynamicObjectUtils.copy(dy, newDy);
            dy.set("bsled", HRDateTimeUtils.addDay(parentEstablishmentDateDate, -1L));
            if (ADMIN_ORG_KEY.getDynKey().equals(entityName)) {
                dy.set("parentorg", null);
                // The parentless slice belongs to an empty master object for its own boid when its
                // org type standard id is in BELONG_COMPANY_SELF_TYPE; otherwise it has no
                // belonging company.
                dy.set("belongcompany", EffectBillConstant.BELONG_COMPANY_SELF_TYPE.contains(dy.getLong("adminorgtype.adminorgtypestd.id")) ?
                        QueryHelper.generateEmptySubEntityMasterDy(dy.getLong("boid")) : null);
            } else if (ADMIN_STRUCT_KEY.getDynKey().equals(entityName)) {
                dy.set("parentorg", null);
                // With no parent, the structure slice becomes a root: level 1, with its long
                // number set to the revised record's structnumber.
                dy.set("structlongnumber", model.getDy().getString("structnumber"));
                dy.set("level", 1);
            } else {
                // Sort code is the revised record's index zero-padded to five digits; for example,
                // index 7 becomes "00007".
                dy.set("sortcode", String.format("%05d", model.getDy().getInt("index")));
            }
            newDy.set("id", dy.getLong("id"));
            newDy.set("bsed", parentEstablishmentDateDate);
            List<DynamicObject> list = model.getResultMap().get(entityName);
            // The later slice is appended to the model's result list for the entity, so mergeData
            // and the history submission both see it.
            list.add(newDy);
        }
    }
}
