/*
 * Decides whether one entry of an organisation batch-change bill can go ahead, and returns a list
 * of CalibratorBean messages that is empty when no check fails. check stores the cache model and a
 * map from change-type id to name in fields. For parent-adjust and info-change entries it runs two
 * shared checks: whether the org version is stale, and whether the same org appears in another
 * entry of this bill. It then hands off to checkParentChg and checkInfoChg, which read those
 * fields and currentDisableOrgIdSet. Those helpers depend on state that check sets, so they must
 * only run from within check, one call at a time per instance.
 */
package kd.hr.homs.business.service.orgbatch;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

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

public class OrgChgFeasibleCheckServiceImpl implements IOrgBatchBillCheckService {

    /**
     * Replaced on every check call; supplies the current bill id, this bill's entries and the org
     * entries found in other bills.
     */
    private OrgBatchCheckCacheModel cacheModel;
    /**
     * Used only to fill the change-type name slot of messages; an id missing from the map puts
     * null into the message.
     */
    private Map<Long, String> changeTypeIdNameMap;

    /**
     * Queried for the single boid of the entry being checked, so it holds at most that one boid.
     */
    private Set<Long> currentDisableOrgIdSet;


    @Override
    public List<CalibratorBean> check(DynamicObject targetObject, OrgBatchCheckCacheModel cacheModel) {
        this.cacheModel = cacheModel;
        // Reloaded on every call, which means one query for each checked entry.
        this.changeTypeIdNameMap = OrgBatchBillCheckHelper.queryBaseDataInfo("haos_orgchangetype", "id,name");

        List<CalibratorBean> result = new ArrayList<>();
        String changeType = cacheModel.getChangeType();
        // Only parent-adjust and info-change entries are checked; any other change type returns
        // the empty list.
        if (HRStringUtils.equals(EntryEntityEnum.parentEntry.getChangeType(), changeType) ||
                HRStringUtils.equals(EntryEntityEnum.infoEntry.getChangeType(),changeType)){
            String orgName = targetObject.getString("name");
            // adminorg must be present on the entry, because its boid and id are read straight
            // away.
            DynamicObject adminorg = targetObject.getDynamicObject("adminorg");
            Long boId = adminorg.getLong("boid");
            Long orgId = adminorg.getLong("id");
            Long entryId = targetObject.getLong("id");
            //批量查询组织当前是否是已停用
            this.currentDisableOrgIdSet = OrgBatchBillCheckHelper.queryCurrentDisableOrgIdSet(Sets.newHashSet(boId));
            /* check-1： 原始数据是否发生变更的校验：
             * 最新版本的组织id与分录中的组织id是否一致 */
            Map<Long, Long> boIdOrgIdMap = OrgBatchBillCheckHelper.queryNewBoIdOrgIdMap(Sets.newHashSet(boId));
            // Example: the entry holds org id 100 for boid 7 and the latest version of boid 7 is
            // 105, so message _1 is added. If no id comes back for the boid, the check is skipped.
            Long newOrgId = boIdOrgIdMap.get(boId);
            if (!Objects.isNull(newOrgId) && !newOrgId.equals(orgId)){
                result.add(new CalibratorBean("OrgChgFeasibleCheckServiceImpl_1","当前组织已发生变化，请基于最新的信息进行调整"));
            }

            /* check-2： 不允许同一个组织多根签,待调整的所有组织都要做校验。
             * 1. 是否在其他变更单中存在一样的组织，且出现多根签，如停用和调整上级、停用和变更信息的情况；
             * 【变更类型：停用、调整上级、变更信息、拆分、合并】不能互相同时存在 */
            DynamicObjectCollection currentOrgColl = cacheModel.getCurrentOrgColl();
            // Keyed by org id with the change type id as value. If several other entries share an
            // org, the last one written wins, so message _4 names only that change type.
            Map<Long,Long> idChangetypeMap = Maps.newHashMapWithExpectedSize(currentOrgColl.size());
            for (DynamicObject dy : currentOrgColl) {
                // Skips the entry under check by its entry id so that its org does not match
                // itself.
                if (!entryId.equals(dy.getLong("id"))){
                    //将其他分录的组织和变更类型放入到map集合中
                    idChangetypeMap.put(dy.getLong("adminorg.id"),dy.getLong("changetype.id"));
                }
            }
            // Message _4 needs both conditions: another entry of this bill carries the same org
            // id, and mergesplitstatus is not "0". When it is "0", the duplicate passes.
            if (idChangetypeMap.containsKey(orgId) && !HRStringUtils.equals(targetObject.getString("mergesplitstatus"),"0")){
                //不包含：（非拆分、合并组织）不允许同一个组织多变更
                result.add(new CalibratorBean("OrgChgFeasibleCheckServiceImpl_4","[%1$s]已存在[%2$s]中，不允许同时对组织进行多种变动操作",orgName,changeTypeIdNameMap.get(idChangetypeMap.get(orgId))));
            }

            //check-3：03 检查组织调整上级-校验项
            checkParentChg(changeType,boId,orgId,targetObject,result);

            //check-4：04 检查变更信息-校验项
            checkInfoChg(changeType,boId,orgId,targetObject,result);

        }else if (HRStringUtils.equals(EntryEntityEnum.mergeEntry.getChangeType(), changeType) ||
                HRStringUtils.equals(EntryEntityEnum.splitEntry.getChangeType(), changeType)){

        }
        // Messages from every check accumulate, so one entry can produce several.
        return result;
    }


    /**
     * 检查组织调整上级-校验项
     * @param changeType
     * @param boId
     * @param currentOrgId
     * @param dynamicObject
     * @param result
     */
    private void checkParentChg(String changeType,Long boId,Long currentOrgId,DynamicObject dynamicObject,List<CalibratorBean> result){
        // Any other change type leaves result untouched, which lets check call both helpers
        // without testing the type itself.
        if (HRStringUtils.equals(EntryEntityEnum.parentEntry.getChangeType(), changeType)){
            DynamicObject adminOrg = dynamicObject.getDynamicObject("adminorg");
            String orgName = adminOrg.getString("name");
            /*check-3.1：01. 校验当前组织是否已停用：已停用的组织不允许调整上级*/
            if (this.currentDisableOrgIdSet.contains(boId) || !HRStringUtils.equals("1",adminOrg.getString("enable"))){
                result.add(new CalibratorBean("OrgChgFeasibleCheckServiceImpl_2","%s已停用，不允许调整上级",orgName));
            }
            //判断是否为根组织，根组织不允许调整上级
            if (!Objects.isNull(boId) && boId == PlatformRootUtils.getLongRootIdOfPlatform()){
                result.add(new CalibratorBean("OrgChgFeasibleCheckServiceImpl_6","根组织不允许调整上级"));
            }

            /*check-3.2：02. 是否在其他变更单中存在一样的组织，且出现多根签，如停用和调整上级、停用和变更信息的情况*/
            for (OrgBatchCheckDto dto : this.cacheModel.getBillOrgList()) {
                // Entries of the current bill were already compared in check-2.
                if (this.cacheModel.getCurrentBillId().equals(dto.getBillId())){
                    //排除当前单据
                    continue;
                }
                long billOrgId = dto.getOrgId();
                String billNo = dto.getBillNo();
                long changeTypeId = dto.getChangeTypeId();
                // Matches on org version id, not boid, so an entry in another bill that holds a
                // different version id of the same org does not match here.
                if (billOrgId == currentOrgId && changeTypeId == OrgBatchChgBillConstants.CHANGE_TYPE_DISABLE){
                    result.add(new CalibratorBean("OrgChgFeasibleCheckServiceImpl_3","[%1$s]已存在单据[%2$s] 的[%3$s]中，不允许调整上级",orgName,billNo,changeTypeIdNameMap.get(changeTypeId)));
                }
                // Disable is not in this list, so a disabling entry in another bill yields only
                // message _3. Example: another bill changes the info of org 100, which adds _5.
                List<Long> changeTypeList = Arrays.asList(OrgBatchChgBillConstants.CHANGE_TYPE_PARENT,
                        OrgBatchChgBillConstants.CHANGE_TYPE_INFO,OrgBatchChgBillConstants.CHANGE_TYPE_MERGE,
                        OrgBatchChgBillConstants.CHANGE_TYPE_SPLIT);
                //不允许和其他单据中的调整上级、变更信息、合并、拆分中的一种同时存在。
                if (billOrgId == currentOrgId && changeTypeList.contains(changeTypeId)){
                    result.add(new CalibratorBean("OrgChgFeasibleCheckServiceImpl_5","[%1$s]已存在单据[%2$s]的[%3$s]中，不允许同时对组织进行多种变动操作",orgName,billNo,changeTypeIdNameMap.get(changeTypeId)));
                }
            }
        }
    }
    /**
     * 检查变更信息-校验项
     * @param changeType        变更类型
     * @param boId              组织boid
     * @param currentOrgId      准备提交的组织id
     * @param dynamicObject     变更组织-目前正在改的那一项数据
     * @param result            错误提示信息汇总
     */
    private void checkInfoChg(String changeType,Long boId, Long currentOrgId, DynamicObject dynamicObject, List<CalibratorBean> result) {
        if (HRStringUtils.equals(EntryEntityEnum.infoEntry.getChangeType(), changeType)){
            DynamicObject adminorg = dynamicObject.getDynamicObject("adminorg");
            String orgName = adminorg.getString("name");
            /*check-4.1：01. 检查组织是否已停用*/
            if (this.currentDisableOrgIdSet.contains(boId) || !HRStringUtils.equals("1",adminorg.getString("enable"))){
                result.add(new CalibratorBean("OrgChgFeasibleCheckServiceImpl_8","%s已停用，不允许变更信息"
                        ,orgName));
            }

            /*check-4.2：02. 是否在参与其他组织变更单中存在一样的组织，且出现停用情况下的多根签*/
            OrgBatchBillCheckHelper.batchQueryOrgDetailInfoById(Sets.newHashSet(adminorg.getLong("boid")));
            for (OrgBatchCheckDto dto : this.cacheModel.getBillOrgList()) {
                if (this.cacheModel.getCurrentBillId().equals(dto.getBillId())){
                    //排除当前单据
                    continue;
                }
                long billOrgId = dto.getOrgId();
                String billNo = dto.getBillNo();
                long changeTypeId = dto.getChangeTypeId();
                // A disabling entry for the same org id in another bill blocks the info change
                // with message _10.
                if (billOrgId == currentOrgId && changeTypeId == OrgBatchChgBillConstants.CHANGE_TYPE_DISABLE){
                    result.add(new CalibratorBean("OrgChgFeasibleCheckServiceImpl_10","[%1$s]已存在单据[%2$s] 的[%3$s]中，不允许变更信息"
                            ,orgName
                            ,billNo
                            ,changeTypeIdNameMap.get(changeTypeId)));
                }
                List<Long> changeTypeList = Arrays.asList(OrgBatchChgBillConstants.CHANGE_TYPE_PARENT,
                        OrgBatchChgBillConstants.CHANGE_TYPE_INFO,OrgBatchChgBillConstants.CHANGE_TYPE_MERGE,
                        OrgBatchChgBillConstants.CHANGE_TYPE_SPLIT);
                //不允许和其他单据中的调整上级、变更信息、合并、拆分中的一种同时存在。
                if (billOrgId == currentOrgId && changeTypeList.contains(changeTypeId)){
                    // Uses the same key _5 as the parent-adjust check, but fills its placeholders
                    // in order rather than by position.
                    result.add(new CalibratorBean("OrgChgFeasibleCheckServiceImpl_5","[%s]已存在单据[%s]的[%s]中，不允许同时对组织进行多种变动操作"
                            ,orgName
                            ,billNo
                            ,changeTypeIdNameMap.get(changeTypeId)));
                }
            }

            //根组织的行政组织类型校验
            if (!Objects.isNull(boId) && boId == PlatformRootUtils.getLongRootIdOfPlatform()){
                Long orgTypeId = dynamicObject.getLong("adminorgtype.adminorgtypestd.id");
                //不包含
                if (!OrgBatchCheckConstants.LEVEL4_COMPANY_GROPU.contains(orgTypeId)){
                    // The allowed type names for the message come from groupCompanyStr.
                    result.add(new CalibratorBean("OrgChgFeasibleCheckServiceImpl_9","根组织的行政组织类型只能为[%s]",OrgBatchBillCheckHelper.groupCompanyStr()));
                }
            }
        }
    }


    private void checkOrgMerge(){

    }


    private void checkOrgSplit(){

    }
}
