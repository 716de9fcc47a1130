/*
 * Checks the structure-project rows of one admin-org entry so that no structure parent is the org
 * itself or one of its descendants, for add, parent-change and info-change entries only. check
 * first compares long structure numbers: in each structure project, it sets the org's own number
 * against each chosen parent's number at the effect date, both read from stored org data. It then
 * calls checkOwnCycleOrgs, which builds parent links from every entry of the current bill, and
 * checkBillCycleOrgs, which uses the links cached for each in-transit bill. Both wrap the row in a
 * bean from assembleCurrentCycleOrg and ask OrgBatchBillCheckHelper.containsStructCycle whether a
 * cycle appears. Each problem becomes a CalibratorBean in the returned list.
 */
package kd.hr.homs.business.service.orgbatch;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.domain.repository.adorg.AdminOrgStructRepository;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.enums.EntryEntityEnum;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.business.service.validcommon.IOrgBatchBillCheckService;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckCacheModel;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckDto;
import kd.hr.homs.business.service.validcommon.StructCycleOrgBean;
import kd.hr.homs.common.model.CalibratorBean;

public class OrgStructAffiliationCheckServiceImpl implements IOrgBatchBillCheckService {
    private final static Log LOGGER = LogFactory.getLog(OrgStructAffiliationCheckServiceImpl.class);

    @Override
    public List<CalibratorBean> check(DynamicObject targetObject, OrgBatchCheckCacheModel cacheModel) {
        List<CalibratorBean> result = new ArrayList<>();
        String changeType = cacheModel.getChangeType();
        // A new org has no stored boid (0), so the entry's orgid is used to look up its own
        // structure data.
        Long orgBoId = targetObject.getLong("adminorg.boid");
        //新增
        if(orgBoId == 0){
            orgBoId =targetObject.getLong("orgid");
        }
        // Only these three change types affect structure parents; any other type returns the empty
        // list unchanged.
        if (HRStringUtils.equals(changeType, EntryEntityEnum.addEntry.getChangeType())
                || HRStringUtils.equals(changeType, EntryEntityEnum.parentEntry.getChangeType())
                || HRStringUtils.equals(changeType, EntryEntityEnum.infoEntry.getChangeType())
        ) {

            //新增、变更上级、信息变更时校验组织结构上级
            DynamicObjectCollection structCollection = targetObject.getDynamicObjectCollection("struct_project_entry");
            if (CollectionUtils.isEmpty(structCollection)) {
                // With no structure rows there is nothing to compare, so the cycle checks below
                // are skipped as well.
                return result;
            }

            //查询所有上级的组织结构信息
            Set<Long> parentIds = structCollection.stream().map(entryDy -> entryDy.getLong("struct_parent_org.boid"))
                    .collect(Collectors.toSet());
            // Parents are collected by boid, so the bean org ids used as inner keys below must be
            // in the same boid space for the lookup to succeed.
            List<StructCycleOrgBean> parentOrgList = OrgBatchBillCheckHelper.queryParentOrgColl(cacheModel.getEffectDate(), parentIds);

            //组织结构 -> (上级组织 -> 结构长编码)
            Map<Long, Map<Long, String>> parentStructMap = Maps.newHashMap();

            // Builds structure project to (parent org to long number); a later bean with the same
            // project and org replaces the earlier number.
            for (StructCycleOrgBean structCycleOrgBean : parentOrgList) {
                Long structproject = structCycleOrgBean.getStructproject();
                if (parentStructMap.containsKey(structproject)) {
                    Map<Long, String> longStringMap = parentStructMap.get(structproject);
                    longStringMap.put(structCycleOrgBean.getOrgId(), structCycleOrgBean.getStructLongNumber());
                } else {
                    Map<Long, String> longStringMap = Maps.newHashMap();
                    longStringMap.put(structCycleOrgBean.getOrgId(), structCycleOrgBean.getStructLongNumber());
                    parentStructMap.put(structproject, longStringMap);
                }
            }

            //查询自己对应的组织结构信息
            DynamicObject[] orgStructDyArr = AdminOrgStructRepository.getInstance().queryHISEffStructInfoByOrgId("id,structlongnumber,structproject", orgBoId, cacheModel.getEffectDate());
            // Maps each structure project to the org's own long number at the effect date; toMap
            // throws IllegalStateException if the query returns two records for one project.
            Map<Long, String> orgStructMap = Arrays.asList(orgStructDyArr).stream()
                    .collect(Collectors.toMap(orgStructDy -> orgStructDy.getDynamicObject("structproject").getLong("id"),
                            orgStructDy -> orgStructDy.getString("structlongnumber")));

            // Each row is judged on its own, so a row can add at most one "_0" message.
            for (DynamicObject structEntryDy : structCollection) {
                DynamicObject structDy = structEntryDy.getDynamicObject("struct_project");
                // Rows with no project or no parent have nothing to compare and are skipped.
                if (structDy == null) {
                    continue;
                }
                Long structId = structDy.getLong("id");

                DynamicObject structParentDy = structEntryDy.getDynamicObject("struct_parent_org");
                //此处要把上级为空的去掉
                if (structParentDy == null) {
                    continue;
                }

                Long parentBoId = structParentDy.getLong("boid");
                // All three lookups must succeed: the parent is known in this project, and the org
                // itself is placed in this project.
                if (parentStructMap.containsKey(structId)) {
                    if (parentStructMap.get(structId).containsKey(parentBoId)) {
                        if (orgStructMap.containsKey(structId)) {
                            // A parent whose long number starts with the org's own number lies
                            // below it or is the org itself; for example, own 001.002 and parent
                            // 001.002.005 match, while parent 001.003 does not.
                            if (parentStructMap.get(structId).get(parentBoId).startsWith(orgStructMap.get(structId))) {
                                result.add(new CalibratorBean("OrgStructAffiliationCheckServiceImpl_0", "在%s中，不能选择自己的下级组织为上级组织，请修改。", new Object[]{structDy.getString("name")}));
                            }
                        }
                    }
                }
            }
            //校验本单及在途单据中是否成环 (once: each walks every structure row itself)
            checkOwnCycleOrgs(targetObject, cacheModel, cacheModel.getEffectDate(), result);
            // Both receive the cache model's effect date as the start of the link being tested.
            checkBillCycleOrgs(targetObject, cacheModel, cacheModel.getEffectDate(), result);
        }
        return result;
    }

    /**
     * 本单内互成环包含该组织形态的行政组织
     *
     * @param targetObject  当前的行政组织
     * @param cacheModel    缓存信息
     * @param effectDate    生效日期
     * @param result        提示项集合
     */
    private void checkOwnCycleOrgs(DynamicObject targetObject, OrgBatchCheckCacheModel cacheModel, Date effectDate,
                                                    List<CalibratorBean> result) {
        // Same fallback as in check, but on ids rather than boids, because the own-bill links
        // below are keyed by admin org id.
        Long orgId = targetObject.getLong("adminorg.id");
        if (orgId.longValue() == 0L) {
            orgId = targetObject.getLong("orgid");
        }
        DynamicObjectCollection structProjectEntryCollection = targetObject.getDynamicObjectCollection("struct_project_entry");
        if (CollectionUtils.isEmpty(structProjectEntryCollection))  {
            return;
        }
        for (DynamicObject structEntryDy : structProjectEntryCollection) {
            //此处要把上级为空的去掉
            if (structEntryDy.getDynamicObject("struct_parent_org") == null
                    || structEntryDy.getDynamicObject("struct_parent_org").getLong("id") == 0
                    || structEntryDy.getDynamicObject("struct_project") == null) {
                continue;
            }
            // The bean links this org to this row's parent in this project from the effect date
            // onward, and it is the starting point for the cycle search.
            StructCycleOrgBean currentCycleOrg = assembleCurrentCycleOrg(orgId, structEntryDy, effectDate);

            // The current bill's cached entries; the list built from them is the same for every
            // row of the loop.
            DynamicObjectCollection currentOrgColl = cacheModel.getCurrentOrgColl();

            // Rebuilt from every entry of the current bill that has an admin org (a new org without
            // one cannot be a parent), with parent id 0 where a struct row has no parent. Orgs and
            // parents are keyed by id here, unlike the boid keys in check, so currentCycleOrg must
            // carry ids as well.
            List<StructCycleOrgBean> ownOrgList = Lists.newArrayListWithCapacity(currentOrgColl.size());
            currentOrgColl.forEach(dy -> {
                DynamicObjectCollection structCollection = dy.getDynamicObjectCollection("struct_project_entry");
                if (!CollectionUtils.isEmpty(structCollection) && dy.getDynamicObject("adminorg") != null) {
                    structCollection.stream().filter(ownEntry -> ownEntry.getDynamicObject("struct_project") != null).forEach(ownEntry -> ownOrgList
                            .add(new StructCycleOrgBean(dy.getDynamicObject("adminorg").getLong("id"), ownEntry.getDynamicObject("struct_parent_org") != null ? ownEntry.getDynamicObject("struct_parent_org").getLong("id") : 0L, ownEntry.getDynamicObject("struct_project").getLong("id"))));
                }
            });

            //本单中组织结构和上级组织结构包含关系，不需要考虑生效日期
            Map<Long, List<StructCycleOrgBean>> ownCyCleMap = ownOrgList.stream().collect(Collectors.groupingBy(StructCycleOrgBean::getOrgId, Collectors.toList()));
            //组织形态和上级组织形态成环的包括该组织形态的行政组织
            Deque<StructCycleOrgBean> ownCycleOrgs = OrgBatchBillCheckHelper.containsStructCycle(currentCycleOrg, ownCyCleMap, false);
            // A non-empty deque means a cycle through this org was found; one message is added per
            // affected structure row, and the deque is logged as JSON.
            if (!CollectionUtils.isEmpty(ownCycleOrgs)) {
                result.add(new CalibratorBean("OrgStructAffiliationCheckServiceImpl_1", "在%s中，不能选择本单中自己的下级组织为上级组织，请修改。", new Object[]{structEntryDy.getDynamicObject("struct_project").getString("name")}));
                LOGGER.info("OrgAffiliationCheckServiceImpl own bill org contain cycle:{}", (Object) JSONObject.toJSON(ownCycleOrgs));
            }
        }
    }

    /**
     * 在途单据中组织结构存在互成环的包含本组织该组织形态的行政组织
     *
     * @param targetObject  当前的行政组织
     * @param cacheModel    缓存信息
     * @param effectDate    当前数据的生效日期
     * @param result        返回的结果集合
     */
    private void checkBillCycleOrgs(DynamicObject targetObject, OrgBatchCheckCacheModel cacheModel, Date effectDate,
                                                         List<CalibratorBean> result) {
        // Each in-transit bill's parent links are cached as beans in its DTO; bills without beans
        // are skipped below.
        List<OrgBatchCheckDto> billOrgList = cacheModel.getBillOrgList();
        DynamicObjectCollection structProjectEntryCollection = targetObject.getDynamicObjectCollection("struct_project_entry");
        if (CollectionUtils.isEmpty(structProjectEntryCollection)) {
            return;
        }
        // Same id fallback as in checkOwnCycleOrgs, so new orgs are matched by their orgid.
        Long orgId = targetObject.getLong("adminorg.id");
        if (orgId.longValue() == 0L) {
            orgId = targetObject.getLong("orgid");
        }
        for (DynamicObject structProjectEntry : structProjectEntryCollection) {
            //此处要把上级为空的去掉
            if (structProjectEntry.getDynamicObject("struct_parent_org") == null
                    || structProjectEntry.getDynamicObject("struct_parent_org").getLong("id") == 0
                    || structProjectEntry.getDynamicObject("struct_project") == null) {
                continue;
            }
            StructCycleOrgBean currentCycleOrg = assembleCurrentCycleOrg(orgId, structProjectEntry, effectDate);
            // Each bill's links are grouped and searched separately from those of other bills, so
            // one row can add a message for every bill in which a cycle is found.
            for (OrgBatchCheckDto orgBatchCheckDto : billOrgList) {
                if (CollectionUtils.isEmpty(orgBatchCheckDto.getStructCycleOrgBeans())) {
                    continue;
                }
                List<StructCycleOrgBean> billCycleOrgList = orgBatchCheckDto.getStructCycleOrgBeans();
                //在途单据中组织结构和上级组织结构包含关系，不需要考虑生效日期
                Map<Long, List<StructCycleOrgBean>> billCyCleMap = billCycleOrgList.stream().collect(Collectors.groupingBy(StructCycleOrgBean::getOrgId, Collectors.toList()));
                //组织形态和上级组织形态成环的包括该组织形态的行政组织
                Deque<StructCycleOrgBean> billCycleOrgs = OrgBatchBillCheckHelper.containsStructCycle(currentCycleOrg, billCyCleMap, false);
                // The first element's bill number names the bill in the message; a cycle whose
                // first element has no bill number adds no message.
                if (!CollectionUtils.isEmpty(billCycleOrgs) && !HRStringUtils.isEmpty(billCycleOrgs.getFirst().getBillNo())) {
                    result.add(new CalibratorBean("OrgStructAffiliationCheckServiceImpl_2", "在%s中，不能选择在途单据[%s]中自己的下级组织为上级组织，请修改。", new Object[]{structProjectEntry.getDynamicObject("struct_project").getString("name"), billCycleOrgs.getFirst().getBillNo()}));
                    LOGGER.info("OrgAffiliationCheckServiceImpl on bill org contain cycle:{}", (Object) JSONObject.toJSON(billCycleOrgs));
                }
            }
        }
    }

    /**
     * 组装当前目标组织的组织结构关系信息
     *
     * @param orgId         当前的目标行政组织
     * @param structEntryDy 当前组织结构信息
     * @param effectDate    生效日期
     * @return 组织结构关系信息
     */
    private StructCycleOrgBean assembleCurrentCycleOrg(Long orgId, DynamicObject structEntryDy, Date effectDate) {
        // The link starts at the given effect date and ends at a fixed far-future date, so it is
        // treated as open-ended.
        StructCycleOrgBean cycleOrg = new StructCycleOrgBean();
        cycleOrg.setOrgId(orgId);
        // The parent id is 0 when the row has no parent, although both callers skip such rows
        // before calling.
        cycleOrg.setParentId(structEntryDy.getDynamicObject("struct_parent_org") != null ? structEntryDy.getDynamicObject("struct_parent_org").getLong("id") : 0L);
        cycleOrg.setStructproject(structEntryDy.getDynamicObject("struct_project").getLong("id"));
        cycleOrg.setBsed(effectDate);
        // Fallback if parsing fails: after the error is logged, the end stays at the current time.
        Date bsled = new Date();
        try {
            bsled = HRDateTimeUtils.parseDate("2999-12-31", "yyyy-MM-dd");
        } catch (ParseException e) {
            LOGGER.error("parseDate error:", e);
        }
        cycleOrg.setBsled(bsled);
        return cycleOrg;
    }
}
