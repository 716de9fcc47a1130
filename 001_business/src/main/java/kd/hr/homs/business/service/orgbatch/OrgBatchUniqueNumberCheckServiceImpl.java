/*
 * Checks the administrative-organization numbers entered on a batch organization-change bill and
 * returns one CalibratorBean per problem found. check gathers the ids and numbers of the bill's
 * own enabled orgs from the cache model, then tests each entry row against several sources: stored
 * organization records that use the same number for other business objects, duplicates inside the
 * bill, other pending bills, and the system organization number set. queryAdminOrgColl loads those
 * stored records, and isExistsAdminNumber finds one whose validity interval covers the row's check
 * date. AdminNumberCheckParam carries that match into the error message.
 */
package kd.hr.homs.business.service.orgbatch;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.enums.EntryEntityEnum;
import kd.hr.homs.business.service.helper.AdminOrgBatchChgHelper;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.business.service.validcommon.BillEntryHelperEnum;
import kd.hr.homs.business.service.validcommon.IOrgBatchBillCheckService;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckCacheModel;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckConstants;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckDto;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;
import kd.hr.homs.common.model.CalibratorBean;

/**
 * @description 唯一性校验：行政组织编码
 */
public class OrgBatchUniqueNumberCheckServiceImpl implements IOrgBatchBillCheckService {

    /**
     * Validates every row of the non-disable, non-merge, non-split entries and adds messages to
     * one list, so a single row can produce several messages. For example, a duplicated number
     * that also contains "!" yields two beans.
     */
    @Override
    public List<CalibratorBean> check(DynamicObject targetObject, OrgBatchCheckCacheModel cacheModel) {
        Map<String, String> multiEntryNameMap = OrgBatchBillCheckHelper.assembleMultiEntryName();
        List<OrgBatchCheckDto> ownEnableOrgList = cacheModel.getOwnEnableOrgList();
        int ownEnableOrgSize = ownEnableOrgList.size();
        Set<Long> orgIdSet = Sets.newHashSetWithExpectedSize(ownEnableOrgSize);
        Set<Long> boIdSet = Sets.newHashSetWithExpectedSize(ownEnableOrgSize);
        Set<String> numberSet = Sets.newHashSetWithExpectedSize(ownEnableOrgSize);

        // These id, business-object id and number sets feed the database query, the pending-bill
        // filter and the system number lookup below.
        for (OrgBatchCheckDto dto : ownEnableOrgList) {
            orgIdSet.add(dto.getOrgId());
            boIdSet.add(dto.getOrgBoId());
            numberSet.add(dto.getNumber());
        }

        // 行政组织-生效日期内存在编码校验
        Map<String, List<DynamicObject>> numberOrgsMap = queryAdminOrgColl(numberSet, boIdSet);

        // 本单据内编码重复的信息
        Set<String> ownNumberSet = Sets.newHashSetWithExpectedSize(10);
        // Blank numbers are filtered out so empty rows never count as duplicates. If two rows both
        // use "A", the "A" group has size 2 and "A" lands in ownNumberSet.
        Map<String, List<OrgBatchCheckDto>> numberObjMap = ownEnableOrgList.stream().filter(dto -> HRStringUtils.isNotEmpty(dto.getNumber())).collect(Collectors.groupingBy(OrgBatchCheckDto::getNumber));
        numberObjMap.forEach((k, v) -> {
            if (v.size() > 1) {
                ownNumberSet.add(k);
            }
        });

        // Pending-bill rows from the current bill, or touching an org already on this bill, are
        // dropped. This map and the next two use identical filters, so their keys match. On a
        // duplicate number the merge keeps the first row seen, so only one other bill is reported
        // per number.
        Map<String, String> billNumberSet = cacheModel.getBillOrgList().stream().filter(dto -> !cacheModel.getCurrentBillId().equals(dto.getBillId())).filter(dto -> !orgIdSet.contains(dto.getOrgId())).collect(Collectors.toMap(OrgBatchCheckDto::getNumber, OrgBatchCheckDto::getBillNo, (v1, v2) -> v1));

        Map<String, Long> billChangeType = cacheModel.getBillOrgList().stream().filter(dto -> !cacheModel.getCurrentBillId().equals(dto.getBillId())).filter(dto -> !orgIdSet.contains(dto.getOrgId())).collect(Collectors.toMap(OrgBatchCheckDto::getNumber, OrgBatchCheckDto::getChangeTypeId, (v1, v2) -> v1));
        Map<String, OrgBatchCheckDto> billChangeMap = cacheModel.getBillOrgList().stream().filter(dto -> !cacheModel.getCurrentBillId().equals(dto.getBillId())).filter(dto -> !orgIdSet.contains(dto.getOrgId())).collect(Collectors.toMap(OrgBatchCheckDto::getNumber, dto -> dto, (v1, v2) -> v1));
        // Numbers already used by system organizations for the collected business objects and
        // numbers; any hit is reported regardless of dates.
        Set<String> bosOrgNumberSet = OrgBatchBillCheckHelper.queryBosOrgNumberSet(boIdSet, numberSet);

        // 反馈值
        List<CalibratorBean> result = new ArrayList<>();
        List<String> entryKeys = EntryEntityEnum.getEntryKeys();
        for (String entryKey : entryKeys) {
            // Disable, merge and split entries are skipped entirely, so their numbers are never
            // validated here.
            if (HRStringUtils.equals(entryKey, EntryEntityEnum.disableEntry.getEntryKey()) || HRStringUtils.equals(entryKey, EntryEntityEnum.mergeEntry.getEntryKey()) || HRStringUtils.equals(entryKey, EntryEntityEnum.splitEntry.getEntryKey())) {
                continue;
            }
            String entryName = multiEntryNameMap.get(entryKey);
            DynamicObjectCollection orgColl = targetObject.getDynamicObjectCollection(entryKey);
            for (DynamicObject dynamicObject : orgColl) {

                String orgNumber = dynamicObject.getString("number");
                String originalName = null;
                // The linked organization's name is read only when one is set. The messages below
                // prefer it over the row's own name.
                if (dynamicObject.get("adminorg") != null) {
                    originalName = dynamicObject.getString("adminorg.name");
                }
                String orgName = dynamicObject.getString("name");
                long changeType = dynamicObject.getLong("changetype.id");
                if (StringUtils.isEmpty(orgNumber)) {
                    DynamicObject adminorgHrDy = AdminOrgBatchChgHelper.getAdminorgHrDy(dynamicObject);
                    boolean codeRuleExistFlag = CodeRuleServiceHelper.isExist("haos_adminorghr", adminorgHrDy, String.valueOf(dynamicObject.getString("org.id")));

                    // A blank number passes only for an add row when a code rule exists for
                    // haos_adminorghr under the row's org. Every other blank-number row is
                    // reported.
                    if ((changeType != OrgBatchChgBillConstants.CHANGE_TYPE_ADD || !codeRuleExistFlag)) {
                        result.add(new CalibratorBean("OrgBatchUniqueNumberCheckServiceImpl_4", "[%1$s]页签下[%2$s]：行政组织编码不能为空，请填写", new Object[]{entryName, originalName != null ? originalName : orgName}));
                    }
                }
                if (!StringUtils.isEmpty(orgNumber)) {
                    // Built for every non-blank row, but added only when the number is duplicated
                    // inside this bill.
                    CalibratorBean bean = new CalibratorBean("OrgBatchUniqueNumberCheckServiceImpl_1", "[%1$s]页签下[%2$s]：行政组织编码已存在，请修改", new Object[]{entryName, originalName != null ? originalName : orgName});

                    List<DynamicObject> numberDys = numberOrgsMap.getOrDefault(orgNumber, new ArrayList<>());
                    // Existing orgs are checked at the bill's effective date. Add rows use their
                    // own establishment date, because the new org only exists from then on.
                    Date checkDate = cacheModel.getEffectDate();
                    if (changeType == OrgBatchChgBillConstants.CHANGE_TYPE_ADD) {
                        checkDate = dynamicObject.getDate("establishmentdate");
                    }
                    // Reports only the first stored record whose interval covers the check date.
                    // No matches, or no stored records, gives isExists false.
                    AdminNumberCheckParam isExists = isExistsAdminNumber(checkDate, numberDys);
                    if (isExists.isExists) {
                        result.add(new CalibratorBean("OrgBatchUniqueNumberCheckServiceImpl_5", "[%1$s]页签下[%2$s]：在[%3$s]期间，行政组织编码已存在，请修改", new Object[]{entryName, originalName != null ? originalName : orgName, OrgBatchBillCheckHelper.getTimeSpan(isExists.getStartTime(), isExists.getEndTime())}));
                    }

                    // 本单据重复
                    if (ownNumberSet.contains(orgNumber)) {
                        result.add(bean);
                    }
                    // 在途单重复
                    if (billNumberSet.containsKey(orgNumber)) {
                        // The second branch below can also fire for add rows. The first branch
                        // fires only for a non-add row on the same business object. A row without
                        // a linked org compares as boid 0.
                        Long type = billChangeType.get(orgNumber);
                        // Same business object in another pending bill means two changes to one
                        // org. For example, a row for boid 100 and a pending bill row with number
                        // "A" and boid 100 yield message _8, naming that bill's entry type.
                        if (billChangeMap.get(orgNumber) != null && !Objects.equals(changeType, OrgBatchChgBillConstants.CHANGE_TYPE_ADD)
                                && Objects.equals(billChangeMap.get(orgNumber).getOrgBoId(), dynamicObject.get("adminorg") != null ? dynamicObject.getLong("adminorg.boid") : 0L)) {
                            result.add(new CalibratorBean("OrgBatchUniqueNumberCheckServiceImpl_8", "[%1$s]页签下[%2$s]：已存在单据[%3$s]的[%4$s]中，不允许同时对组织进行多种变动操作",
                                    new Object[]{entryName, originalName != null ? originalName : orgName,
                                            billNumberSet.get(orgNumber), BillEntryHelperEnum.getEntryDescriptionByChangeType(type)}));
                        } else if (billChangeMap.get(orgNumber) != null && !Objects.equals(billChangeMap.get(orgNumber).getOrgBoId(), dynamicObject.get("adminorg") != null ? dynamicObject.getLong("adminorg.boid") : 0L)) {
                            // A different business object using the same number in a pending bill
                            // yields message _2 with that bill's number. Boid 100 here against 200
                            // there is one such case.
                            result.add(new CalibratorBean("OrgBatchUniqueNumberCheckServiceImpl_2", "[%1$s]页签下[%2$s]：行政组织编码[%3$s]已存在在途单据[%4$s]中，请修改", new Object[]{entryName, originalName != null ? originalName : orgName,
                                    orgNumber, billNumberSet.get(orgNumber)}));
                        }
                    }

                    // 行政+业务单元已存在
                    if (bosOrgNumberSet.contains(orgNumber)) {
                        result.add(new CalibratorBean("OrgBatchUniqueNumberCheckServiceImpl_3", "[%1$s]页签下[%2$s]：行政组织编码在【系统服务云-基础服务-组织管理-行政组织/业务单元】中已存在，请修改", new Object[]{entryName, originalName != null ? originalName : orgName}));
                    }
                    // 特殊字符
                    if (orgNumber.contains("!") || orgNumber.contains("！")) {
                        // Both the half-width and the full-width exclamation mark are rejected.
                        result.add(new CalibratorBean("OrgBatchUniqueNumberCheckServiceImpl_9", "[%1$s]页签下[%2$s]：行政组织编码不允许有特殊的分隔符（!），请修改", new Object[]{entryName, originalName != null ? originalName : orgName}));
                    }
                }
            }
        }

        // An empty list means the bill passed every number check.
        return result;
    }

    /**
     * Loads number, bsed and bsled for stored org records whose number appears on the bill, and
     * groups them by number.
     */
    private Map<String, List<DynamicObject>> queryAdminOrgColl(Set<String> numberSet, Set<Long> boIdSet) {

        QFilter adminFilter = new QFilter("number", "in", numberSet);
        // The bill's own business objects are excluded, so an org keeping its current number never
        // conflicts with its own history.
        adminFilter.and(new QFilter("boid", "not in", boIdSet));
        adminFilter.and(new QFilter("initstatus", "=", "2"));
        adminFilter.and(new QFilter("datastatus", "in", OrgBatchCheckConstants.DATASTATUS_EFFECT_SET));
        HRBaseServiceHelper adminHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        DynamicObjectCollection orgColl = adminHelper.queryOriginalCollection("number,bsed,bsled", new QFilter[]{adminFilter});
        // An empty result leaves the map empty, so check falls back to an empty list for every
        // number.
        return orgColl.stream().collect(Collectors.groupingBy(dy -> dy.getString("number")));
    }

    /**
     * 判断当前生效日期，是否存在时间区间中
     */
    private AdminNumberCheckParam isExistsAdminNumber(Date checkDate, List<DynamicObject> numberDys) {
        // The loop stops at the first record the helper reports as covering checkDate, so with
        // several overlapping records only one interval is shown.
        for (DynamicObject dy : numberDys) {
            boolean isExists = OrgBatchBillCheckHelper.isExistsHisInterval(checkDate, dy);
            if (isExists) {
                Date bsled = dy.getDate("bsled");
                // The reported span starts at the check date, not at the record's bsed, and ends
                // at the record's bsled.
                return new AdminNumberCheckParam(checkDate, bsled, isExists);
            }
        }
        return new AdminNumberCheckParam(null, null, false);
    }

    /**
     * Result holder for isExistsAdminNumber; check reads isExists directly and passes the two
     * dates to the time-span formatter only when it is true.
     */
    public static class AdminNumberCheckParam {

        private Date startTime;
        private Date endTime;
        private boolean isExists;

        public AdminNumberCheckParam(Date startTime, Date endTime, boolean isExists) {
            this.startTime = startTime;
            this.endTime = endTime;
            this.isExists = isExists;
        }

        public Date getStartTime() {
            return startTime;
        }

        public void setStartTime(Date startTime) {
            this.startTime = startTime;
        }

        public Date getEndTime() {
            return endTime;
        }

        public void setEndTime(Date endTime) {
            this.endTime = endTime;
        }

        public boolean isExists() {
            return isExists;
        }

        public void setExists(boolean exists) {
            isExists = exists;
        }
    }
}
