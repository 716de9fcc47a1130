/*
 * Rejects parent-org choices on a fast-maintenance row that would put an admin org under itself or
 * under one of its own descendants, for add, parent and info changes only. check first compares,
 * per organisational structure, each chosen parent's long number with the current org's own, both
 * read as of now, and flags the row when the parent's number begins with the org's. It then calls
 * checkBillCycleOrgs, which builds a StructCycleOrgBean per structure row and asks the helper
 * whether it closes a cycle with parent links recorded in pending bills. Messages from both steps
 * accumulate in one list.
 */
package kd.hr.homs.business.service.orgfast;

import com.alibaba.fastjson.JSONObject;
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

/**
 * 快速维护 所属行政组织校验
 */
public class FastOrgStructAffiliationCheckServiceImpl implements IOrgBatchBillCheckService {
    /**
     * 定义日志
     */
    private static final Log LOGGER = LogFactory.getLog(FastOrgStructAffiliationCheckServiceImpl.class);

    @Override
    public List<CalibratorBean> check(DynamicObject targetObject, OrgBatchCheckCacheModel cacheModel) {
        List<CalibratorBean> result = new ArrayList<>();
        String changeType = cacheModel.getChangeType();
        Long orgBoId = targetObject.getLong("adminorg.boid");
        if (HRStringUtils.equals(changeType, EntryEntityEnum.addEntry.getChangeType()) || HRStringUtils.equals(changeType, EntryEntityEnum.parentEntry.getChangeType())
                || HRStringUtils.equals(changeType, EntryEntityEnum.infoEntry.getChangeType())) {
            DynamicObjectCollection structCollection = targetObject.getDynamicObjectCollection("struct_project_entry");
            // Rows without any structure entries need no check and get an empty list.
            if (CollectionUtils.isEmpty(structCollection)) {
                return result;
            }
            Set<Long> parentIds = structCollection.stream().map(entryDy -> entryDy.getLong("struct_parent_org.boid")).collect(Collectors.toSet());
            // Loads the current structure placement of every chosen parent. The next loop groups
            // it as structure id, then parent boid, then long number.
            List<StructCycleOrgBean> parentOrgList = OrgBatchBillCheckHelper.queryParentOrgColl(new Date(), parentIds);
            Map<Long, Map<Long, String>> parentStructMap = Maps.newHashMap();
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
            // 获取当前组织所有有效的组织结构信息
            DynamicObject[] orgStructDyArr = AdminOrgStructRepository.getInstance()
                    .queryHISEffStructInfoByOrgId("id,structlongnumber,structproject", orgBoId, new Date());
            // Holds the current org's own long number per structure, valid as of now. A structure
            // the org is not yet in has no key, so its rows skip the local test.
            Map<Long, String> orgStructMap = Arrays.asList(orgStructDyArr).stream().collect(Collectors.toMap(orgStructDy -> orgStructDy.getDynamicObject("structproject").getLong("id"), orgStructDy -> orgStructDy.getString("structlongnumber")));
            for (DynamicObject structEntryDy : structCollection) {
                // 组织结构
                DynamicObject structDy = structEntryDy.getDynamicObject("struct_project");
                Long structId = structDy.getLong("id");
                // 上级组织
                DynamicObject structParentDy = structEntryDy.getDynamicObject("struct_parent_org");
                // A row with no parent chosen cannot create a cycle.
                if (structParentDy == null) {
                    continue;
                }
                // Like the pending-bill check below, this uses the current time, not the row's effective date.
                Long parentBoId = structParentDy.getLong("boid");
                //判断受理同一个组织结构下，组织自己不能成为自己的上级组织，不能出现循环
                if (parentStructMap.containsKey(structId) && parentStructMap.get(structId).containsKey(parentBoId) && orgStructMap.containsKey(structId) && parentStructMap.get(structId).get(parentBoId).startsWith(orgStructMap.get(structId))) {
                    // Reached when, in the same structure, the parent's long number starts with
                    // the org's own. For org number 10.20 and a parent at 10.20.30, the parent
                    // sits beneath the org. A parent that is the org itself also matches, since
                    // any string starts with itself.
                    result.add(new CalibratorBean("OrgStructAffiliationCheckServiceImpl_0", "在%s中，不能选择自己的下级组织为上级组织，请修改。", new Object[]{structDy.getString("name")}));
                }
            }
            // 在途数据所有组织结构下上级组织循环校验 (once: it walks every structure row itself)
            checkBillCycleOrgs(targetObject, cacheModel, new Date(), result);
        }
        return result;
    }

    /**
     * 循环判断在途单据是否循环依赖
     *
     * @param targetObject 当前单据
     * @param cacheModel   当前缓存
     * @param effectDate   生效日期
     * @param result       结果集
     */
    private void checkBillCycleOrgs(DynamicObject targetObject, OrgBatchCheckCacheModel cacheModel, Date effectDate, List<CalibratorBean> result) {
        // 组织关系中是否存在循环依赖的情况
        List<OrgBatchCheckDto> billOrgList = cacheModel.getBillOrgList();
        DynamicObjectCollection structProjectEntryCollection = targetObject.getDynamicObjectCollection("struct_project_entry");
        if (CollectionUtils.isEmpty(structProjectEntryCollection)) {
            return;
        }
        // Uses adminorg.id here, whereas check uses adminorg.boid; the cycle beans pair it with
        // struct_parent_org.id.
        Long orgId = targetObject.getLong("adminorg.id");
        for (DynamicObject structProjectEntry : structProjectEntryCollection) {
            // Rows without a parent, or with a parent id of 0, are skipped before any bean is
            // built.
            if (structProjectEntry.getDynamicObject("struct_parent_org") == null || structProjectEntry.getDynamicObject("struct_parent_org").getLong("id") == 0) {
                continue;
            }
            // 待校验组织
            StructCycleOrgBean currentCycleOrg = assembleCurrentCycleOrg(orgId, structProjectEntry, effectDate);
            // 获取在途单据组织关系列表
            for (OrgBatchCheckDto orgBatchCheckDto : billOrgList) {
                // Bills with no recorded structure links cannot form a cycle with this row.
                if (CollectionUtils.isEmpty(orgBatchCheckDto.getStructCycleOrgBeans())) {
                    continue;
                }
                List<StructCycleOrgBean> billCycleOrgList = orgBatchCheckDto.getStructCycleOrgBeans();
                // Groups the bill's links by org id, which is the form of lookup map the helper
                // takes.
                Map<Long, List<StructCycleOrgBean>> billCyCleMap = billCycleOrgList.stream().collect(Collectors.groupingBy(StructCycleOrgBean::getOrgId, Collectors.toList()));
                Deque<StructCycleOrgBean> billCycleOrgs = OrgBatchBillCheckHelper.containsStructCycle(currentCycleOrg, billCyCleMap, false);
                // A message is added only when the returned chain is non-empty and its first bean
                // carries a bill number, so one message can appear for each pair of structure row
                // and bill.
                if (!CollectionUtils.isEmpty(billCycleOrgs) && !HRStringUtils.isEmpty(billCycleOrgs.getFirst().getBillNo())) {
                    result.add(new CalibratorBean("OrgStructAffiliationCheckServiceImpl_2", "在%s中，不能选择在途单据[%s]中自己的下级组织为上级组织，请修改。", new Object[]{structProjectEntry.getDynamicObject("struct_project").getString("name"), billCycleOrgs.getFirst().getBillNo()}));
                    LOGGER.info("OrgAffiliationCheckServiceImpl on bill org contain cycle:{}", JSONObject.toJSON(billCycleOrgs));
                }
            }
        }
    }

    /**
     * 组装当前待校验的组织
     *
     * @param orgId           当前组织id
     * @param structEntryDy   当前结构信息
     * @param effectDate      当前生效日期
     * @return StructCycleOrgBean  当前组织
     */
    private StructCycleOrgBean assembleCurrentCycleOrg(Long orgId, DynamicObject structEntryDy, Date effectDate) {
        // Builds the link this row would add: the org, its chosen parent id (0 when none), the
        // structure id and a validity span from effectDate to a fixed far-future end.
        StructCycleOrgBean cycleOrg = new StructCycleOrgBean();
        cycleOrg.setOrgId(orgId);
        cycleOrg.setParentId(structEntryDy.getDynamicObject("struct_parent_org") != null ? structEntryDy.getDynamicObject("struct_parent_org").getLong("id") : 0L);
        cycleOrg.setStructproject(structEntryDy.getDynamicObject("struct_project").getLong("id"));
        cycleOrg.setBsed(effectDate);
        // If parsing the fixed end date fails, the error is logged and bsled stays at the current
        // time.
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
