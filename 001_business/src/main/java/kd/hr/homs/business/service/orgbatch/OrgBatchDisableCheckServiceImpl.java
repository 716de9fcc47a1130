/*
 * Checks the disable-organization entry of one batch change bill and returns one CalibratorBean
 * message per failed rule; an empty list means it passes. It first indexes the orgs to disable by
 * boid and id. It then builds lookups from the cache model: this bill's other changes, other
 * bills' rows, parents and children. Helpers supply latest effective dates, enabled position
 * counts, enabled child orgs and existing disable records. Finally it runs each rule against every
 * disable row, and one row can produce several messages.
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
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.login.utils.DateUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.homs.business.service.enums.EntryEntityEnum;
import kd.hr.homs.business.service.helper.AdminOrgBatchChgHelper;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.business.service.helper.SystemParamHelper;
import kd.hr.homs.business.service.validcommon.IOrgBatchBillCheckService;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckCacheModel;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckDto;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;
import kd.hr.homs.common.model.CalibratorBean;

/**
 * @description 停用组织校验
 */
public class OrgBatchDisableCheckServiceImpl implements IOrgBatchBillCheckService {
    @Override
    public List<CalibratorBean> check(DynamicObject targetObject, OrgBatchCheckCacheModel cacheModel) {
        // Label shown instead of an end date when a child org's validity runs to
        // OrgBatchBillCheckHelper.lastDate.
        String toNow = ResManager.loadKDString("至今", "OrgBatchDisableCheckServiceImpl_9", "odc-homs-business");
        List<CalibratorBean> result = new ArrayList<>();
        //停用组织节点
        String disableKey = EntryEntityEnum.disableEntry.getEntryKey();
        DynamicObjectCollection orgColl = targetObject.getDynamicObjectCollection(disableKey);
        // Nothing to disable means no queries are run and no messages are returned.
        if (CollectionUtils.isEmpty(orgColl)) {
            return result;
        }
        // Keyed by boid; if two rows share a boid, the later row's bsed wins.
        Map<Long, Date> orgIdBsedMap = Maps.newHashMapWithExpectedSize(orgColl.size());
        Set<Long> ownDisableBoIdSet = Sets.newHashSetWithExpectedSize(orgColl.size());
        Set<Long> ownDisableOrgIdSet = Sets.newHashSetWithExpectedSize(orgColl.size());
        orgColl.stream().forEach(dyn -> {
            // Later rules match other bills' rows by org id, and query results by boid, so both
            // sets are kept.
            orgIdBsedMap.put(dyn.getLong("adminorg.boid"), dyn.getDate("adminorg.bsed"));
            ownDisableBoIdSet.add(dyn.getLong("adminorg.boid"));
            ownDisableOrgIdSet.add(dyn.getLong("adminorg.id"));
        });
        // Gives the latest bsed per boid, which rule 1 compares against the bill's effdt.
        Map<Long, Date> orgInfoLatestBsedMap = OrgBatchBillCheckHelper.getOrgInfoLatestBsed(orgIdBsedMap);


        //本单其他启用组织，变更类型，上级id_下级名称
        List<OrgBatchCheckDto> ownEnableOrgList = cacheModel.getOwnEnableOrgList();
        Map<Long, Long> ownOrgIdChangeTypeMap = Maps.newHashMapWithExpectedSize(ownEnableOrgList.size());
        // Parent id to bracketed child names; two children A and B under parent 10 give {10:
        // ["[A]", "[B]"]}, which rule 7 joins as "[A],[B]".
        Map<Long, List<String>> ownParentIdSet = Maps.newHashMapWithExpectedSize(ownEnableOrgList.size());
        ownEnableOrgList.forEach(dto1 -> {
            // If an org appears in several of this bill's changes, the last change type read is
            // the one reported.
            ownOrgIdChangeTypeMap.put(dto1.getOrgId(), dto1.getChangeTypeId());
            // Child names are grouped under the parent id. Each name is wrapped in brackets.
            List<String> childOrgNames = ownParentIdSet.getOrDefault(dto1.getParentOrgId(), new ArrayList<>());
            childOrgNames.add("[" + dto1.getName() + "]");
            ownParentIdSet.put(dto1.getParentOrgId(), childOrgNames);
        });
        // Change type id to display name, used to name the conflicting change in rules 4 and 5.
        Map<Long, String> changeTypeIdNameMap = OrgBatchBillCheckHelper.queryBaseDataInfo("haos_orgchangetype", "id,name");


        //其他单据中的组织：停用的组织，以及以本单停用组织为上级的组织
        List<OrgBatchCheckDto> billOrgList = cacheModel.getBillOrgList();
        Map<Long, String> billDisableOrgIdBillNoMap = Maps.newHashMapWithExpectedSize(16);
        // Disabled parent id, then other bill number, then child names; child X of parent 5 in
        // bill B1 gives {5: {B1: [X]}}.
        Map<Long, Map<String, List<String>>> billParentOrgIdBillNoMap = Maps.newHashMapWithExpectedSize(16);
        Long currentBillId = cacheModel.getCurrentBillId();
        // Only rows from other bills are indexed here; this bill's own rows are handled through
        // ownEnableOrgList.
        for (OrgBatchCheckDto dto : billOrgList) {
            //过滤自己
            if (!currentBillId.equals(dto.getBillId())) {
                if (OrgBatchChgBillConstants.CHANGE_TYPE_DISABLE.equals(dto.getChangeTypeId())) {
                    billDisableOrgIdBillNoMap.put(dto.getOrgId(), dto.getBillNo());
                }
                // Only other-bill rows whose parent is being disabled in this bill are kept, which
                // feeds rule 8.
                if (ownDisableOrgIdSet.contains(dto.getParentOrgId())) {
                    Map<String, List<String>> parentIdToBillNoSubOrgs = billParentOrgIdBillNoMap.getOrDefault(dto.getParentOrgId(), new HashMap<>());
                    List<String> billNoToSubOrgs = parentIdToBillNoSubOrgs.getOrDefault(dto.getBillNo(), new ArrayList<>());
                    billNoToSubOrgs.add(dto.getName());
                    parentIdToBillNoSubOrgs.put(dto.getBillNo(), billNoToSubOrgs);
                    billParentOrgIdBillNoMap.put(dto.getParentOrgId(), parentIdToBillNoSubOrgs);
                }
            }
        }

        // 本单停用的组织,在其他单据中存在并且为[上级单位变更]、[信息单位变更]、[合并组织]、[拆分组织]中不能停用
        List<OrgBatchCheckDto> newBillOrgList = billOrgList.stream()
                .filter(dto -> ownDisableOrgIdSet.contains(dto.getOrgId()))
                .filter(dto -> !currentBillId.equals(dto.getBillId()))
                .filter(dto -> OrgBatchChgBillConstants.CHANGE_TYPE_PARENT.equals(dto.getChangeTypeId()) ||
                        OrgBatchChgBillConstants.CHANGE_TYPE_INFO.equals(dto.getChangeTypeId()) ||
                        OrgBatchChgBillConstants.CHANGE_TYPE_MERGE.equals(dto.getChangeTypeId()) ||
                        OrgBatchChgBillConstants.CHANGE_TYPE_SPLIT.equals(dto.getChangeTypeId()))
                .collect(Collectors.toList());

        // 启用中岗位数量
        Map<Long, Long> positionCountByOrg = OrgBatchBillCheckHelper.getPositionCountByOrg(new ArrayList<>(ownDisableBoIdSet));

        // The bill's effdt is the lower bound for the child query and the date rule 1 compares.
        Date effdtDate = targetObject.getDate("effdt");

        // 有关系的子组织
        Map<Long, List<DynamicObject>> parentOrgIdOrgDynamicMap = queryEnabledChildren(orgIdBsedMap.keySet(), effdtDate);

        // Per parent boid, the set of enabled child boids.
        Map<Long, Set<Long>> parentIdChOrgIdList = OrgBatchBillCheckHelper.getParentOrgIdOrgIdSetMap(parentOrgIdOrgDynamicMap);
        //父组织启用时间范围内存在启用下级的
        Map<Long, OrgBatchBillCheckHelper.EnableSubValidate> parentOrg2SubNames = OrgBatchBillCheckHelper.getParentOrg2SubNames(parentOrgIdOrgDynamicMap);
        // 有效的停用组织数据
        Set<Long> dbOrgBoIdSet = OrgBatchBillCheckHelper.queryDisableOrgBoIdSet(ownDisableBoIdSet,
                cacheModel.getEffectDate());


        // When the cache holds no original bill, the target bill itself supplies the merge and
        // split entries.
        DynamicObject originalDynamicObject = Optional.ofNullable(cacheModel.getOriginalDynamicObject()).orElse(targetObject);
        // Ids of this bill's merge targets, which rule 11 refuses to disable.
        Set<Long> mergeTargetOrgIdSet = originalDynamicObject.getDynamicObjectCollection("entryentity_merge").stream()
                .map(entry -> entry.getDynamicObject("merge_target_org").getLong("id"))
                .collect(Collectors.toSet());
        Set<Long> splitTargetOrgIdSet = AdminOrgBatchChgHelper.getSplitTargetOrgIdSet(originalDynamicObject);
        // 校验
        for (DynamicObject dy : orgColl) {
            // The business unit id selects the system parameter checked in rule 9.
            Long buOrgId = dy.getLong("org.id");
            DynamicObject adminorgDy = dy.getDynamicObject("adminorg");
            Long orgId = adminorgDy.getLong("id");
            Long boId = adminorgDy.getLong("boid");
            Object orgName = adminorgDy.get("name");
            Date lastEffect = orgInfoLatestBsedMap.get(boId);
            // 1.组织调整生效日期不能早于组织当前日期
            if (effdtDate.before(lastEffect)) {
                result.add(new CalibratorBean("OrgBatchDisableCheckServiceImpl_1", "[停用组织]页签下[%1$s]：组织调整生效日期不能早于组织当前生效日期%2$s，请修改", orgName, DateUtils.formatDate(lastEffect)));
            }
            // 2.组织已停用或已存在有效的停用数据
            if ("0".equals(adminorgDy.getString("enable")) || dbOrgBoIdSet.contains(boId)) {
                result.add(new CalibratorBean("OrgBatchDisableCheckServiceImpl_2", "[停用组织]页签下[%s]：组织已停用，不允许再次停用", orgName));
            }
            // 3.其他单据的[停用组织]中已存在该组织
            if (billDisableOrgIdBillNoMap.containsKey(orgId)) {
                result.add(new CalibratorBean("OrgBatchDisableCheckServiceImpl_3", "[停用组织]页签下[%1$s]：已存在单据[%2$s]的[停用组织]中，不允许再次停用", orgName, billDisableOrgIdBillNoMap.get(orgId)));
            }
            // 4.本单其他变动中已存在该组织
            if (ownOrgIdChangeTypeMap.containsKey(orgId) &&
                    !cacheModel.isMergeSplitFlag()) {
                // Skipped when the cache marks a merge/split context, so those combined changes
                // are not reported here.
                result.add(new CalibratorBean("OrgBatchDisableCheckServiceImpl_5", "[停用组织]页签下[%1$s]：已存在本单的[%2$s]中，不允许同时对组织进行多种变动操作", orgName, changeTypeIdNameMap.get(ownOrgIdChangeTypeMap.get(orgId))));
            }
            // 5.其他单据中组织为本节点 动作：变更上级、信息变更、拆分、合并
            for (OrgBatchCheckDto dto : newBillOrgList) {
                // One message is added per conflicting row in another bill, so an org changed in
                // two other bills gets two messages.
                if (orgId.equals(dto.getOrgId())) {
                    result.add(new CalibratorBean("OrgBatchDisableCheckServiceImpl_5", "[停用组织]页签下[%1$s]：已存在单据[%2$s]的[%3$s]中，不允许同时对组织进行多种变动操作", orgName, dto.getBillNo(), changeTypeIdNameMap.get(dto.getChangeTypeId())));
                }
            }
            // 6.查询父组织启用时间范围内存在启用下级的
            //本节点为上级的下级有效期范围内的子节点
            Set<Long> chOrgBoIdSet = parentIdChOrgIdList.getOrDefault(boId, new HashSet<>());
            //排除本单上级变更中涉及的组织
            chOrgBoIdSet.removeAll(cacheModel.getParentEntryIds());
            // Drops this bill's parent-change orgs from the stored name map, and the removal
            // persists for any later row with the same boid. getOrDefault hands back the stored
            // set, so the removeAll above also edits parentIdChOrgIdList.
            cacheModel.getParentEntryIds().forEach(key -> {
                if (parentOrg2SubNames.get(boId) != null) {
                    parentOrg2SubNames.get(boId).getBoidToNames().remove(key);
                }
            });
            // Fails only if some remaining child is not itself being disabled in this bill; with
            // children {7, 8}, disabling 7 and 8 together passes, while disabling only 7 fails.
            if (!CollectionUtils.isEmpty(chOrgBoIdSet) && !ownDisableBoIdSet.containsAll(chOrgBoIdSet)) {
                OrgBatchBillCheckHelper.EnableSubValidate enableSubValidate = parentOrg2SubNames.get(boId);
                // The period runs from effdt to the child's end time, or to the "至今" label when
                // that end is lastDate.
                result.add(new CalibratorBean("OrgBatchDisableCheckServiceImpl_8", "[停用组织]页签下[%1$s]：[%2$s - %3$s]存在启用的下级行政组织%4$s，不允许停用,请修改",
                        orgName,
                        DateUtils.formatDate(effdtDate, "yyyy-MM-dd"),
                        OrgBatchBillCheckHelper.lastDate.equals(enableSubValidate.getEndTime()) ? toNow : DateUtils.formatDate(enableSubValidate.getEndTime(), "yyyy-MM-dd"),
                        String.join(",", enableSubValidate.getBoidToNames().values())));
            }


            //7.本节点为上级
            if (ownParentIdSet.containsKey(orgId)) {
                // Child names are already bracketed, so the message lists them as "[A],[B]".
                List<String> childNames = ownParentIdSet.get(orgId);
                result.add(new CalibratorBean("OrgBatchDisableCheckServiceImpl_6", "[停用组织]页签下[%1$s]：在本单中存在启用中的下级行政组织%2$s 不允许停用，请修改", orgName, String.join(",", childNames)));
            }
            //8.本节点为上级
            if (billParentOrgIdBillNoMap.containsKey(orgId)) {
                Map<String, List<String>> stringListMap = billParentOrgIdBillNoMap.get(orgId);
                // One message per other bill that places children under this org.
                stringListMap.forEach((key, value) -> result.add(new CalibratorBean("OrgBatchDisableCheckServiceImpl_4", "[停用组织]页签下[%1$s]：已存在单据[%2$s]的[%3$s]中，不允许停用", orgName, key, String.join(",", value))));
            }

            // 9.存在启用中的岗位，不允许停用
            if (!SystemParamHelper.getAllowEnabledPosition(buOrgId)) {
                // Applies only when the business unit's parameter disallows enabled positions; an
                // org with no count entry counts as zero.
                if (positionCountByOrg.getOrDefault(boId, 0L).intValue() > 0) {
                    result.add(new CalibratorBean("OrgBatchDisableCheckServiceImpl_10", "[停用组织]页签下[%s]：存在启用中的岗位，不允许停用", orgName));
                }
            }

            // 11 为合并组织中的合并后组织
            if (mergeTargetOrgIdSet.contains(orgId)) {
                // A merge target cannot be disabled in the same bill that merges into it.
                result.add(new CalibratorBean("OrgBatchDisableCheckServiceImpl_12", "[停用组织]页签下[%1$s]：为本单合并组织中的合并后组织，不允许停用，请修改", orgName));
            }
            // 12 为拆分组织中的拆分后组织（非拆分前组织）
            if (splitTargetOrgIdSet.contains(orgId)) {
                // Split result orgs are blocked here; the split source org is not included in this
                // set.
                result.add(new CalibratorBean("OrgBatchDisableCheckServiceImpl_11", "[停用组织]页签下[%1$s]：为本单拆分组织中的拆分后组织（非拆分前组织），不允许停用，请修改", orgName));
            }
        }
        return result;
    }

    /**
     * Finds children whose parentorg is in the given set, that are enabled with datastatus 1 or 2,
     * have iscurrentversion "0" and initstatus "2", and whose bsled is on or after checkDate. The
     * rows come back grouped by parentorg.
     */
    private Map<Long, List<DynamicObject>> queryEnabledChildren(Set<Long> orgIdSet, Date checkDate) {
        Map<Long, List<DynamicObject>> parentOrgIdOrgIdSetMap = Maps.newHashMapWithExpectedSize(16);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        QFilter orgIdFilter = new QFilter("parentorg", "in", orgIdSet);
        orgIdFilter.and(new QFilter("datastatus", "in", Arrays.asList("1", "2")));
        orgIdFilter.and(new QFilter("enable", "=", "1"));
        orgIdFilter.and(new QFilter("iscurrentversion", "=", "0"));
        orgIdFilter.and(new QFilter("initstatus", "=", "2"));
        orgIdFilter.and(new QFilter("bsled", ">=", checkDate));
        // Children that are themselves in the set are excluded, so orgs being disabled together do
        // not block each other.
        orgIdFilter.and("boid", "not in", orgIdSet);
        DynamicObjectCollection orgColl = serviceHelper.queryOriginalCollection("boid,name,parentorg,bsed,bsled", new QFilter[]{orgIdFilter});
        // Returns a new empty map when no rows match, so callers always get a non-null map.
        if (CollectionUtils.isEmpty(orgColl)) {
            return parentOrgIdOrgIdSetMap;
        }
        // Each parentorg value becomes a key holding every matching child row.
        return orgColl.stream().collect(Collectors.groupingBy(dy -> dy.getLong("parentorg")));
    }

    /**
     * 拼接组织名称，最多展示5个
     */
    private String generatePersonNameStr(List<String> personNames) {
        StringBuilder stringBuilder = new StringBuilder();
        int size = personNames.size();
        for (int i = 0; i < size; i++) {
            stringBuilder.append('[').append(personNames.get(i)).append("]、");
            if (i == 4) {
                stringBuilder.append('[').append(personNames.get(i)).append("]......");
                break;
            }
        }
        return size > 5 ? stringBuilder.toString() : stringBuilder.substring(0, stringBuilder.length() - 1);
    }


}
