/*
 * Checks one organisation entry of a batch change bill against the four-level model rules: which
 * administrative organisation type its parent may have, and which types its children may have.
 * check loads shared lookup data into the instance fields, picks the effect date, and then runs
 * the parent check followed by the child check. Each check compares standard type IDs twice: once
 * against stored organisation history, and once against the organisations in the same batch of
 * bills. Every broken rule adds a CalibratorBean to one result list, which is returned; an empty
 * list means the entry passes.
 */
package kd.hr.homs.business.service.orgbatch;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.service.adminorg.bean.Pair;
import kd.hr.haos.common.constants.masterdata.AdminOrgType;
import kd.hr.haos.common.util.PlatformRootUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.enums.EntryEntityEnum;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.business.service.validcommon.IOrgBatchBillCheckService;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckCacheModel;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckConstants;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckDto;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;
import kd.hr.homs.common.model.CalibratorBean;

/**
 * @description： 四级模型下新增组织上下级校验
 */
public class OrgLevel4ModelCheckServiceImpl implements IOrgBatchBillCheckService {

    /**
     * Maps rule keys such as "level4_above_group" to display names of the allowed types, used as
     * the %2$s argument of each message.
     */
    private Map<String, String> adminOrgTypeNameMap;
    /**
     * Organisations from the same batch of bills, matched by parent or org ID against the target
     * entry.
     */
    private List<OrgBatchCheckDto> checkDtoList; // 同批单据组织结果
    /**
     * Keyed by a batch organisation's org type ID; the value is the standard type ID that the rule
     * sets are compared with.
     */
    private Map<Long, Long> orgTypeStdIdMap; // 同批单据组织类型对应的行政组织类型基础数据ID

    /**
     * Overwrites all three instance fields on every call, so the private checks only see data for
     * the entry currently being checked.
     */
    @Override
    public List<CalibratorBean> check(DynamicObject targetObject, OrgBatchCheckCacheModel cacheModel) {

        // The type-name lookup is scoped by the bill's "org.id".
        adminOrgTypeNameMap = OrgBatchBillCheckHelper
            .queryAdminOrgTypeNameMap(targetObject.getLong("org.id"));

        Date effectDate = null;
        // For the batch add-entity form the date comes from the row's establishment date; other
        // forms use the date held in the cache model.
        if ("homs_batchorgentityadd"
            .equals(targetObject.getDataEntityType().toString())) {// 生效日期取单据上的成立日期
            effectDate = targetObject.getDate("establishmentdate");
        } else {
            effectDate = cacheModel.getEffectDate();
        }

        checkDtoList = OrgBatchBillCheckHelper.queryBillOrgList(); // 同批单据组织结果
        orgTypeStdIdMap = OrgBatchBillCheckHelper.queryOrgTypeTypeStdIdMap(); // 同批单据组织类型对应的行政组织类型基础数据ID

        // Both checks append to this list; the parent check runs first, so its messages come
        // first.
        List<CalibratorBean> result = new ArrayList<>(16);
        String changeType = cacheModel.getChangeType();

        aboveLevel4ModelCheck(targetObject, cacheModel, effectDate, result);
        lowerLevel4ModelCheck(changeType, targetObject, effectDate, result);
        return result;
    }

    // 四级模型上级校验
    private void aboveLevel4ModelCheck(DynamicObject targetObject, OrgBatchCheckCacheModel cacheModel,
        Date effectDate, List<CalibratorBean> result) {

        // The boid of the entry's organisation is what identifies the platform root.
        Long currentOrgId = targetObject.getLong("adminorg.boid");// bo_id
        // The platform root has no parent, so it skips the parent check, but the same-batch and
        // child checks still run.
        if (PlatformRootUtils.getLongRootIdOfPlatform() == currentOrgId) {
            return;
        }

        DynamicObject orgType = targetObject.getDynamicObject("adminorgtype");
        Long orgTypeStdId = orgType.getLong("adminorgtypestd.id");

        //验证新增组织上级组织
        OrgAboveLevel4ModelParam adminorgtypeId;
        // Null when the parent has neither a bill entry nor a usable history record for the effect
        // date; in that case the history-based parent check is skipped.
        adminorgtypeId = getParentAdminOrgType(targetObject, cacheModel, effectDate);

        if (adminorgtypeId != null) {
            // The parent param holds a haos_adminorgtype record ID, so it is loaded here to read
            // that type's standard ID.
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgtype");
            QFilter idFilter = new QFilter("id", "=", adminorgtypeId.getType());
            DynamicObject parentAdminorgtypeDy = serviceHelper.loadDynamicObject(idFilter);
            Long parentOrgtypeStdId = parentAdminorgtypeDy.getLong("adminorgtypestd.id");

            // Only group and company entries have parent rules; any other standard type passes
            // this part.
            if (AdminOrgType.GROUP.getId() == orgTypeStdId
                && !OrgBatchCheckConstants.LEVEL4_ABOVE_GROUP.contains(parentOrgtypeStdId)) {
                // A parent taken from this bill has no period, so the message without a time span
                // is used.
                if (adminorgtypeId.isInOwnBill()) {
                    result.add(new CalibratorBean("OrgLevel4ModelCheckServiceImpl_1",
                        "行政组织类型[%1$s]的上级行政组织类型只能为%2$s，请修改",
                        new Object[] {orgType.getString("name"),
                            adminOrgTypeNameMap.get("level4_above_group")}));
                } else {
                    // A parent taken from history reports the period in which it breaks the rule:
                    // the later of its start and the effect date, up to the latest end found.
                    result.add(new CalibratorBean("OrgLevel4ModelCheckServiceImpl_2",
                        "行政组织类型[%1$s]的上级行政组织类型只能为%2$s，在[%3$s]期间不满足规则,请修改",
                        new Object[] {orgType.getString("name"),
                            adminOrgTypeNameMap.get("level4_above_group"),
                            OrgBatchBillCheckHelper.getTimeSpan(adminorgtypeId.getStartTime(), adminorgtypeId.getEndTime())
                        }));
                }
            } else if (AdminOrgType.COMPANY.getId() == orgTypeStdId
                && !OrgBatchCheckConstants.LEVEL4_ABOVE_COMPANY.contains(parentOrgtypeStdId)) {
                // Same branching as the group case, checked against the company rule set.
                if (adminorgtypeId.isInOwnBill()) {
                    result.add(new CalibratorBean("OrgLevel4ModelCheckServiceImpl_1",
                        "行政组织类型[%1$s]的上级行政组织类型只能为%2$s，请修改",
                        new Object[] {orgType.getString("name"),
                            adminOrgTypeNameMap.get("level4_above_company")}));
                } else {
                    result.add(new CalibratorBean("OrgLevel4ModelCheckServiceImpl_2",
                        "行政组织类型[%1$s]的上级行政组织类型只能为%2$s，在[%3$s]期间不满足规则,请修改",
                        new Object[] {orgType.getString("name"),
                            adminOrgTypeNameMap.get("level4_above_company"),
                            OrgBatchBillCheckHelper.getTimeSpan(adminorgtypeId.getStartTime(), adminorgtypeId.getEndTime())
                        }));
                }

            }
        }
        // 验证同批组织
        Long parentId = targetObject.getLong("parentorg.id");
        // Batch organisations whose org ID equals the entry's parent ID are checked as the parent,
        // and each one that breaks the rule adds a message naming its bill number.
        checkDtoList.forEach(dto -> {
            if (parentId.equals(dto.getOrgId())) {
                // 根据同批组织的组织类型取行政组织类型标准ID
                Long parentStdId = orgTypeStdIdMap.get(dto.getOrgTypeId());
                // Batch organisations whose org type has no standard ID in the map are skipped.
                if (!Objects.isNull(parentStdId)) {
                    if (AdminOrgType.GROUP.getId() == orgTypeStdId
                        && !OrgBatchCheckConstants.LEVEL4_ABOVE_GROUP.contains(parentStdId)) {
                        result.add(new CalibratorBean("FastOrgLevel4ModelCheckServiceImpl_2",
                            "行政组织类型[%1$s]的上级行政组织类型只能为%2$s，目前有在途单[%3$s]数据不满足，请修改",
                            new Object[] {orgType.getString("name"),
                                adminOrgTypeNameMap.get("level4_above_group"),
                                dto.getBillNo()}));
                    } else if (AdminOrgType.COMPANY.getId() == orgTypeStdId
                        && !OrgBatchCheckConstants.LEVEL4_ABOVE_COMPANY.contains(parentStdId)) {
                        result.add(new CalibratorBean("FastOrgLevel4ModelCheckServiceImpl_2",
                            "行政组织类型[%1$s]的上级行政组织类型只能为%2$s，目前有在途单[%3$s]数据不满足，请修改",
                            new Object[] {orgType.getString("name"),
                                adminOrgTypeNameMap.get("level4_above_company"),
                                dto.getBillNo()}));
                    }
                }
            }
        });

    }

    // 四级模型下级校验
    private void lowerLevel4ModelCheck(String changeType, DynamicObject targetObject, Date effectDate,
        List<CalibratorBean> result) {
        // 新增组织且尚无行政组织时不校验
        if (HRStringUtils.equals(changeType, EntryEntityEnum.addEntry.getChangeType())
            && Objects.isNull(targetObject.getDynamicObject("adminorg"))) {
            // A newly added entry with no administrative organisation yet has no stored children,
            // so the child check is skipped.
            return;
        }

        DynamicObject orgtype = targetObject.getDynamicObject("adminorgtype");
        long orgtypeStdId = orgtype.getLong("adminorgtypestd.id");

        //验证组织下级组织
        Long boId = targetObject.getLong("adminorg.boid");
        // Null only when parsing the default date fails; an empty map adds no history message,
        // because containsAll of an empty set is true.
        Map<Long, Pair<Date, Date>> lowerOrgTypeIds = getLowerOrgtypeId(boId, effectDate);//map的key为下级行政组织类型标准ID，value为对应时间段

        // Every child standard type must be in the allowed set, so a single disallowed type fails
        // the whole company or department rule.
        if (lowerOrgTypeIds != null) {
            // The reported span is read from the map entry keyed 1010. If that key is absent, it
            // falls back to the effect date through OrgBatchBillCheckHelper.lastDate.
            if (AdminOrgType.COMPANY.getId() == orgtypeStdId && !OrgBatchCheckConstants.LEVEL4_LOWER_COMPANY
                .containsAll(lowerOrgTypeIds.keySet())) {
                result.add(new CalibratorBean("OrgLevel4ModelCheckServiceImpl_3",
                    "行政组织类型[%1$s]的下级行政组织类型只能为%2$s，在[%3$s]期间不满足规则,请修改",
                    new Object[] {orgtype.getString("name"),
                        adminOrgTypeNameMap.get("level4_lower_company"), OrgBatchBillCheckHelper
                        .getTimeSpan(lowerOrgTypeIds.get(1010L) == null ? effectDate
                            : lowerOrgTypeIds.get(1010L).getKey(),
                            lowerOrgTypeIds.get(1010L) == null
                                ? OrgBatchBillCheckHelper.lastDate : lowerOrgTypeIds.get(1010L).getValue())}));
            } else if (AdminOrgType.DEPARTMENT.getId() == orgtypeStdId && !OrgBatchCheckConstants.LEVEL4_LOWER_DEPT
                .containsAll(lowerOrgTypeIds.keySet())) {
                // Same as the company case, but reads the span from the entry keyed 1020.
                result.add(new CalibratorBean("OrgLevel4ModelCheckServiceImpl_3",
                    "行政组织类型[%1$s]的下级行政组织类型只能为%2$s，在[%3$s]期间不满足规则,请修改",
                    new Object[] {orgtype.getString("name"),
                        adminOrgTypeNameMap.get("level4_lower_dept"), OrgBatchBillCheckHelper
                        .getTimeSpan(lowerOrgTypeIds.get(1020L) == null ? effectDate
                            : lowerOrgTypeIds.get(1020L).getKey(),
                            lowerOrgTypeIds.get(1020L) == null
                                ? OrgBatchBillCheckHelper.lastDate : lowerOrgTypeIds.get(1020L).getValue())}));
            }
        }

        // 验证同批组织
        Long orgId = targetObject.getDynamicObject("adminorg").getLong("id");
        // Batch organisations whose parent org ID equals this organisation's ID are checked as its
        // children, one message per breaking bill.
        checkDtoList.forEach(dto -> {
            if (dto.getParentOrgId().equals(orgId)) {
                // 根据同批组织的组织类型取行政组织类型标准ID
                Long childOrgStdId = orgTypeStdIdMap.get(dto.getOrgTypeId());
                // As above, children whose org type has no standard ID in the map are skipped.
                if (!Objects.isNull(childOrgStdId)) {
                    if (AdminOrgType.COMPANY.getId() == orgtypeStdId
                        && !OrgBatchCheckConstants.LEVEL4_LOWER_COMPANY.contains(childOrgStdId)) {
                        result.add(new CalibratorBean("FastOrgLevel4ModelCheckServiceImpl_4",
                            "行政组织类型[%1$s]的下级行政组织类型只能为%2$s，目前有在途单[%3$s]数据不满足，请修改",
                            new Object[] {orgtype.getString("name"),
                                adminOrgTypeNameMap.get("level4_lower_company"),
                                dto.getBillNo()}));
                    } else if (AdminOrgType.DEPARTMENT.getId() == orgtypeStdId
                        && !OrgBatchCheckConstants.LEVEL4_LOWER_DEPT.contains(childOrgStdId)) {
                        result.add(new CalibratorBean("FastOrgLevel4ModelCheckServiceImpl_4",
                            "行政组织类型[%1$s]的下级行政组织类型只能为%2$s，目前有在途单[%3$s]数据不满足，请修改",
                            new Object[] {orgtype.getString("name"),
                                adminOrgTypeNameMap.get("level4_lower_dept"),
                                dto.getBillNo()}));
                    }
                }

            }
        });

    }

    //先查本单中上级组织的分录，有则取其组织类型；没有则取存量中上级组织在生效日期所在期间的记录
    private OrgAboveLevel4ModelParam getParentAdminOrgType(DynamicObject targetObject,
        OrgBatchCheckCacheModel cacheModel, Date effectDate) {
        // Rows in this bill are matched on their adminorg id against the parent's org id, while
        // the history query further down uses the parent's boid.
        long parentOrgId = targetObject.getLong("parentorg.id");
        // Rows of the current bill, held in the cache model.
        DynamicObjectCollection dyCollection = cacheModel.getCurrentOrgColl();
        //查本张单中上级组织对应且变更类型不为“新增组织”的分录
        Optional<DynamicObject> dyOptional =
            dyCollection.stream().filter(dy1 -> OrgBatchChgBillConstants.CHANGE_TYPE_ADD.longValue() != (dy1
                .getDynamicObject("changetype").getLong("id"))
                && (dy1.getDynamicObject("adminorg")
                .getLong("id")) == parentOrgId).findFirst();
        // The first matching row wins. Its type is returned with inOwnBill true and null dates,
        // because the bill row itself has no period.
        if (dyOptional.isPresent()) {
            return new OrgAboveLevel4ModelParam(true, dyOptional.get()
                    .getLong("adminorgtype.id"),
                null,
                null);
        }
        //本单据没有,则按上级组织BOID查存量行政组织数据
        long parentOrgBoid = targetObject.getLong("parentorg.boid");
        // Fallback: stored history of the parent organisation.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        QFilter qFilter = new QFilter("boid", "=", parentOrgBoid);
        // Only history rows with init status "2", an effective data status and enabled "1" count.
        qFilter.and(new QFilter("initstatus", "=", "2"));
        qFilter.and(new QFilter("datastatus", "in", OrgBatchCheckConstants.DATASTATUS_EFFECT_SET));
        qFilter.and(new QFilter("enable", "=", "1"));
        DynamicObject[] dynamicObjects =
            serviceHelper.loadDynamicObjectArray(new QFilter[] {qFilter});

        boolean existIn = false;
        Date before = null;
        Date after = null;
        DynamicObject dyn = null;
        // Among the history rows that OrgBatchBillCheckHelper.isExistsHisInterval accepts for the
        // effect date, before keeps the earliest bsed, after keeps the latest bsled, and dyn keeps
        // the last accepted row.
        for (DynamicObject dy : dynamicObjects) {
            if (OrgBatchBillCheckHelper.isExistsHisInterval(effectDate, dy)) {
                dyn = dy;
                existIn = true;
                if (before == null) {
                    before = dy.getDate("bsed");
                } else if (!before.before(dy.getDate("bsed"))) {
                    before = dy.getDate("bsed");
                }
                if (after == null) {
                    after = dy.getDate("bsled");
                } else if (!after.after(dy.getDate("bsled"))) {
                    after = dy.getDate("bsled");
                }
            }
        }
        if (existIn) {
            // Example: with a period start of day 10 and an effect date of day 15, the result is
            // day 15; with a start of day 20, it is day 20.
            Date returnDate = null; // 取生效日期和本期间起始日期较大值
            if (before != null && before.before(effectDate)) {
                returnDate = effectDate;
            } else {
                returnDate = before;
            }
            // The type is taken only from dyn, the last accepted row. If that row has no type,
            // null is returned and the parent check is skipped.
            if (dyn != null && dyn.getDynamicObject("adminorgtype") != null) {
                return new OrgAboveLevel4ModelParam(false,
                    dyn.getDynamicObject("adminorgtype").getLong("id"),
                    returnDate, after);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    // 查组织在生效日期有效的存量下级组织，按行政组织类型标准ID汇总时间段
    private Map<Long, Pair<Date, Date>> getLowerOrgtypeId(Long boId, Date effectDate) {
        // Keeps only child history rows that are valid on the effect date (bsed ≤ date ≤ bsled),
        // filtered by parentorg.id against the given boid.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        QFilter qFilter = new QFilter("parentorg.id", "=", boId);
        qFilter.and(new QFilter("initstatus", "=", "2"));
        qFilter.and(new QFilter("datastatus", "in", OrgBatchCheckConstants.DATASTATUS_EFFECT_SET));
        qFilter.and(new QFilter("enable", "=", "1"));
        qFilter.and(new QFilter("bsled", ">=", effectDate));
        qFilter.and(new QFilter("bsed", "<=", effectDate));
        DynamicObject[] dynamicObjects = serviceHelper
            .loadDynamicObjectArray(new QFilter[] {qFilter});
        // Result is keyed by the child's standard type ID; the value pair holds a start date and
        // an end date.
        Map<Long, Pair<Date, Date>> orgTypeToTimeSpan = new HashMap<>(2);
        try {
            for (DynamicObject dy : dynamicObjects) {
                long adminOrgType =
                    dy.getDynamicObject("adminorgtype").getLong("adminorgtypestd.id");
                // The default pair starts at a far-future parsed date and at the epoch, so the
                // first row of each type replaces both ends.
                Pair<Date, Date> typeTimeSpan = orgTypeToTimeSpan.getOrDefault(adminOrgType,
                    new Pair(HRDateTimeUtils.parseDate("2999-12-31", "yyyy-MM-dd"), new Date(0)));
                Date bsed = dy.getDate("bsed");
                // Keeps the earliest bsed of that type.
                if (bsed.before(typeTimeSpan.getKey())) {
                    typeTimeSpan.setKey(bsed);
                }
                Date bsled = dy.getDate("bsled");
                // Keeps the latest bsled of that type.
                if (bsled.after(typeTimeSpan.getValue())) {
                    typeTimeSpan.setValue(bsled);
                }
                // Overwrites the start with the effect date after each row, so every returned pair
                // starts at the effect date.
                typeTimeSpan.setKey(effectDate);
                orgTypeToTimeSpan.put(adminOrgType, typeTimeSpan);
            }
            return orgTypeToTimeSpan;
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Result of looking up the parent's type: where it came from, the haos_adminorgtype record ID,
     * and the period it was found for.
     */
    public static class OrgAboveLevel4ModelParam {
        /**
         * True when the type came from a row of the current bill; the dates are then null.
         */
        private boolean inOwnBill;
        private Long type;
        /**
         * The later of the earliest history start and the effect date.
         */
        private Date startTime;
        /**
         * The latest bsled among the accepted history rows.
         */
        private Date endTime;

        public OrgAboveLevel4ModelParam(boolean inOwnBill, Long type, Date startTime, Date endTime) {
            this.inOwnBill = inOwnBill;
            this.type = type;
            this.startTime = startTime;
            this.endTime = endTime;
        }

        public boolean isInOwnBill() {
            return inOwnBill;
        }

        public Long getType() {
            return type;
        }

        public void setType(Long type) {
            this.type = type;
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
    }
}
