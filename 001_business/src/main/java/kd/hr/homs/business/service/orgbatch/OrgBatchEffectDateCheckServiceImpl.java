/*
 * Checks the adjustment effective date on an organization batch-adjustment bill against dates tied
 * to each entry row, and returns the failures as warning beans. check first calls initOrgInfo,
 * which fills the two instance fields with each target org's latest effective date and with the
 * cooperating-org rows that start after the bill date. It then batch-loads the structure projects
 * referenced in the current org collection. Finally it runs five row checks over every tab except
 * disable, merge and split. The fields are reassigned on every check call, so the private checks
 * read only the state set earlier in the same call.
 */
package kd.hr.homs.business.service.orgbatch;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.login.utils.DateUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.domain.repository.structproject.StructProjectRepository;
import kd.hr.haos.common.constants.TeamCoopRelConstants;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.enums.EntryEntityEnum;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.business.service.validcommon.IOrgBatchBillCheckService;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckCacheModel;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckDto;
import kd.hr.homs.common.model.CalibratorBean;

/**
 * Description:组织批量调整生效日期的校验
 */
public class OrgBatchEffectDateCheckServiceImpl implements IOrgBatchBillCheckService {
    /**
     * 目标组织：每个组织最近一次调整生效日期
     */
    private Map<Long, Date> orgInfoLatestBsedMap;
    /**
     * 协作组织列表-不包含隶属关系
     */
    private List<OrgBatchCheckDto> coopOrgInfo;

    @Override
    public List<CalibratorBean> check(DynamicObject targetObject, OrgBatchCheckCacheModel cacheModel) {
        // 调整生效日期
        Date effdt = targetObject.getDate("effdt");
        // Formatting and re-parsing drops the time of day, so the day-based checks compare
        // calendar days; LocalDate.parse accepts only the ISO yyyy-MM-dd form, so this relies on
        // formatDate producing it.
        LocalDate localEffdt = LocalDate.parse(DateUtils.formatDate(effdt));
        // 初始化组织信息
        initOrgInfo(cacheModel.getOwnEnableOrgList(), effdt,cacheModel.getCurrentOrgColl());
        // 组装分录名称
        Map<String, String> multiEntryNameMap = OrgBatchBillCheckHelper.assembleMultiEntryName();
        // 所有校验警告集合
        List<CalibratorBean> result = new ArrayList<>();
        // 多页签
        List<String> entryKeys = EntryEntityEnum.getEntryKeys();
        // The ids of these rows are the keys that checkEstablishmentStructdate later matches
        // against each tab row's id.
        DynamicObjectCollection currentOrgColl = cacheModel.getCurrentOrgColl();

        // structIds collects every referenced project for a single query. entryStructMap keeps
        // only projects on lines that also set struct_parent_org, so a project without a parent
        // org is loaded but never checked.
        Set<Long> structIds = Sets.newHashSet();
        Map<Long, List<Long>> entryStructMap = Maps.newHashMap();
        for (DynamicObject chgOrgDy : currentOrgColl) {
            DynamicObjectCollection structEntryCollection = chgOrgDy.getDynamicObjectCollection("struct_project_entry");
            long entryId = chgOrgDy.getLong("id");
            if (!CollectionUtils.isEmpty(structEntryCollection)) {
                structEntryCollection.forEach(dynamicObject -> {
                    if (dynamicObject.getDynamicObject("struct_project") == null) {
                        // Inside the lambda, return only skips this line; it moves on to the next
                        // structure line.
                        return;
                    }
                    structIds.add(dynamicObject.getDynamicObject("struct_project").getLong("id"));

                    // Example: row 100 with lines (P1, parent set) and (P2, no parent) gives
                    // structIds {P1, P2} and entryStructMap {100: [P1]}.
                    if (dynamicObject.getDynamicObject("struct_parent_org") != null) {
                        if (entryStructMap.containsKey(entryId)) {
                            entryStructMap.get(entryId).add(dynamicObject.getDynamicObject("struct_project").getLong("id"));
                        } else {
                            List<Long> structEntryList = Lists.newArrayList();
                            structEntryList.add(dynamicObject.getDynamicObject("struct_project").getLong("id"));
                            entryStructMap.put(entryId, structEntryList);
                        }
                    }

                });
            }
        }
        // Stays empty when no project is referenced, so the later lookups simply find nothing.
        Map<Long, DynamicObject> structDateMap = Maps.newHashMap();
        if (structIds.size() > 0) {
            DynamicObject[] structDyArr = StructProjectRepository.getInstance().queryByStructProjectIds("id,name,effdt", structIds);
            // Keyed by project id; each value keeps name and effdt for the comparison and the
            // message.
            structDateMap = Arrays.asList(structDyArr).stream().collect(Collectors.toMap(dynamicObject -> dynamicObject.getLong("id"), dynamicObject -> dynamicObject));
        }
        for (String entryKey : entryKeys) {
            if (HRStringUtils.equals(entryKey, EntryEntityEnum.disableEntry.getEntryKey())
                    || HRStringUtils.equals(entryKey, EntryEntityEnum.mergeEntry.getEntryKey())
                    || HRStringUtils.equals(entryKey, EntryEntityEnum.splitEntry.getEntryKey())) {
                // 停用、合并、拆分页签不进行如下校验
                continue;
            }
            // Every row gets all five checks, and each check appends on its own, so one row can
            // yield several warnings.
            DynamicObjectCollection orgColl = targetObject.getDynamicObjectCollection(entryKey);
            String entryName = multiEntryNameMap.get(entryKey);
            for (DynamicObject dynamicObject : orgColl) {
                // 本行政组织成立日期
                checkEstablishmentdate(entryName, localEffdt, dynamicObject, result);
                // 上级行政组织成立日期
                checkParentOrgEstablishmentdate(entryName, entryKey, localEffdt, dynamicObject, result);
                // 所调整内容当前生效日期
                checkOrgInfoLatestBsed(entryName, entryKey, localEffdt, dynamicObject, result);
                // 协作组织最早生效日期
                checkCoopOrgEstablishmentdate(entryName, entryKey, dynamicObject, result);
                // 结构项目生效日期
                checkEstablishmentStructdate(entryName, effdt, dynamicObject, entryStructMap, structDateMap, result);
            }
        }
        return result;
    }

    /**
     * 组织调整生效日期不能早于本行政组织的成立日期
     *
     * @param entryName
     * @param localEffdt
     * @param dynamicObject
     * @param result
     */
    private void checkEstablishmentdate(String entryName, LocalDate localEffdt, DynamicObject dynamicObject, List<CalibratorBean> result) {
        // Unlike the parent check, this one has no guard for a missing establishment date before
        // parsing.
        String localEstablishmentdate = DateUtils.formatDate(dynamicObject.getDate("establishmentdate"));
        String originalName = null;
        // The instanceof test also covers a null adminorg; the message then falls back to the
        // row's own name field.
        if (dynamicObject.get("adminorg") instanceof DynamicObject) {
            originalName = dynamicObject.getDynamicObject("adminorg").getString("name");
        }
        // isBefore is strict, so an adjustment dated the same day as establishment passes, while
        // one day earlier is flagged.
        if (localEffdt.isBefore(LocalDate.parse(localEstablishmentdate))) {
            result.add(new CalibratorBean("OrgBatchEffectDateCheckServiceImpl_1",
                    "[%1$s]页签下[%2$s]：组织调整生效日期不能早于本行政组织的成立日期%3$s，请修改",
                    new Object[]{entryName, originalName != null ? originalName : dynamicObject.get("name"), localEstablishmentdate}));
        }
    }

    /**
     * 组织调整生效日期不能早于所关联结构项目的生效日期
     *
     * @param entryName
     * @param effdt
     * @param dynamicObject
     * @param entryStructMap
     * @param structDateMap
     * @param result
     */
    private void checkEstablishmentStructdate(String entryName, Date effdt, DynamicObject dynamicObject, Map<Long, List<Long>> entryStructMap, Map<Long, DynamicObject> structDateMap, List<CalibratorBean> result) {
        // The same naming fallback as the other checks: the admin org name when the reference is
        // set, otherwise the row's name.
        String originalName = null;
        if (dynamicObject.get("adminorg") instanceof DynamicObject) {
            originalName = dynamicObject.getDynamicObject("adminorg").getString("name");
        }
        long entryId = dynamicObject.getLong("id");
        // Rows with no project that has a parent org have no key here and skip this check.
        if (entryStructMap.containsKey(entryId)) {
            List<Long> structList = entryStructMap.get(entryId);
            for (Long structId : structList) {
                DynamicObject structDy = structDateMap.get(structId);
                // A project id that the query did not return is skipped instead of flagged.
                if (structDy != null) {
                    Date structEffdt = structDateMap.get(structId).getDate("effdt");
                    // This compares full Date values, time of day included, unlike the LocalDate
                    // checks; only a project date strictly later than the bill date is flagged.
                    if (structEffdt.after(effdt)) {
                        // Only the formatted date goes into the message; the comparison above used
                        // the raw values.
                        String localEstablishmentdate = DateUtils.formatDate(structEffdt);
                        result.add(new CalibratorBean("OrgBatchEffectDateCheckServiceImpl_5",
                                "[%1$s]页签下[%2$s]：组织调整生效日期不能早于[%3$s]的生效日期[%4$s]，请修改",
                                new Object[]{entryName, originalName != null ? originalName : dynamicObject.get("name"), structDy.getString("name"), localEstablishmentdate}));
                    }
                }
            }
        }
    }

    /**
     * 组织调整生效日期不能早于本行政组织的上级行政组织的成立日期，
     *
     * @param entryName
     * @param entryKey
     * @param localEffdt
     * @param dynamicObject
     * @param result
     */
    private void checkParentOrgEstablishmentdate(String entryName, String entryKey, LocalDate localEffdt, DynamicObject dynamicObject, List<CalibratorBean> result) {
        // The info tab has no parent-org field, so this check would have nothing to read there.
        if (HRStringUtils.equals(entryKey, EntryEntityEnum.infoEntry.getEntryKey())) {
            // 行政组织信息，没有上级行政组织字段，不作此校验
            return;
        }
        String originalName = null;
        if (dynamicObject.get("adminorg") instanceof DynamicObject) {
            originalName = dynamicObject.getDynamicObject("adminorg").getString("name");
        }
        // 上级行政组织的成立日期
        Date effectDateOfParent = dynamicObject.getDate("parentorg.establishmentdate");
        String effectDateOfParentStr = DateUtils.formatDate(effectDateOfParent);
        if (effectDateOfParentStr == null) {
            // 上级行政组织暂时无成立日期，可暂不校验
            return;
        }
        // Strict comparison as in the own-org check: a date equal to the parent's establishment
        // date passes.
        if (localEffdt.isBefore(LocalDate.parse(effectDateOfParentStr))) {
            result.add(new CalibratorBean("OrgBatchEffectDateCheckServiceImpl_2",
                    "[%1$s]页签下[%2$s]：组织调整生效日期不能早于上级行政组织的成立日期%3$s，请修改",
                    new Object[]{entryName, originalName != null ? originalName : dynamicObject.get("name"), effectDateOfParentStr}));
        }
    }

    /**
     * 组织调整生效日期不能早于所调整内容当前生效日期
     *
     * @param entryName
     * @param entryKey
     * @param localEffdt
     * @param dynamicObject
     * @param result
     */
    private void checkOrgInfoLatestBsed(String entryName, String entryKey, LocalDate localEffdt, DynamicObject dynamicObject, List<CalibratorBean> result) {
        if (HRStringUtils.equals(entryKey, EntryEntityEnum.addEntry.getEntryKey())) {
            // 新增页签，不作此校验
            return;
        }
        String originalName = null;
        if (dynamicObject.get("adminorg") instanceof DynamicObject) {
            originalName = dynamicObject.getDynamicObject("adminorg").getString("name");
        }
        // Looked up by the org's boid, the same key initOrgInfo used to build
        // orgInfoLatestBsedMap.
        Long orgBoId = dynamicObject.getLong("adminorg.boid");
        String lastEffectStr = DateUtils.formatDate(orgInfoLatestBsedMap.get(orgBoId));
        // An org missing from the map gives no date string and is not checked.
        if (HRStringUtils.isNotEmpty(lastEffectStr)) {
            LocalDate lastEffect = LocalDate.parse(lastEffectStr);
            // Strict: adjusting on the same day as the current content's effective date is
            // allowed.
            if (localEffdt != null && localEffdt.isBefore(lastEffect)) {
                result.add(new CalibratorBean("OrgBatchEffectDateCheckServiceImpl_3",
                        "[%1$s]页签下[%2$s]：组织调整生效日期不能早于所调整内容当前生效日期%3$s，请修改",
                        new Object[]{entryName, originalName != null ? originalName : dynamicObject.get("name"), lastEffectStr}));
            }
        }
    }

    /**
     * 调整生效日期不能早于协作组织的最早生效日期
     *
     * @param entryName
     * @param entryKey
     * @param dynamicObject
     * @param result
     */
    private void checkCoopOrgEstablishmentdate(String entryName, String entryKey, DynamicObject dynamicObject, List<CalibratorBean> result) {
        if (HRStringUtils.equals(entryKey, EntryEntityEnum.addEntry.getEntryKey())) {
            // 新增页签，不作此校验
            return;
        }
        String originalName = null;
        if (dynamicObject.get("adminorg") instanceof DynamicObject) {
            originalName = dynamicObject.getDynamicObject("adminorg").getString("name");
        }
        // No date is compared here, because getCoopOrgInfo already kept only cooperating orgs
        // whose first effective date is after the bill date. So every dto with this row's id
        // becomes a warning, one per cooperating org.
        Long entryId = dynamicObject.getLong("id");
        for (OrgBatchCheckDto dto : coopOrgInfo) {
            if (entryId.equals(dto.getEntryId())) {
                String coopBesdStr = DateUtils.formatDate(dto.getOrgBsed());
                result.add(new CalibratorBean("OrgBatchEffectDateCheckServiceImpl_4",
                        "[%1$s]页签下[%2$s]：组织调整生效日期不能早于协作类型为[%3$s]的协作组织[%4$s]的最早生效日期%5$s，请修改",
                        new Object[]{entryName, originalName != null ? originalName : dynamicObject.get("name"), dto.getOrgCoopTypeName(), dto.getOrgNameObj(), coopBesdStr}));
            }
        }
    }

    /**
     * Every target org with a non-null, non-zero boid is mapped to the bill's single effective
     * date. Entry ids are gathered from all dtos, including those whose boid is skipped.
     */
    private void initOrgInfo(List<OrgBatchCheckDto> ownEnableOrgList, Date effdt, DynamicObjectCollection entryCollection) {
        // 构建目标组织的boId与调整生效日期的映射
        Map<Long, Date> orgIdBsedMap = Maps.newHashMapWithExpectedSize(16);
        Set<Long> entryIdSet = Sets.newHashSetWithExpectedSize(ownEnableOrgList.size());
        for (OrgBatchCheckDto dto : ownEnableOrgList) {
            Long orgBoId = dto.getOrgBoId();
            if (!Objects.isNull(orgBoId) && orgBoId != 0) {
                orgIdBsedMap.put(orgBoId, effdt);
            }
            entryIdSet.add(dto.getEntryId());
        }
        // With no usable boid, both fields are reset to empty lists and maps and no query runs.
        // The cooperating-org lookup is skipped too, even when entry ids were collected.
        if (CollectionUtils.isEmpty(orgIdBsedMap)) {
            orgInfoLatestBsedMap = Maps.newHashMapWithExpectedSize(1);
            coopOrgInfo = Lists.newArrayListWithCapacity(1);
        } else {
            // The helper receives the boid-to-date map and returns each org's latest effective
            // date; checkOrgInfoLatestBsed reads it by boid.
            orgInfoLatestBsedMap = OrgBatchBillCheckHelper.getOrgInfoLatestBsed(orgIdBsedMap);
            coopOrgInfo = getCoopOrgInfo(entryIdSet, effdt);
        }
    }

    /**
     * Loads the cooperating-org rows of the given batch entries and keeps those whose first
     * effective date is strictly after effdt. Each kept row becomes a dto carrying its entry id,
     * date, org name and cooperation type name.
     */
    public static List<OrgBatchCheckDto> getCoopOrgInfo(Set<Long> entryIdSet, Date effdt) {
        List<OrgBatchCheckDto> result = Lists.newArrayListWithCapacity(10);
        HRBaseServiceHelper entryHelper = new HRBaseServiceHelper("homs_batchentrycoop");
        QFilter entryFilter = new QFilter("entryid", "in", entryIdSet);
        // Affiliation rows are excluded, so only non-affiliation cooperation relations take part.
        entryFilter.and(new QFilter("coopreltyp", "<>", TeamCoopRelConstants.AFFILIATION_ID));
        // Dotted field names read the first effective date and names through the cooperating org
        // and relation type references in the same query.
        DynamicObjectCollection coopOrgColl = entryHelper.queryOriginalCollection("entryid,cooporgteam.firstbsed,cooporgteam.name,coopreltyp.name", new QFilter[]{entryFilter});
        // The nested loop compares every entry id with every row, so the cost grows with entries
        // times rows. A row is kept once for the entry id it matches.
        for (Long entryId : entryIdSet) {
            for (DynamicObject dy : coopOrgColl) {
                Long coopEntryId = dy.getLong("entryid");
                Date coopBsed = dy.getDate("cooporgteam.firstbsed");
                Object coopOrgName = dy.get("cooporgteam.name");
                // Rows with no first effective date are skipped. Example: bill day D with a
                // cooperating org first effective on D+3 gives a dto; a first effective day of D
                // gives none.
                if (entryId.equals(coopEntryId) && coopBsed != null && effdt.before(coopBsed)) {
                    OrgBatchCheckDto dto = new OrgBatchCheckDto();
                    dto.setEntryId(coopEntryId);
                    dto.setOrgBsed(coopBsed);
                    dto.setOrgNameObj(coopOrgName);
                    dto.setOrgCoopTypeName(dy.getString("coopreltyp.name"));
                    result.add(dto);
                }
            }
        }
        return result;
    }

}
