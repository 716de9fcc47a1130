/*
 * Checks whether a batch organisation change bill can go ahead, and returns one CalibratorBean
 * message for each rule it breaks. check first gathers the organisations the bill touches: the
 * enabled-org list from the cache model plus the merge and split rows of the original object. It
 * then loads shared lookup data into instance fields: change-type names, records of other bills
 * that touch these orgs, org ids repeated in this bill, currently disabled boids and the latest
 * org id per boid. The per-tab checks read those fields, so they hold only after check has filled
 * them for the same bill, and every call replaces them. Two passes over the merge and split rows
 * then look for clashes inside the bill itself.
 */
package kd.hr.homs.business.service.orgbatch;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.haos.common.util.PlatformRootUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.enums.EntryEntityEnum;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.business.service.validcommon.IOrgBatchBillCheckService;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckCacheModel;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckConstants;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckDto;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;
import kd.hr.homs.common.model.CalibratorBean;

public class OrgBatchChgFeasibleCheckServiceImpl implements IOrgBatchBillCheckService {

    /**
     * Change type id to display name, loaded from haos_orgchangetype in each check call. It is
     * used to name the conflicting change type in messages; an id with no entry gives a null name.
     */
    private Map<Long, String> changeTypeIdNameMap;

    /**
     * Records from other bills whose org version id is among the ids this bill touches. check
     * rebuilds it, and the conflict loops of every tab scan it.
     */
    private Set<OrgBatchCheckDto> billOrgSet;

    /**
     * Org ids that occur more than once in this bill's enabled-org list, leaving out ids for which
     * the helper's isValidateOrgId returns true. Merge and split orgs are not counted here.
     */
    private Set<Long> ownOrgIdReSet;

    /**
     * Boids the helper reports as disabled now. A match counts as disabled even when the entry's
     * own enable flag is "1".
     */
    private Set<Long> currentDisableOrgIdSet;

    /**
     * Boid to the org id the helper returns for it. When this id differs from the id held in the
     * bill, the bill was filled from an older version of that org.
     */
    private Map<Long, Long> boIdOrgIdMap;

    /**
     * Entry keys of the merge and split tabs on the original object, visited in this order when
     * collecting orgs.
     */
    private static final  String[] MERGE_SPLIT_ENTRY = new String[]{"entryentity_merge","entryentity_split"};

    /**
     * Change types that count as a concurrent change. A record of one of these types in another
     * bill gives the "several changes at once" message, while the disable type has its own
     * message.
     */
    private static final List<Long> CHANGE_TYPE_LIST = Arrays.asList(OrgBatchChgBillConstants.CHANGE_TYPE_PARENT,
            OrgBatchChgBillConstants.CHANGE_TYPE_INFO, OrgBatchChgBillConstants.CHANGE_TYPE_MERGE, OrgBatchChgBillConstants.CHANGE_TYPE_SPLIT);

    @Override
    public List<CalibratorBean> check(DynamicObject targetObject, OrgBatchCheckCacheModel cacheModel) {
        // 取出引用到的组织id
        List<OrgBatchCheckDto> ownEnableOrgList = cacheModel.getOwnEnableOrgList();
        // Sized from the enabled list only; the merge and split orgs added below can grow both
        // sets past this size.
        Set<Long> ownOrgIdSet = Sets.newHashSetWithExpectedSize(ownEnableOrgList.size());
        Set<Long> ownBoIdSet = Sets.newHashSetWithExpectedSize(ownEnableOrgList.size());
        // Both ids are kept. Version ids match the records of other bills, and boids drive the
        // disabled and latest-version lookups, which follow an org across versions.
        for(OrgBatchCheckDto dto : ownEnableOrgList){
            ownOrgIdSet.add(dto.getOrgId());
            ownBoIdSet.add(dto.getOrgBoId());
        }

        // 合并组织、拆分组织页签中的组织也加入集合
        DynamicObject originalDynamicObject = cacheModel.getOriginalDynamicObject();
        for (String entryEntryEntity : MERGE_SPLIT_ENTRY) {
            // With no original object there are no merge or split rows to add, so break leaves
            // before either key is read. The merge/split check and both in-bill checks also return
            // early in that case.
            if(Objects.isNull(originalDynamicObject)){
                break;
            }
            for (DynamicObject dynamicObject : originalDynamicObject.getDynamicObjectCollection(entryEntryEntity)){
                // Both tabs share this loop. For merge the multi-valued field is to_merge_org and
                // the single org is merge_target_org; for split they are split_target_org and
                // to_split_org. Multi-valued entries wrap the org in fbasedataid.
                DynamicObjectCollection toMergeOrg = dynamicObject.getDynamicObjectCollection("entryentity_merge".equals(entryEntryEntity)?"to_merge_org":"split_target_org");
                DynamicObject mergeTargetOrg = dynamicObject.getDynamicObject("entryentity_merge".equals(entryEntryEntity)?"merge_target_org":"to_split_org");
                for(DynamicObject mergeOrg : toMergeOrg){
                    ownOrgIdSet.add(mergeOrg.getDynamicObject("fbasedataid").getLong("id"));
                    ownBoIdSet.add(mergeOrg.getDynamicObject("fbasedataid").getLong("boid"));
                }
                // The single-value org is read directly, so each merge or split row must have it
                // filled.
                ownOrgIdSet.add(mergeTargetOrg.getLong("id"));
                ownBoIdSet.add(mergeTargetOrg.getLong("boid"));
            }
        }

        Long currentBillId = cacheModel.getCurrentBillId();
        // 其他单据中涉及本单组织的记录
        changeTypeIdNameMap =  OrgBatchBillCheckHelper.queryBaseDataInfo("haos_orgchangetype",  "id,name");
        // Only records of other bills count, and only those on an org id gathered above. Excluding
        // the current bill id keeps the bill from clashing with itself.
        billOrgSet = cacheModel.getBillOrgList().stream()
                .filter(dto -> !currentBillId.equals(dto.getBillId()))
                .filter(dto -> ownOrgIdSet.contains(dto.getOrgId()))
                .collect(Collectors.toSet());
        // 本单中重复出现的组织id
        ownOrgIdReSet = Sets.newHashSetWithExpectedSize(10);
        // Grouping by org id and keeping groups of two or more finds repeats. For example, org 7
        // listed on both the parent and the info tab gives a list of two, so 7 goes into
        // ownOrgIdReSet.
        Map<Long, List<OrgBatchCheckDto>> ownOrgIdMap = ownEnableOrgList
                .stream()
                .filter(dto -> !OrgBatchBillCheckHelper.isValidateOrgId(dto.getOrgId()))
                .collect(Collectors.groupingBy(OrgBatchCheckDto::getOrgId));
        ownOrgIdMap.forEach((k,v) -> {
            if(v.size()>1){
                ownOrgIdReSet.add(k);
            }
        });
        // The disabled lookup and the version lookup both take boids, so they see the org's
        // current state whichever version the bill holds.
        currentDisableOrgIdSet = OrgBatchBillCheckHelper.queryCurrentDisableOrgIdSet(ownBoIdSet);

        boIdOrgIdMap = OrgBatchBillCheckHelper.queryNewBoIdOrgIdMap(ownBoIdSet);

        // 依次按照页签校验
        List<CalibratorBean> result= new ArrayList<>();
        List<String> entryKeys = EntryEntityEnum.getEntryKeys();
        // Tab order comes from EntryEntityEnum.getEntryKeys, and messages are appended in that
        // order; the in-bill merge and split messages follow at the end.
        for(String entryKey : entryKeys){
            if (HRStringUtils.equals(entryKey, EntryEntityEnum.parentEntry.getEntryKey()) || HRStringUtils.equals(entryKey, EntryEntityEnum.infoEntry.getEntryKey())) {
                DynamicObjectCollection orgColl = targetObject.getDynamicObjectCollection(entryKey);
                // Each row is passed to both row checks. Each check returns at once unless
                // entryKey is its own tab, so only one of them does work per row.
                for(DynamicObject dynamicObject : orgColl){
                    // 根据页签校验
                    checkParentChg(entryKey, dynamicObject, result);
                    checkInfoChg(entryKey, dynamicObject, result);
                }
            }

            // Merge and split rows are read from the cache model's original object, not from
            // targetObject, so no row is passed here.
            if(HRStringUtils.equals(entryKey, EntryEntityEnum.mergeEntry.getEntryKey()) || HRStringUtils.equals(entryKey, EntryEntityEnum.splitEntry.getEntryKey())){
                checkMergeAndSplit(entryKey, result, cacheModel);
            }
        }
        //在本单中校验
        inThisBillCheck(result, cacheModel);
        // Runs after the duplicate check, so self-merge and self-split messages come last.
        inThisBillRowCheck(result, cacheModel);
        return result;
    }

    /**
     * 校验合并组织/拆分组织页签：停用校验、组织版本变化校验、其他单据冲突校验
     */
    private void checkMergeAndSplit(String entryKey, List<CalibratorBean> result, OrgBatchCheckCacheModel cacheModel){
        // entryKey only picks the tab; any key other than the merge key is handled as split.
        boolean isMerge = HRStringUtils.equals(entryKey, EntryEntityEnum.mergeEntry.getEntryKey());
        DynamicObject originalDynamicObject = cacheModel.getOriginalDynamicObject();
        if(Objects.isNull(originalDynamicObject)){
            return;
        }
        DynamicObjectCollection entryentityMerge = originalDynamicObject.getDynamicObjectCollection(isMerge ? "entryentity_merge" : "entryentity_split");
        for(DynamicObject dynamicObject : entryentityMerge){
            DynamicObjectCollection toMergeOrg = dynamicObject.getDynamicObjectCollection(isMerge?"to_merge_org":"split_target_org");
            // Names of disabled orgs on the multi-valued side of one row are collected, so the row
            // gets a single message listing them comma-joined. For example, disabled A and B give
            // "A,B".
            List<String> disabledToMergeOrg = Lists.newArrayListWithExpectedSize(16);
            for(DynamicObject dyn : toMergeOrg){
                long boId = dyn.getDynamicObject("fbasedataid").getLong("boid");
                String orgName = dyn.getDynamicObject("fbasedataid").getString("name");
                long orgId = dyn.getDynamicObject("fbasedataid").getLong("id");
                //1.校验被合并/拆分后组织是否失效
                //2.拆分后组织不允许在本单停用组织中
                if(currentDisableOrgIdSet.contains(boId) || !HRStringUtils.equals("1", dyn.getDynamicObject("fbasedataid").getString("enable"))){
                    // An org counts as disabled if its boid is in the current disabled set or its
                    // enable flag is not "1".
                    disabledToMergeOrg.add(orgName);
                }

                Long newOrgId = boIdOrgIdMap.get(boId);// 组织版本库上的组织id
                // A boid missing from the map gives null and skips this check; only a different id
                // reports that the org has changed.
                if (!Objects.isNull(newOrgId) && !newOrgId.equals(orgId)) {
                    result.add(new CalibratorBean(isMerge ? "OrgBatchChgFeasibleCheckServiceImpl_12" : "OrgBatchChgFeasibleCheckServiceImpl_16", isMerge ? "[合并组织]页签下[%s]：当前组织已发生变化，请基于最新的信息进行调整" : "[拆分组织]页签下[%s]：当前组织已发生变化，请基于最新的信息进行调整", orgName));
                }
                // Split only: a split target already in this bill's disabled-org map, keyed by
                // version id, is refused. The merge counterpart is applied to the target org
                // further down.
                if(!isMerge && cacheModel.getOwnDisableOrgIdMap().containsKey(orgId)){
                    result.add(new CalibratorBean("OrgBatchChgFeasibleCheckServiceImpl_25", "[拆分组织]页签下[%1$s]：组织[%2$s]已存在停用组织中，不允许拆分到停用组织。", orgName, orgName));
                }
                // Passes the boid, which inBillCheck compares with the boid of each record from
                // other bills.
                inBillCheck(isMerge, result, orgName, boId);
            }
            // At most one disabled message per row covers the multi-valued side; the single-value
            // org below gets its own message.
            if(disabledToMergeOrg.size() != 0){
                result.add(new CalibratorBean(isMerge ? "OrgBatchChgFeasibleCheckServiceImpl_13" : "OrgBatchChgFeasibleCheckServiceImpl_17", isMerge ? "[合并组织]页签下[%s]：组织已停用，不允许合并组织" : "[拆分组织]页签下[%s]：组织已停用，不允许拆分组织", String.join(",", disabledToMergeOrg)));
            }
            // 合并后组织/拆分前组织
            DynamicObject mergeTargetOrg = dynamicObject.getDynamicObject(isMerge? "merge_target_org":"to_split_org");
            long boId = mergeTargetOrg.getLong("boid");
            String orgName = mergeTargetOrg.getString("name");
            long orgId = mergeTargetOrg.getLong("id");
            // Same disabled rule as for the multi-valued orgs, but reported for this org alone.
            if(currentDisableOrgIdSet.contains(boId) || !HRStringUtils.equals("1", mergeTargetOrg.getString("enable"))){
                result.add(new CalibratorBean(isMerge ? "OrgBatchChgFeasibleCheckServiceImpl_13" : "OrgBatchChgFeasibleCheckServiceImpl_17", isMerge ? "[合并组织]页签下[%s]：组织已停用，不允许合并组织" : "[拆分组织]页签下[%s]：组织已停用，不允许拆分组织", orgName));
            }
            Long newOrgId = boIdOrgIdMap.get(boId);// 组织版本库上的组织id
            if (!Objects.isNull(newOrgId) && !newOrgId.equals(orgId)) {
                result.add(new CalibratorBean(isMerge ? "OrgBatchChgFeasibleCheckServiceImpl_12" : "OrgBatchChgFeasibleCheckServiceImpl_16", isMerge ? "[合并组织]页签下[%s]：当前组织已发生变化，请基于最新的信息进行调整" : "[拆分组织]页签下[%s]：当前组织已发生变化，请基于最新的信息进行调整", orgName));
            }
            // Merge only: the merge target may not be an org this bill already disables, keyed by
            // version id.
            if (isMerge && cacheModel.getOwnDisableOrgIdMap().containsKey(orgId)) {//合并不能合并到停用组织
                result.add(new CalibratorBean("OrgBatchChgFeasibleCheckServiceImpl_24", "[合并组织]页签下[%1$s]：组织[%2$s]已存在停用组织中，不允许合并到停用组织。", orgName, orgName));
            }
           inBillCheck(isMerge, result, orgName, boId);
        }
    }
    /**
     * 校验合并/拆分组织是否已存在于其他单据的停用或变动中
     */
    private void inBillCheck(boolean isMerge, List<CalibratorBean> result, String orgName, long orgId) {
        // Records without a bill number are skipped. A disable-type record on the same boid and a
        // record whose type is in CHANGE_TYPE_LIST each add a message, so one record can add at
        // most two.
        for(OrgBatchCheckDto dto : billOrgSet){
            long billOrgId = dto.getOrgBoId();
            String billNo = dto.getBillNo();
            long changeTypeId = dto.getChangeTypeId();
            String changeTypeNm = changeTypeIdNameMap.get(changeTypeId);
            if (HRStringUtils.isEmpty(billNo)) {
                continue;
            }
            if (billOrgId == orgId && changeTypeId == OrgBatchChgBillConstants.CHANGE_TYPE_DISABLE) {
                result.add(new CalibratorBean(isMerge ?"OrgBatchChgFeasibleCheckServiceImpl_14":"OrgBatchChgFeasibleCheckServiceImpl_18", isMerge?"[合并组织]页签下[%1$s]：已存在单据[%2$s]的[%3$s]中，不允许合并组织":"[拆分组织]页签下[%1$s]：已存在单据[%2$s]的[%3$s]中，不允许拆分组织", orgName, billNo, changeTypeNm));
            }
            if (billOrgId == orgId && CHANGE_TYPE_LIST.contains(changeTypeId)) {
                result.add(new CalibratorBean(isMerge?"OrgBatchChgFeasibleCheckServiceImpl_15":"OrgBatchChgFeasibleCheckServiceImpl_19", isMerge ?"[合并组织]页签下[%1$s]：已存在单据[%2$s]的[%3$s]中，不允许同时对组织进行多种变动操作":"[拆分组织]页签下[%1$s]：已存在单据[%2$s]的[%3$s]中，不允许同时对组织进行多种变动操作",
                        orgName, billNo, changeTypeNm));
            }
        }
    }

    /**
     * 单据内行校验
     */
    private void inThisBillRowCheck(List<CalibratorBean> result, OrgBatchCheckCacheModel cacheModel) {
        // Without the original object there are no rows, so no messages are added.
        DynamicObject originalDynamicObject = cacheModel.getOriginalDynamicObject();
        if(Objects.isNull(originalDynamicObject)){
            return;
        }

        DynamicObjectCollection entryentityMerges = originalDynamicObject.getDynamicObjectCollection("entryentity_merge");
        DynamicObjectCollection entryentitySplits = originalDynamicObject.getDynamicObjectCollection("entryentity_split");
        for(DynamicObject entryentityMerge : entryentityMerges){
            //合并前组织
            DynamicObjectCollection beforeMerges = entryentityMerge.getDynamicObjectCollection("to_merge_org");
            //合并后组织
            DynamicObject afterMerge = entryentityMerge.getDynamicObject("merge_target_org");
            // Only a row with exactly one source can merge an org into itself. Sources [X] with
            // target X is refused, while sources [X, Y] with target X passes this check.
            if(beforeMerges.size() == 1){
                // Reads the id through the fbasedataid wrapper of the multi-valued entry; the
                // target is a plain org, read by "id".
                Long beforeMergeId = beforeMerges.get(0).getLong("fbasedataid.id");
                Long afterMergeId = afterMerge.getLong("id");
                String afterMergeName = afterMerge.getString("name");
                if(beforeMergeId.equals(afterMergeId)){
                    result.add(new CalibratorBean("OrgBatchChgFeasibleCheckServiceImpl_22", "不允许将组织[%s]合并为组织本身，请填写更多合并前组织", afterMergeName));
                }
            }
        }
        for(DynamicObject entryentitySplit : entryentitySplits){
            //拆分后组织
            DynamicObjectCollection afterSplits = entryentitySplit.getDynamicObjectCollection("split_target_org");
            //拆分前组织
            DynamicObject beforeSplit = entryentitySplit.getDynamicObject("to_split_org");
            // Mirror rule for split: a single target equal to the source org is refused.
            if(afterSplits.size() == 1){
                Long afterSplitId = afterSplits.get(0).getLong("fbasedataid.id");
                Long beforeSplitId = beforeSplit.getLong("id");
                String beforeSplitName = beforeSplit.getString("name");
                if(afterSplitId.equals(beforeSplitId)){
                    result.add(new CalibratorBean("OrgBatchChgFeasibleCheckServiceImpl_23", "不允许将组织[%s]拆分为组织本身，请填写更多拆分后组织", beforeSplitName));
                }
            }
        }
    }

    /**
     * 单据内同一个组织只能参与一次合并/一次拆分
     */
    private void inThisBillCheck(List<CalibratorBean> result, OrgBatchCheckCacheModel cacheModel) {
        DynamicObject originalDynamicObject = cacheModel.getOriginalDynamicObject();
        if(Objects.isNull(originalDynamicObject)){
            return;
        }
        DynamicObjectCollection entryentityMerges = originalDynamicObject.getDynamicObjectCollection("entryentity_merge");
        DynamicObjectCollection entryentitySplits = originalDynamicObject.getDynamicObjectCollection("entryentity_split");
        // Each map remembers, per org id, the origin id of the first row it appeared in. Merge and
        // split use separate maps, so one org may take part in one merge and one split.
        Map<Long, Long> orgMergeMap = Maps.newHashMapWithExpectedSize(entryentityMerges.size());
        Map<Long, Long> orgSplitMap = Maps.newHashMapWithExpectedSize(entryentitySplits.size());
        for(DynamicObject entryentityMerge : entryentityMerges){
            DynamicObjectCollection beforeMerges = entryentityMerge.getDynamicObjectCollection("to_merge_org");
            DynamicObject afterMerge = entryentityMerge.getDynamicObject("merge_target_org");
            // 合并行标识
            Long mergeId = entryentityMerge.getLong("merge_origin_id");
            for(DynamicObject beforeMerge : beforeMerges){
                Long beforeMergeId = beforeMerge.getLong("fbasedataid.id");
                String beforeMergeName = beforeMerge.getString("fbasedataid.name");
                // Example: a row with merge_origin_id 100 lists org 5, and a later row with 200
                // lists org 5 again. The map holds 5→100, 100 differs from 200, so a message is
                // added. Repeats inside one row share the origin id and pass, and on a clash the
                // map keeps the first row's id.
                if(orgMergeMap.containsKey(beforeMergeId) && !orgMergeMap.get(beforeMergeId).equals(mergeId)){
                    result.add(new CalibratorBean("OrgBatchChgFeasibleCheckServiceImpl_20",
                            "[合并组织]页签下[%1$s]：组织[%2$s]已存在合并组织中，同一个组织在一个申请单中只能做一次合并", beforeMergeName, beforeMergeName));
                }else {
                    orgMergeMap.put(beforeMergeId, mergeId);
                }
            }
            // The target is checked against the same map, so an org that is a source in one row
            // and the target of another row is reported too.
            Long afterMergeId = afterMerge.getLong("id");
            String afterMergeName = afterMerge.getString("name");
            if(orgMergeMap.containsKey(afterMergeId) && !orgMergeMap.get(afterMergeId).equals(mergeId)){
                result.add(new CalibratorBean("OrgBatchChgFeasibleCheckServiceImpl_20",
                        "[合并组织]页签下[%1$s]：组织[%2$s]已存在合并组织中，同一个组织在一个申请单中只能做一次合并", afterMergeName, afterMergeName));
            }else {
                orgMergeMap.put(afterMergeId, mergeId);
            }
        }
        for(DynamicObject entryentitySplit : entryentitySplits) {
            DynamicObjectCollection afterSplits = entryentitySplit.getDynamicObjectCollection("split_target_org");
            DynamicObject beforeSplit = entryentitySplit.getDynamicObject("to_split_org");
            Long splitId = entryentitySplit.getLong("split_origin_id");
            for(DynamicObject afterSplit : afterSplits){
                Long afterSplitId = afterSplit.getLong("fbasedataid.id");
                String afterSplitName = afterSplit.getString("fbasedataid.name");
                // Same first-row rule as for merge, keyed by split_origin_id, for both split
                // targets and the source org.
                if(orgSplitMap.containsKey(afterSplitId) && !orgSplitMap.get(afterSplitId).equals(splitId)){
                    result.add(new CalibratorBean("OrgBatchChgFeasibleCheckServiceImpl_21",
                            "[拆分组织]页签下[%1$s]：组织[%2$s]已存在拆分组织中，同一个组织在一个申请单中只能做一次拆分", afterSplitName, afterSplitName));
                }else {
                    orgSplitMap.put(afterSplitId, splitId);
                }
            }
            Long beforeSplitId = beforeSplit.getLong("id");
            String beforeSplitName = beforeSplit.getString("name");
            if(orgSplitMap.containsKey(beforeSplitId) && !orgSplitMap.get(beforeSplitId).equals(splitId)){
                result.add(new CalibratorBean("OrgBatchChgFeasibleCheckServiceImpl_21",
                        "[拆分组织]页签下[%1$s]：组织[%2$s]已存在拆分组织中，同一个组织在一个申请单中只能做一次拆分", beforeSplitName, beforeSplitName));
            }else {
                orgSplitMap.put(beforeSplitId, splitId);
            }
        }
    }

    /**
     * 校验“调整上级”页签数据：组织版本变化、根组织、停用、本单重复、其他单据冲突
     */
    private void checkParentChg(String entryKey, DynamicObject dynamicObject, List<CalibratorBean> result) {
        // Returns unless the row is from the parent tab, because check calls both row checks for
        // rows of both tabs.
        if (!HRStringUtils.equals(entryKey, EntryEntityEnum.parentEntry.getEntryKey())) {
            return;
        }
        // 从“调整上级”页签数据获取Dy并进行校验
        DynamicObject adminorg = dynamicObject.getDynamicObject("adminorg");
        Long orgId = adminorg.getLong("id");
        Long boId = adminorg.getLong("boid");
        String orgName = adminorg.getString("name");
        // This row's own change type, used to name it in the repeat message.
        Long ownChangeTypeId = dynamicObject.getLong("changetype.id");
        String changeTypeName = changeTypeIdNameMap.get(ownChangeTypeId);

        Long newOrgId = boIdOrgIdMap.get(boId);// 组织版本库上的组织id
        if(!Objects.isNull(newOrgId) && !newOrgId.equals(orgId)){//被调整组织版本号变动
            result.add(new CalibratorBean("OrgBatchChgFeasibleCheckServiceImpl_10", "[调整上级]页签下[%s]：当前组织已发生变化，请基于最新的信息进行调整", orgName));
        }

        // 根组织不允许调整上级
        if (boId == PlatformRootUtils.getLongRootIdOfPlatform()) {
            // The root is recognised by boid against the platform root id, so any version of the
            // root is caught.
            result.add(new CalibratorBean("OrgChgFeasibleCheckServiceImpl_6", "根组织不允许调整上级"));
        }
        //页签组织停用校验
        if(currentDisableOrgIdSet.contains(boId) || !HRStringUtils.equals("1", adminorg.getString("enable"))){
            result.add(new CalibratorBean("OrgBatchChgFeasibleCheckServiceImpl_1", "[调整上级]页签下[%s]：组织已停用，不允许调整上级", orgName, changeTypeName));
        }
        // 本单中组织重复出现
        if (ownOrgIdReSet.contains(orgId)) {
            // Fires for each row of an org repeated in this bill, so each of its rows gets this
            // message.
            result.add(new CalibratorBean("OrgBatchChgFeasibleCheckServiceImpl_3", "[调整上级]页签下[%1$s]：已存在%2$s中，不允许同时对组织进行多种变动操作", orgName, changeTypeName));
        }

        // 其他尚未完成单据校验
        for (OrgBatchCheckDto dto : billOrgSet) {
            // Unlike inBillCheck, this loop matches by version id: the record's org id against the
            // row's org id.
            long billOrgId = dto.getOrgId();
            String billNo = dto.getBillNo();
            long changeTypeId = dto.getChangeTypeId();
            String changeTypeNm = changeTypeIdNameMap.get(changeTypeId);

            if (HRStringUtils.isEmpty(billNo)) {
                continue;
            }
            if (billOrgId == orgId && changeTypeId == OrgBatchChgBillConstants.CHANGE_TYPE_DISABLE) {
                result.add(new CalibratorBean("OrgBatchChgFeasibleCheckServiceImpl_2", "[调整上级]页签下[%1$s]：已存在单据[%2$s]的[%3$s]中，不允许调整上级", orgName, billNo, changeTypeNm));
            }
            if (billOrgId == orgId && CHANGE_TYPE_LIST.contains(changeTypeId)) {
                result.add(new CalibratorBean("OrgBatchChgFeasibleCheckServiceImpl_4", "[调整上级]页签下[%1$s]：已存在单据[%2$s]的[%3$s]中，不允许同时对组织进行多种变动操作",
                        orgName, billNo, changeTypeNm));
            }
        }
    }
    /**
     * 校验“变更信息”页签数据：组织版本变化、停用、本单重复、根组织的组织类型、其他单据冲突
     */
    private void checkInfoChg(String entryKey, DynamicObject dynamicObject, List<CalibratorBean> result) {
        // Returns unless the row is from the info tab; rows of the parent tab also reach this
        // method.
        if (!HRStringUtils.equals(entryKey, EntryEntityEnum.infoEntry.getEntryKey())) {
            return;
        }
        // 从“变更信息”页签数据获取Dy并进行校验
        DynamicObject adminorg = dynamicObject.getDynamicObject("adminorg");
        Long boId =  adminorg.getLong("boid");
        Long orgId = adminorg.getLong("id");
        String orgName = adminorg.getString("name");
        Long ownChangeTypeId = dynamicObject.getLong("changetype.id");
        String changeTypeName = changeTypeIdNameMap.get(ownChangeTypeId);

        Long newOrgId = boIdOrgIdMap.get(boId);// 组织版本库上的组织id
        if(!Objects.isNull(newOrgId) && !newOrgId.equals(orgId)){//被调整组织版本号变动
            result.add(new CalibratorBean("OrgBatchChgFeasibleCheckServiceImpl_11", "[变更信息]页签下[%s]：当前组织已发生变化，请基于最新的信息进行调整", orgName));
        }

        // 页签组织停用校验
        if(currentDisableOrgIdSet.contains(boId) || !HRStringUtils.equals("1", adminorg.getString("enable"))){
            result.add(new CalibratorBean("OrgBatchChgFeasibleCheckServiceImpl_5", "[变更信息]页签下[%s]：组织已停用，不允许变更信息", orgName));
        }
        // 本单中组织重复出现
        if (ownOrgIdReSet.contains(orgId)) {
            result.add(new CalibratorBean("OrgBatchChgFeasibleCheckServiceImpl_7", "[变更信息]页签下[%1$s]：已存在%2$s中，不允许同时对组织进行多种变动操作",
                    orgName, changeTypeName));
        }
        // 根组织的行政组织类型校验
        if (!Objects.isNull(boId) && boId == PlatformRootUtils.getLongRootIdOfPlatform()) {
            // For the root org, the org type standard set on this row must be in
            // LEVEL4_COMPANY_GROPU; the message lists the allowed types from groupCompanyStr.
            Long orgTypeId = dynamicObject.getLong("adminorgtype.adminorgtypestd.id");
            if(!OrgBatchCheckConstants.LEVEL4_COMPANY_GROPU.contains(orgTypeId)){
                result.add(new CalibratorBean("OrgChgFeasibleCheckServiceImpl_9", "根组织的行政组织类型只能为[%s]",
                        OrgBatchBillCheckHelper.groupCompanyStr()));
            }
        }
        // 其他尚未完成审核的单据校验
        for (OrgBatchCheckDto dto : billOrgSet) {
            // Matches by version id, as in the parent-tab check, and applies the same two conflict
            // rules.
            long billOrgId = dto.getOrgId();
            String billNo = dto.getBillNo();
            long changeTypeId = dto.getChangeTypeId();
            String changeTypeNm = changeTypeIdNameMap.get(changeTypeId);

            if (HRStringUtils.isEmpty(billNo)) {
                continue;
            }
            if (billOrgId == orgId && changeTypeId == OrgBatchChgBillConstants.CHANGE_TYPE_DISABLE) {
                result.add(new CalibratorBean("OrgBatchChgFeasibleCheckServiceImpl_6",
                        "[变更信息]页签下[%1$s]：已存在单据[%2$s]的[%3$s]中，不允许变更信息", orgName, billNo, changeTypeNm));
            }
            if (billOrgId == orgId && CHANGE_TYPE_LIST.contains(changeTypeId)) {
                result.add(new CalibratorBean("OrgBatchChgFeasibleCheckServiceImpl_8",
                        "[变更信息]页签下[%1$s]：已存在单据[%2$s]的[%3$s]中，不允许同时对组织进行多种变动操作", orgName,
                        billNo, changeTypeNm));
            }
        }
    }

    /**
     * Copies each field in BILL_ENTRY_NOTEXIST_FIELD onto targetObject from the new info object,
     * or from the old one when the new one is null. Values already on targetObject under those
     * keys are overwritten. At least one source must be non-null, or get is called on null.
     */
    private void wrapTargetObject(DynamicObject targetObject, DynamicObject targetObjOldInfo, DynamicObject targetObjNewInfo) {
        // 用新信息（没有则用旧信息）补齐分录中不存在的字段
        DynamicObject targetInfoCopyFromDy = Optional.ofNullable(targetObjNewInfo).orElse(targetObjOldInfo);
        for(String fieldKey : OrgBatchCheckConstants.BILL_ENTRY_NOTEXIST_FIELD){
            targetObject.set(fieldKey, targetInfoCopyFromDy.get(fieldKey));
        }
    }
}
