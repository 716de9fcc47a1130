/*
 * Builds and saves a revise log for an administrative organization from before/after object pairs
 * grouped by entity name. getSceneSubMap derives, for each resulting org id, the list of scene sub
 * ids describing what changed. saveLog builds a header record, adds one detail entry per changed
 * property of the org detail, group, company and department entities, adds one org entry per key
 * of the scene map it is given, and saves everything in one call. Compare-property lists are built
 * lazily per entity and cached in compareMap, which both public methods share.
 */
package kd.hr.homs.business.service.domain.service.impl.orgfast;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.haos.business.domain.repository.adorg.OtherRepository;
import kd.hr.haos.common.constants.changetransaction.ChangeTransactionConstants;
import kd.hr.homs.business.service.domain.repository.AdminOrgReviseLogRepository;
import kd.hr.homs.business.service.domain.service.orgfast.IReviseLogService;
import kd.hr.homs.business.service.utils.OrgChgUtil;
import kd.hr.homs.business.service.utils.PatternUtil;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;
import kd.hr.homs.common.constants.fastchg.AdminOrgReviseLogConstants;
import kd.hr.homs.common.model.ReviseLogEntity;
import kd.hr.homs.common.model.ReviseLogVO;

public class ReviseLogServiceImpl implements IReviseLogService {

    /**
     * Maps entity name to the property names compared for it; getCompareProperties fills it on
     * first use and reuses it, so lists taken from it must be copied before they are changed.
     */
    private Map<String, List<String>> compareMap;

    public ReviseLogServiceImpl() {
    }

    @Override
    public void saveLog(ReviseLogEntity logEntity, Map<Long, List<Long>> sceneSubMap) {
        List<ReviseLogVO> reviseLogList = logEntity.getReviseLogList();
        if (CollectionUtils.isEmpty(reviseLogList)) {
            return;
        }
        // Groups are keyed by entity name; an entity with no logs yields a null list, which
        // buildOrgDetailLog and addDetailLog treat as nothing to add.
        Map<String, List<ReviseLogVO>> map = reviseLogList.stream().collect(Collectors.groupingBy(ReviseLogVO::getEntityName));
        List<ReviseLogVO> orgLogList = map.get("haos_adminorgdetail");
        DynamicObject logDy = buildLogDy(logEntity);
        DynamicObjectCollection subCol = logDy.getDynamicObjectCollection("entryentity");
        buildOrgDetailLog(subCol, orgLogList);
        addDetailLog(subCol, map.get("haos_adminorggroup"), getCompareProperties("haos_adminorggroup"));
        addDetailLog(subCol, map.get("haos_adminorgcompany"), getCompareProperties("haos_adminorgcompany"));
        addDetailLog(subCol, map.get("haos_adminorgdepartment"), getCompareProperties("haos_adminorgdepartment"));

        // Nothing is saved when no compared property changed, so no empty log record is written.
        if (subCol.size() == 0) {
            return;
        }
        subCol.forEach(entryDy -> {
            // Entries for establishmentdate get a seq of entry count plus 3, higher than any seq
            // assigned while adding entries (those run from 1 to the count), so they sort after
            // all others; e.g. with 5 entries such an entry gets 8.
            if ("establishmentdate".equals(entryDy.getString("revisefieldname"))) {
                entryDy.set("seq", subCol.size() + 3);
            }
        });
        // The revised record's own id becomes the before org of every org entry.
        saveOrgEntry(logDy.getDynamicObjectCollection("orgentryentity"), logEntity.getReviseDy().getLong("id"), sceneSubMap);
        AdminOrgReviseLogRepository.getInstance().save(new DynamicObject[]{logDy});
    }

    @Override
    public Map<Long, List<Long>> getSceneSubMap(ReviseLogEntity logEntity) {
        List<ReviseLogVO> reviseLogList = logEntity.getReviseLogList();
        if (CollectionUtils.isEmpty(reviseLogList)) {
            return new HashMap<>(0);
        }

        Map<String, List<ReviseLogVO>> map = reviseLogList.stream().collect(Collectors.groupingBy(ReviseLogVO::getEntityName));
        // The org detail group is taken out so the loop below sees only the group, company and
        // department logs.
        List<ReviseLogVO> orgLogList = map.remove("haos_adminorgdetail");
        Map<Long, List<Long>> sceneSubMap = getOrgSceneSub(orgLogList);

        Long sceneSub = 0L;
        // Only the first log of each remaining entity is checked; the first entity with a change
        // sets the general change scene and ends the loop.
        for (Map.Entry<String, List<ReviseLogVO>> entry : map.entrySet()) {
            if (CollectionUtils.isEmpty(entry.getValue())) {
                continue;
            }
            ReviseLogVO logVO = entry.getValue().get(0);
            List<String> changeList = OrgChgUtil.getChangeProperties(logVO.getBeforeDy(), logVO.getAfterDy(), getCompareProperties(logVO.getEntityName()));
            if (CollectionUtils.isEmpty(changeList)) {
                continue;
            }
            sceneSub = ChangeTransactionConstants.SCENE_SUB_CHANGE;
            break;
        }
        if (sceneSub == 0L) {
            return sceneSubMap;
        }
        // The map is empty only when there were no detail logs; the revised record's id then
        // becomes the single key that receives the general change scene.
        if (CollectionUtils.isEmpty(sceneSubMap)) {
            sceneSubMap.put(logEntity.getReviseDy().getLong("id"), Lists.newArrayListWithCapacity(1));
        }
        for (Map.Entry<Long, List<Long>> entry : sceneSubMap.entrySet()) {
            // Each org list gets the general change scene at most once, even if getOrgSceneSub
            // already added it for leftover detail properties.
            if (!entry.getValue().contains(sceneSub)) {
                entry.getValue().add(sceneSub);
            }
        }
        return sceneSubMap;
    }

    private void buildOrgDetailLog(DynamicObjectCollection sub, List<ReviseLogVO> orgLogList) {
        if (CollectionUtils.isEmpty(orgLogList)) {
            return;
        }
        // The last detail log supplies the shared changes. With several logs, belongcompany is
        // left out here because it is compared per log below, and the list is copied so the cached
        // list keeps it.
        ReviseLogVO orgLogVO = orgLogList.get(orgLogList.size() - 1);
        List<String> compareProperties = Lists.newArrayList(getCompareProperties(orgLogVO.getEntityName()));
        if (orgLogList.size() != 1) {
            compareProperties.remove("belongcompany");
        }

        List<String> properties = OrgChgUtil.getChangeProperties(orgLogVO.getBeforeDy(), orgLogVO.getAfterDy(), compareProperties);
        // Adds one entry per shared changed property, whose reviseafter holds every after org id;
        // e.g. three logs with a changed name give one name entry listing three ids.
        addDetailLog(sub, properties, orgLogVO, orgLogList.stream().map(dy -> dy.getAfterDy().getLong("id")).collect(Collectors.toList()));

        if (orgLogList.size() != 1) {
            addDetailLog(sub, orgLogList, Collections.singletonList("belongcompany"));
        }
    }

    private void addDetailLog(DynamicObjectCollection sub, List<ReviseLogVO> logList, List<String> compareProperties) {
        if (CollectionUtils.isEmpty(logList)) {
            return;
        }
        for (ReviseLogVO logVO : logList) {
            List<String> properties = OrgChgUtil.getChangeProperties(logVO.getBeforeDy(), logVO.getAfterDy(), compareProperties);
            addDetailLog(sub, properties, logVO, Collections.singletonList(logVO.getAfterDy().getLong("id")));
        }
    }

    private void addDetailLog(DynamicObjectCollection subDyCol, List<String> properties, ReviseLogVO logVO, List<Long> afterIdList) {
        // Numbering continues from the current entry count, so with 3 entries already present the
        // new ones get seq 4, 5 and so on.
        int seq = subDyCol.size() == 0 ? 0 : subDyCol.size();
        for (String property : properties) {
            DynamicObject detailDy = new DynamicObject(subDyCol.getDynamicObjectType());
            detailDy.set("reviseentityname", logVO.getEntityName());
            detailDy.set("revisefieldname", property);
            // A missing before object is recorded as id 0.
            detailDy.set("revisebefore", logVO.getBeforeDy() == null ? 0L : logVO.getBeforeDy().getLong("id"));
            setMulValue(afterIdList, detailDy.getDynamicObjectCollection("reviseafter"));
            seq++;
            detailDy.set("seq", seq);
            detailDy.set("entrycreator", RequestContext.get().getCurrUserId());
            subDyCol.add(detailDy);
        }
    }

    private Map<Long, List<Long>> getOrgSceneSub(List<ReviseLogVO> logList) {
        if (CollectionUtils.isEmpty(logList)) {
            return new HashMap<>(1);
        }
        // Copied before removing belongcompany so the cached detail list stays whole for
        // buildOrgDetailLog.
        List<String> compareProperties = Lists.newArrayList(getCompareProperties("haos_adminorgdetail"));
        compareProperties.remove("belongcompany");
        List<String> belongCompanyCompare = Collections.singletonList("belongcompany");

        ReviseLogVO reviseLogVO = logList.get(logList.size() - 1);
        // Shared changes come from the last log and apply to every org; each log adds only its own
        // belongcompany change, and logs with the same after id overwrite each other in the map.
        List<String> commonChangedList = OrgChgUtil.getChangeProperties(reviseLogVO.getBeforeDy(), reviseLogVO.getAfterDy(), compareProperties);
        Map<Long, List<Long>> sceneSubMap = new HashMap<>(logList.size());
        for (ReviseLogVO logVO : logList) {
            List<String> changeList = Lists.newArrayList(commonChangedList);
            changeList.addAll(OrgChgUtil.getChangeProperties(logVO.getBeforeDy(), logVO.getAfterDy(), belongCompanyCompare));
            sceneSubMap.put(logVO.getAfterDy().getLong("id"), getSceneSub(new HashSet<>(changeList)));
        }
        return sceneSubMap;
    }

    private void saveOrgEntry(DynamicObjectCollection subDyCol, long beforeId, Map<Long, List<Long>> sceneSubMap) {
        int seq = 0;
        // One org entry per after org, numbered from 1 in map iteration order.
        for (Map.Entry<Long, List<Long>> entry : sceneSubMap.entrySet()) {
            DynamicObject orgDy = new DynamicObject(subDyCol.getDynamicObjectType());
            orgDy.set("beforeorg", beforeId);
            orgDy.set("afterorg", entry.getKey());
            seq++;
            orgDy.set("seq", seq);
            setMulValue(entry.getValue(), orgDy.getDynamicObjectCollection("scenesub"));
            subDyCol.add(orgDy);
        }
    }

    private DynamicObject buildLogDy(ReviseLogEntity logEntity) {
        DynamicObject logDy = AdminOrgReviseLogRepository.getInstance().generateEmptyDy();
        logDy.set("event", logEntity.getEventId());
        // Scene, type and operation are set as empty base data objects carrying only the fixed
        // revise ids.
        logDy.set("changescene", buildBaseDy("haos_changescene", OrgBatchChgBillConstants.CHANGE_SCENE_REVISE));
        logDy.set("changetype", buildBaseDy("haos_orgchangetype", OrgBatchChgBillConstants.CHANGE_TYPE_REVISE));
        logDy.set("changeoperate", buildBaseDy("haos_changeoperat", AdminOrgReviseLogConstants.CHANGE_OPERAT_REVISE));
        logDy.set("revisereason", logEntity.getReviseDy().getLong("changereason.id"));
        logDy.set("adminorgbo", logEntity.getReviseDy().getLong("boid"));
        logDy.set("reviseexplain", logEntity.getReviseDy().get("reviseexplain"));
        logDy.set("creator", RequestContext.get().getCurrUserId());
        return logDy;
    }

    private DynamicObject buildBaseDy(String entityName, Long id) {
        DynamicObject baseDy = OtherRepository.getInstance().generateEmptyDy(entityName);
        baseDy.set("id", id);
        return baseDy;
    }

    /**
     * 获取 变更场景
     *
     * @param changeSet 要判断的属性
     * @return 场景
     */
    private List<Long> getSceneSub(Set<String> changeSet) {
        // The set is consumed: each known property is removed as its scene is added, so callers
        // pass a fresh copy. The order of the checks fixes the order of ids in the result.
        List<Long> subList = Lists.newArrayListWithExpectedSize(changeSet.size());
        if (CollectionUtils.isEmpty(changeSet)) {
            return subList;
        }

        if (changeSet.remove("tobedisableflag")) {
            subList.add(ChangeTransactionConstants.SCENE_SUB_TOBE_DISABLE);
        }

        if (changeSet.remove("name")) {
            subList.add(ChangeTransactionConstants.SCENE_SUB_NAME);
        }

        if (changeSet.remove("parentorg")) {
            subList.add(ChangeTransactionConstants.SCENE_SUB_TOBE_PARENT);
        }
        if (changeSet.remove("mainduty")) {
            subList.add(ChangeTransactionConstants.SCENE_SUB_MAINDUTY);
        }
        if (changeSet.remove("corporateorg")) {
            subList.add(ChangeTransactionConstants.SCENE_SUB_CORPORATE_ORG);
        }
        if (changeSet.remove("belongcompany")) {
            subList.add(ChangeTransactionConstants.SCENE_SUB_BELONG_COMPANY);
        }
        if (changeSet.remove("establishmentdate")) {
            subList.add(ChangeTransactionConstants.SCENE_SUB_ESTABLISHMENT_DATE);
        }
        if (changeSet.remove("org")) {
            subList.add(ChangeTransactionConstants.SCENE_SUB_ORG);
        }
        // Any property left after the known ones adds the general change scene once; e.g. {name,
        // city} gives the name scene and then the general one, and an empty set gives an empty
        // list.
        if (changeSet.size() > 0) {
            subList.add(ChangeTransactionConstants.SCENE_SUB_CHANGE);
        }
        return subList;
    }

    private void setMulValue(List<Long> list, DynamicObjectCollection mulCol) {
        // Each id becomes one row of the multi-value field, stored under fbasedataid.
        list.forEach(sub -> {
            DynamicObject changeOperateObj = new DynamicObject(mulCol.getDynamicObjectType());
            changeOperateObj.set("fbasedataid", sub);
            mulCol.add(changeOperateObj);
        });
    }

    private List<String> getCompareProperties(String entityName) {
        if (compareMap == null) {
            compareMap = new HashMap<>(4);
        }
        List<String> properties = compareMap.get(entityName);
        if (properties == null) {
            // Only the four org entities are supported; any other name throws KDBizException
            // before anything is cached.
            switch (entityName) {
                case "haos_adminorgdetail":
                    properties = initBaseProperties();
                    break;
                case "haos_adminorggroup":
                    properties = initGroupProperties();
                    break;
                case "haos_adminorgcompany":
                    properties = initCompanyProperties();
                    break;
                case "haos_adminorgdepartment":
                    properties = initDeptProperties();
                    break;
                default:
                    throw new KDBizException("not compare properties");
            }
            compareMap.put(entityName, properties);
        }
        return properties;
    }

    /**
     * These group, company and department lists are fixed-size and are only read; only the detail
     * list is copied before items are removed.
     */
    private List<String> initGroupProperties() {
        return Arrays.asList("groupvision", "groupmission", "groupleader");
    }

    private List<String> initCompanyProperties() {
        return Arrays.asList("companytype", "industrytype");
    }

    private List<String> initDeptProperties() {
        return Collections.singletonList("departmenttype");
    }

    private List<String> initBaseProperties() {
        List<String> compareProperties = Lists.newArrayListWithExpectedSize(20);
        compareProperties.addAll(Arrays.asList("number", "name", "simplename", "establishmentdate",
                "adminorgtype", "parentorg", "belongcompany", "corporateorg", "adminorglayer", "adminorgfunction",
                "tobedisableflag", "tobedisabledate", "enable", "companyarea", "city", "workplace", "detailaddress",
                "description", "index", "positioning", "mainduty", "safelevel", "safetype", "safedescription"));

        // Besides the fixed names, every field of the detail entity that PatternUtil.isExProperty
        // accepts is compared too, so extension fields are logged without being listed here.
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("haos_adminorgdetail");
        Map<String, IDataEntityProperty> allFields = mainEntityType.getAllFields();
        for (String property : allFields.keySet()) {
            if (PatternUtil.isExProperty(property)) {
                compareProperties.add(property);
            }
        }
        return compareProperties;
    }
}
