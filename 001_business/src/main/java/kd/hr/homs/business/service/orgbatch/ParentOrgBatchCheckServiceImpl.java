/*
 * Validates the parent administrative organization of every row in a batch change bill and returns
 * message beans rather than throwing. check first builds lookup maps from the cache model and
 * makes one database query for stopped parent business objects. It then walks the entry tabs and,
 * for each row, runs the unchanged-parent check followed by independent checks. These cover a
 * disabled or stopped parent, a parent flagged to-be-disabled, and a parent disabled or set
 * to-be-disabled in this bill or in other in-flight bills. The cache model is kept in a field
 * because checkParentOrgOfParentChg reads its operate type, so check assigns it before any row is
 * checked.
 */
package kd.hr.homs.business.service.orgbatch;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.service.adminorg.bean.Pair;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.enums.EntryEntityEnum;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.business.service.helper.SystemParamHelper;
import kd.hr.homs.business.service.validcommon.IOrgBatchBillCheckService;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckCacheModel;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckDto;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;
import kd.hr.homs.common.model.CalibratorBean;

/**
 * 齐业务校验上级行政组织
 *
 */
public class ParentOrgBatchCheckServiceImpl implements IOrgBatchBillCheckService {
    /**
     * Assigned at the start of each check call and read by checkParentOrgOfParentChg.
     */
    private OrgBatchCheckCacheModel cacheModel;
    /**
     * Business object ids of parents that queryDisableOrgBoIdSet reports as stopped at the effect
     * date; starts empty and is replaced only when the bill has enabled own organizations.
     */
    private Set<Long> dbParentBoIdSet = Sets.newHashSetWithExpectedSize(10);

    @Override
    public List<CalibratorBean> check(
        DynamicObject targetObject, OrgBatchCheckCacheModel cacheModel) {
        // Maps each entry key to its tab display name, used as the first argument of every row
        // message.
        Map<String, String> multiEntryNameMap = OrgBatchBillCheckHelper.assembleMultiEntryName();
        this.cacheModel = cacheModel;
        Map<Long, String> disableOrgIdMap = cacheModel.getOwnDisableOrgIdSet();
        Map<Long, String> ownTobeDisableOrgIMap = cacheModel.getOwnTobeDisableOrgIMap();
        // Org id to bill number for rows of other in-flight bills whose change type is disable; on
        // a duplicate org id the merge keeps the first, so org 7 in bills A then B maps to A.
        Map<Long, String> billDisableOrgIdSet =
            cacheModel
                .getBillOrgList()
                .stream()
                .filter(dto -> OrgBatchChgBillConstants.CHANGE_TYPE_DISABLE.equals(dto.getChangeTypeId()))
                .collect(Collectors.toMap(OrgBatchCheckDto::getOrgId, OrgBatchCheckDto::getBillNo, (k1, k2) -> k1));
        // Org id to a pair of bill number (key) and org name (value) for in-flight rows flagged
        // to-be-disabled; duplicates keep the first entry.
        Map<Long, Pair<String, String>> billTobeDisableOrgIdSet =
            cacheModel
                .getBillOrgList()
                .stream()
                .filter(OrgBatchCheckDto::isTobeDisableFlag)
                .collect(
                    Collectors.toMap(OrgBatchCheckDto::getOrgId, dto -> new Pair<>(dto.getBillNo(), dto.getName()),
                        (k1, k2) -> k1));

        Set<Long> ownOrgBoIdSet = Sets.newHashSetWithExpectedSize(10);
        Set<Long> ownParentBoIdSet = Sets.newHashSetWithExpectedSize(10);
        // Gathers the parent business object ids of the bill's own enabled organizations so a
        // single query covers them all.
        cacheModel
            .getOwnEnableOrgList()
            .forEach(
                dto -> {
                    ownOrgBoIdSet.add(dto.getOrgBoId());
                    ownParentBoIdSet.add(dto.getParentOrgBoId());
                });
        // 上级行政业务有停用业务
        if (!CollectionUtils.isEmpty(ownParentBoIdSet)) {
            // Skipped when the set is empty, so no query runs with nothing to look up.
            dbParentBoIdSet = OrgBatchBillCheckHelper.queryDisableOrgBoIdSet(ownParentBoIdSet, cacheModel.getEffectDate());
        }
        List<CalibratorBean> result = new ArrayList<>();
        List<String> entryKeys = EntryEntityEnum.getEntryKeys();
        for (String entryKey : entryKeys) {
            // Only entry keys other than these four tabs reach the parent checks.
            if (HRStringUtils.equals(entryKey, EntryEntityEnum.infoEntry.getEntryKey())
                || HRStringUtils.equals(entryKey, EntryEntityEnum.disableEntry.getEntryKey())
                || HRStringUtils.equals(entryKey, EntryEntityEnum.mergeEntry.getEntryKey())
                || HRStringUtils.equals(entryKey, EntryEntityEnum.splitEntry.getEntryKey())) {
                continue;
            }
            DynamicObjectCollection orgColl =
                targetObject.getDynamicObjectCollection(entryKey);
            String entryName = multiEntryNameMap.get(entryKey);
            for (DynamicObject dynamicObject : orgColl) {
                // Business unit used for the system-parameter lookups below; a row with no org
                // falls back to the fixed id 100000L.
                Long buOrgId = dynamicObject.getDynamicObject("org") != null ? dynamicObject.getLong("org.id") : 100000L;
                // 调整上级
                checkParentOrgOfParentChg(entryKey, dynamicObject, result);
                // Each checked row needs a parentorg: its id is matched against the bill-level
                // maps and its boid against dbParentBoIdSet.
                DynamicObject parentOrg = dynamicObject.getDynamicObject("parentorg");
                Long parentBoId = parentOrg.getLong("boid");
                Long parentOrgId = parentOrg.getLong("id");
                String orgName = dynamicObject.getString("name");
                // The same bean is shared by the next two checks. A parent that is both flagged
                // disabled and found stopped in the database produces the message only once.
                CalibratorBean bean =
                    new CalibratorBean(
                        "ParentOrgBatchCheckServiceImpl_1",
                        "[%1$s]页签下[%2$s]：上级行政组织已停用，请修改",
                        entryName,
                        orgName);
                // An enable value other than "1", null included, counts as disabled; the database
                // set is consulted only for parents that look enabled.
                if (!HRStringUtils.equals("1", parentOrg.getString("enable"))) {
                    result.add(bean);
                }
                else if (dbParentBoIdSet.contains(parentBoId)) {
                    result.add(bean);
                }

                // Rejected only when the system parameter for buOrgId disallows to-be-disabled
                // changes; parent-adjust rows get the _10 message, rows of any other tab the _11
                // message.
                if(!SystemParamHelper.getAllowTobeDisableChg(buOrgId) && parentOrg.getBoolean("tobedisableflag")) {
                    if (HRStringUtils.equals(entryKey, EntryEntityEnum.parentEntry.getEntryKey())) {
                        result.add(new CalibratorBean("ParentOrgBatchCheckServiceImpl_10", "[%s]页签下[%s] ：[%s]为待停用组织，不能调整到该组织下!",
                                entryName, orgName, parentOrg.getString("name")));
                    } else {
                        result.add(new CalibratorBean("ParentOrgBatchCheckServiceImpl_11", "[%s]页签下[%s]：上级行政组织[%s]为待停用组织，不能在该组织下新增组织!",
                                entryName, orgName, parentOrg.getString("name")));
                    }
                }

                // Parent disabled earlier in this same bill; the map value is shown as the third
                // message argument.
                if (!CollectionUtils.isEmpty(disableOrgIdMap.keySet()) && disableOrgIdMap.containsKey(parentOrgId)) {
                    result.add(
                        new CalibratorBean(
                            "ParentOrgBatchCheckServiceImpl_2",
                            "[%1$s]页签下[%2$s]：上级行政组织[%3$s]在本单中已停用，请修改",
                            entryName,
                            orgName,
                            disableOrgIdMap.get(parentOrgId)));
                }

                // The three to-be-disabled checks are independent, so one parent can add up to
                // three messages to a row.
                if (!CollectionUtils.isEmpty(ownTobeDisableOrgIMap.keySet()) && ownTobeDisableOrgIMap.containsKey(
                    parentOrgId) && ! SystemParamHelper.getAllowTobeDisableChg(buOrgId)) {
                    if (HRStringUtils.equals(entryKey, EntryEntityEnum.parentEntry.getEntryKey())) {
                        result.add(new CalibratorBean("ParentOrgBatchCheckServiceImpl_8", "[%s][%s]：上级行政组织[%s]在本单中已设置为待停用组织，不能调整到该组织下!",
                            entryName, orgName, ownTobeDisableOrgIMap.get(parentOrgId)));
                    } else {
                        result.add(new CalibratorBean("ParentOrgBatchCheckServiceImpl_9", "[%s]页签下[%s]：上级行政组织[%s]在本单中已设置为待停用组织，不能在该组织下新增组织!",
                            entryName, orgName, ownTobeDisableOrgIMap.get(parentOrgId)));
                    }
                }

                // The pair's value (org name) is passed third and its key (bill number) fourth,
                // matching the message's name-then-bill order.
                if (billTobeDisableOrgIdSet.containsKey(parentOrgId) && !SystemParamHelper.getAllowTobeDisableChg(buOrgId)) {
                    if (HRStringUtils.equals(entryKey, EntryEntityEnum.parentEntry.getEntryKey())) {
                        result.add(new CalibratorBean("ParentOrgBatchCheckServiceImpl_5", "[%1$s]页签下[%2$s]：上级行政组织[%3$s]在在途单据[%4$s]中已设置为待停用组织，不能调整到该组织下!",
                            entryName, orgName, billTobeDisableOrgIdSet.get(parentOrgId).getValue(), billTobeDisableOrgIdSet.get(parentOrgId).getKey()));
                    } else {
                        result.add(new CalibratorBean("ParentOrgBatchCheckServiceImpl_7", "[%1$s]页签下[%2$s]：上级行政组织[%3$s]在在途单据[%4$s]中已设置为待停用组织，不能在该组织下新增组织!",
                            entryName, orgName, billTobeDisableOrgIdSet.get(parentOrgId).getValue(), billTobeDisableOrgIdSet.get(parentOrgId).getKey()));
                    }
                }

                // Unlike the to-be-disabled checks, a disable in another in-flight bill is
                // rejected regardless of the system parameter.
                if (!CollectionUtils.isEmpty(billDisableOrgIdSet) && billDisableOrgIdSet.containsKey(parentOrgId)) {
                    if (HRStringUtils.equals(entryKey, EntryEntityEnum.parentEntry.getEntryKey())) {
                        result.add(
                            new CalibratorBean(
                                "ParentOrgBatchCheckServiceImpl_3",
                                "[%1$s]页签下[%2$s]：上级行政组织在在途单据[%3$s]中做了停用操作，不能调整到该组织下，请修改",
                                entryName,
                                orgName,
                                billDisableOrgIdSet.get(parentOrgId)));
                    } else {
                        result.add(
                            new CalibratorBean(
                                "ParentOrgBatchCheckServiceImpl_6",
                                "[%1$s]页签下[%2$s]：上级行政组织在在途单据[%3$s]中做了停用操作，不能在该组织下新增组织，请修改",
                                entryName,
                                orgName,
                                billDisableOrgIdSet.get(parentOrgId)));
                    }
                }
            }
        }
        // An empty list means every row on every checked tab passed.
        return result;
    }

    /**
     * Only parent-adjust rows are checked, and only when the operate type is not 3; it adds the _4
     * message when the chosen parent equals the current one.
     */
    private void checkParentOrgOfParentChg(
        String entryKey, DynamicObject dynamicObject, List<CalibratorBean> result) {

        // operate type 3 skips the unchanged-parent check
        if (HRStringUtils.equals(entryKey, EntryEntityEnum.parentEntry.getEntryKey())
            && cacheModel.getOperateType() != 3) {
            String orgName = dynamicObject.getString("name");
            DynamicObject adminorg = dynamicObject.getDynamicObject("adminorg");
            // The admin org's current parent id is compared with the new parent's boid; the Long
            // unboxes, so the comparison is numeric, e.g. 42 against 42 reports no change.
            long oriParentorgId = adminorg.getLong("parentorg.id");
            Long parentBoId = dynamicObject.getLong("parentorg.boid");
            if (oriParentorgId == parentBoId) {
                result.add(
                    new CalibratorBean(
                        "ParentOrgBatchCheckServiceImpl_4",
                        "[调整上级]页签下[%s]：调整后上级行政组织未发生变化，请修改",
                        orgName));
            }
        }
    }
}
