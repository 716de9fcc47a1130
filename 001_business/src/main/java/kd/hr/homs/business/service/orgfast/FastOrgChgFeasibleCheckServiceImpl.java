/*
 * Checks whether a parent or info change on a fast batch org-adjustment bill may go ahead,
 * returning CalibratorBean messages and an empty list for other change types. check loads a
 * change-type id-to-name map into a field, flags an org that is disabled, then passes the bill's
 * org list to checkBillOrgColl. checkBillOrgColl reads that field, so it relies on check having
 * filled it first.
 */
package kd.hr.homs.business.service.orgfast;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.enums.EntryEntityEnum;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.business.service.validcommon.BillEntryHelperEnum;
import kd.hr.homs.business.service.validcommon.IOrgBatchBillCheckService;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckCacheModel;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckDto;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;
import kd.hr.homs.common.model.CalibratorBean;

/**
 * 批量组织调整单快速入账-校验服务实现-是否可操作
 * @see kd.hr.homs.business.service.validcommon.IOrgBatchBillCheckService
 * @see OrgBatchCheckCacheModel
 */
public class FastOrgChgFeasibleCheckServiceImpl implements IOrgBatchBillCheckService {

    /**
     * Replaced on every call to check and read only by checkBillOrgColl to put a change-type name
     * into a message; a missing id gives a null name.
     */
    private Map<Long, String> changeTypeIdNameMap;

    @Override
    public List<CalibratorBean> check(DynamicObject targetObject, OrgBatchCheckCacheModel cacheModel) {
        // Reloaded on each call, so names come from the current base data rather than from an
        // earlier check.
        changeTypeIdNameMap = OrgBatchBillCheckHelper.queryBaseDataInfo("haos_orgchangetype","id,name");
        List<CalibratorBean> result = Lists.newArrayListWithCapacity(4);
        String changeType = cacheModel.getChangeType();
        // Only parent and info changes are checked here; any other change type leaves the result
        // empty.
        if(HRStringUtils.equals(EntryEntityEnum.parentEntry.getChangeType(),changeType)
                ||HRStringUtils.equals(EntryEntityEnum.infoEntry.getChangeType(),changeType)){
            DynamicObject adminorg = targetObject.getDynamicObject("adminorg");
            Long orgId = adminorg.getLong("id");
            Long boId = adminorg.getLong("boid");
            String orgName = targetObject.getString("name");
            // The disabled-org lookup is keyed by the business object id (boid), while the bill
            // scan below matches on the org's own id.
            Set<Long> currentDisableOrgIdSet = OrgBatchBillCheckHelper.queryCurrentDisableOrgIdSet(Sets.newHashSet(boId));
            // Error when the boid is in the currently disabled set or the org's enable value is
            // not "1", unless the check type is "orgChangeEnabled".
            if((currentDisableOrgIdSet.contains(boId)
                    || !HRStringUtils.equals("1", adminorg.getString("enable")))
                    && !HRStringUtils.equals(cacheModel.getCheckType(),"orgChangeEnabled")) {
                result.add(new CalibratorBean("FastOrgChgFeasibleCheckServiceImpl_1",
                        "%s已停用，不允许%s",
                        new Object[] { orgName, BillEntryHelperEnum.getEntryDescriptionByChangeName(changeType)}));
            }

            if(HRStringUtils.equals(EntryEntityEnum.infoEntry.getChangeType(), changeType)){
                OrgBatchBillCheckHelper.batchQueryOrgDetailInfoById(Sets.newHashSet(boId));
            }
            // Runs even after a disabled message is added, so one org can report several problems
            // together.
            checkBillOrgColl(orgId, orgName, cacheModel.getBillOrgList(), changeType, result);
        }
        return result;
    }

    // 校验单据中组织集合校验
    private void checkBillOrgColl(Long currentOrgId, String orgName, List<OrgBatchCheckDto> billOrgList, String changeType, List<CalibratorBean> result){
        // Only bill entries whose org id equals this org's id are examined; others are skipped.
        for(OrgBatchCheckDto dto:billOrgList){
            long billOrgId = dto.getOrgId();
            // currentOrgId is unboxed here, so this compares numeric values, not object identity.
            if(billOrgId!=currentOrgId){
                continue;
            }
            String billNo = dto.getBillNo();
            long changeTypeId = dto.getChangeTypeId();
            // One message per matching bill that disables the org, naming that bill and its change
            // type.
            if(changeTypeId == OrgBatchChgBillConstants.CHANGE_TYPE_DISABLE) {
                result.add(new CalibratorBean("FastOrgChgFeasibleCheckServiceImpl_3",
                        "[%s]已存在单据[%s] 的[%s]中，不允许%s",
                        new Object[] { orgName, billNo, changeTypeIdNameMap.get(changeTypeId),BillEntryHelperEnum.getEntryDescriptionByChangeName(changeType)}));
            }
            List<Long> changeTypeList = Arrays.asList(new Long[]{
                    OrgBatchChgBillConstants.CHANGE_TYPE_PARENT,
                    OrgBatchChgBillConstants.CHANGE_TYPE_INFO,
                    OrgBatchChgBillConstants.CHANGE_TYPE_MERGE,
                    OrgBatchChgBillConstants.CHANGE_TYPE_SPLIT});

            // The primitive id is boxed to Long for contains, so a match by value against the four
            // types adds a second kind of message per bill.
            if(changeTypeList.contains(changeTypeId)){
                result.add(new CalibratorBean("FastOrgChgFeasibleCheckServiceImpl_4",
                        "[%s]已存在单据[%s]的[%s]中，不允许同时对组织进行多种变动操作",
                        new Object[] { orgName, billNo, changeTypeIdNameMap.get(changeTypeId)}));
            }
        }
    }

}
