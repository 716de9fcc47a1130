/*
 * Checks the multi-dimension structure entries of a batch org change bill for cycles, where an org
 * picks as its parent one of its own descendants in the same dimension. check stores the cache
 * model and calls initParam, which builds two maps keyed by org id: one from the stored structure
 * plus this bill's own parent links, the other from other in-flight bills. check then walks every
 * entry tab except disable, merge and split, and passes each row to checkOrgAffiliation. That
 * method turns each dimension line into a cycle bean and probes both maps through
 * OrgBatchBillCheckHelper.containsStructCycle. The maps and cache model are instance fields
 * overwritten on every check call, so initParam must run before any row is checked.
 */
package kd.hr.homs.business.service.orgbatch;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.enums.EntryEntityEnum;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.business.service.validcommon.IOrgBatchBillCheckService;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckCacheModel;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckDto;
import kd.hr.homs.business.service.validcommon.StructCycleOrgBean;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;
import kd.hr.homs.common.model.CalibratorBean;

/**
 * 组织多维架构隶属关系校验
 */
public class OrgStructBatchAffiliationCheckServiceImpl implements IOrgBatchBillCheckService {
    private static final Log LOGGER = LogFactory.getLog(OrgStructBatchAffiliationCheckServiceImpl.class);

    /**
     * 校验缓存对象
     */
    private OrgBatchCheckCacheModel cacheModel;
    /**
     * 分录标识
     */
    private Map<String, String> multiEntryNameMap;
    /**
     * 各维度 【行政组织+页签多维组织】
     */
    private Map<Long, List<StructCycleOrgBean>> adminCyCleMap;
    /**
     * 各在途单据维度信息
     */
    private Map<Long, List<StructCycleOrgBean>> billCyCleMap;

    @Override
    public List<CalibratorBean> check(DynamicObject targetObject, OrgBatchCheckCacheModel cacheModel) {
        long startTime = System.currentTimeMillis();
        // Must be assigned before initParam, which reads the current org collection, effect date
        // and in-flight bill list from it.
        this.cacheModel = cacheModel;
        initParam();
        long initTime = System.currentTimeMillis();
        LOGGER.info(String.format("OrgBatchAffiliationCheckServiceImpl init time:%s", (initTime - startTime)));

        List<CalibratorBean> result = new ArrayList<>();
        // Every entry tab key is visited, but rows are only checked for tabs that are not disable,
        // merge or split.
        List<String> entryKeys = EntryEntityEnum.getEntryKeys();
        for (String entryKey : entryKeys) {
            // 排除停用、合并、拆分分录
            if (!HRStringUtils.equals(entryKey, EntryEntityEnum.disableEntry.getEntryKey())
                    && !HRStringUtils.equals(entryKey, EntryEntityEnum.mergeEntry.getEntryKey())
                    && !HRStringUtils.equals(entryKey, EntryEntityEnum.splitEntry.getEntryKey())) {
                // 当前行政组织信息
                DynamicObjectCollection orgColl = targetObject.getDynamicObjectCollection(entryKey);
                // 分录标识
                String entryName = multiEntryNameMap.get(entryKey);
                for (DynamicObject dynamicObject : orgColl) {
                    // 校验组织隶属关系
                    checkOrgAffiliation(entryName, dynamicObject, result);
                    // The result list is shared across rows, so the first row that adds a message
                    // ends the whole check. Later rows and tabs are not checked, and the
                    // check-time log below is not written.
                    if (!CollectionUtils.isEmpty(result)) {

                        return result;
                    }
                }
            }
        }
        LOGGER.info(String.format("OrgBatchAffiliationCheckServiceImpl check time:%s", (System.currentTimeMillis() - initTime)));
        return result;
    }

    /**
     * 校验组织隶属关系
     *
     * @param entryName
     * @param dynamicObject
     * @param result
     */
    private void checkOrgAffiliation(String entryName, DynamicObject dynamicObject, List<CalibratorBean> result) {
        String orgName = dynamicObject.getString("name");
        Long orgId = dynamicObject.getLong("adminorg.id");
        Long boid = dynamicObject.getLong("adminorg.boid");
        // For added orgs when the operate type is 2, the adminorg field itself is read as the id
        // and the same value stands in for boid. The cycle bean is then keyed by that id.
        long changeTypeId = dynamicObject.getLong("changescene.orgchangetype.id");
        if (changeTypeId == OrgBatchChgBillConstants.CHANGE_TYPE_ADD && cacheModel.getOperateType() == 2) {
            orgId = dynamicObject.getLong("adminorg");
            boid = orgId;
        }
        //多维度组织
        DynamicObjectCollection structEntryCollection = dynamicObject.getDynamicObjectCollection("struct_project_entry");
        // Rows with no dimension lines add nothing and pass.
        if (!CollectionUtils.isEmpty(structEntryCollection)) {
            for (DynamicObject structEntryDy : structEntryCollection) {
                // Lines without a project are skipped because assembleCurrentCycleOrg and the
                // messages below dereference struct_project.
                if (structEntryDy.getDynamicObject("struct_project") == null) {
                    continue;
                }
                //当前行政组织页签多维度周期对象
                StructCycleOrgBean cycleOrg = assembleCurrentCycleOrg(boid, structEntryDy, cacheModel.getEffectDate());
                //当前数据下钻出组织存在递归
                Deque<StructCycleOrgBean> adminCycleOrgs = OrgBatchBillCheckHelper.containsStructCycle(cycleOrg, adminCyCleMap, true);
                // The first probe passes true and uses the map that mixes stored structure
                // ("admin") with this bill's pending links ("own").
                if (!CollectionUtils.isEmpty(adminCycleOrgs)) {
                    LOGGER.info("OrgBatchAffiliationCheckServiceImpl org contain cycle:{}", JSONObject.toJSON(adminCycleOrgs));
                    // Only the first bean whose source is "admin" or "own" produces a message.
                    // Beans from other sources in the returned deque are passed over here.
                    for (StructCycleOrgBean bean : adminCycleOrgs) {
                        //组织架构存在递归
                        if (HRStringUtils.equals("admin", bean.getDataSource())) {
                            result.add(new CalibratorBean("OrgStructBatchAffiliationCheckServiceImpl_0", " [%1$s]页签下[%2$s]：在%3$s中，不能选择自己的下级组织为上级组织，请修改。",
                                    entryName, orgName, structEntryDy.getDynamicObject("struct_project").getString("name")));

                            // Returning stops at the first failing dimension, so later dimension
                            // lines of this row are not checked.
                            return;
                        }
                        //本单据多维度递归
                        if (HRStringUtils.equals("own", bean.getDataSource())) {
                            result.add(new CalibratorBean("OrgStructBatchAffiliationCheckServiceImpl_2", "  [%1$s]页签下 [%2$s]：在%3$s中，不能选择本单中自己的下级组织为上级组织，请修改。",
                                    entryName, orgName, structEntryDy.getDynamicObject("struct_project").getString("name")));

                            // This is the same early return as above, but the cycle runs through
                            // links entered elsewhere in this bill.
                            return;
                        }
                    }
                }
                //下钻的数据在途单据存在递归
                Deque<StructCycleOrgBean> billCycleOrgs = OrgBatchBillCheckHelper.containsStructCycle(cycleOrg, billCyCleMap, false);
                // The second probe passes false and uses links copied from in-flight bills. Unlike
                // the first probe, it does not return, so later dimension lines can still add
                // messages.
                if (!CollectionUtils.isEmpty(billCycleOrgs)) {
                    StructCycleOrgBean firstBean = billCycleOrgs.getFirst();
                    // Only the first bean's bill number is used. If it is empty, no message is
                    // added even though a cycle was returned.
                    if (!HRStringUtils.isEmpty(firstBean.getBillNo())) {
                        result.add(new CalibratorBean("OrgStructBatchAffiliationCheckServiceImpl_1",
                                "[%1$s]页签下[%2$s]：在%3$s中，不能选择在途单据[%4$s]中自己的下级组织为上级组织，请修改。",
                                entryName, orgName, structEntryDy.getDynamicObject("struct_project").getString("name"), billCycleOrgs.getFirst().getBillNo()));
                        // The whole path is logged only when a message was added.
                        LOGGER.info("OrgBatchAffiliationCheckServiceImpl own bill org contain cycle:{}", JSONObject.toJSON(billCycleOrgs));
                    }
                }
            }
        }
    }

    /**
     * 初始化 行政组织在维度下所有下级组织信息
     */
    private void initParam() {
        // 多页签分录标识
        multiEntryNameMap = OrgBatchBillCheckHelper.assembleMultiEntryName();
        //单据中的行政组织列表
        DynamicObjectCollection currentOrgColl = cacheModel.getCurrentOrgColl();
        //单据中的所有行政组织
        Set<Long> orgIds = new HashSet<>(currentOrgColl.size());
        // Org boids of every row in the bill are collected into a set, so duplicates collapse into
        // one query key.
        currentOrgColl.forEach(dynamicObject -> orgIds.add(dynamicObject.getLong("adminorg.boid")));
        //当前单据变动行政组织在各维度下所有下级组织
        List<StructCycleOrgBean> adminOrgList = OrgBatchBillCheckHelper.queryStructAdminOrgColl(orgIds, cacheModel.getEffectDate());
        // The bill's own pending parent links are added to the queried descendant list. The map
        // then describes the structure as it would look once this bill takes effect.
        for (DynamicObject currentOrgDy : currentOrgColl) {
            DynamicObjectCollection dynamicObjectCollection = currentOrgDy.getDynamicObjectCollection("struct_project_entry");
            if (!CollectionUtils.isEmpty(dynamicObjectCollection)) {
                for (DynamicObject entryDy : dynamicObjectCollection) {
                    if (entryDy.getDynamicObject("struct_project") != null) {
                        //当前行政组织在维度上的周期信息
                        adminOrgList.add(assembleCurrentCycleOrg(currentOrgDy.getLong("adminorg.boid"), entryDy, cacheModel.getEffectDate()));
                    }
                }
            }
        }
        //维度下，各周期对象
        adminCyCleMap = adminOrgList.stream().collect(Collectors.groupingBy(StructCycleOrgBean::getOrgId, Collectors.toList()));
        // 在途单据维度信息
        List<OrgBatchCheckDto> billOrgList = cacheModel.getBillOrgList();
        // The field is reset on every call, so an empty in-flight list leaves an empty map rather
        // than data from a previous check.
        billCyCleMap = new HashMap<>();
        if (!CollectionUtils.isEmpty(billOrgList)) {
            List<StructCycleOrgBean> billCycleOrgList = Lists.newArrayListWithCapacity(billOrgList.size());
            for (OrgBatchCheckDto orgBatchCheckDto : billOrgList) {
                List<StructCycleOrgBean> structCycleOrgBeans = orgBatchCheckDto.getStructCycleOrgBeans();
                if (!CollectionUtils.isEmpty(structCycleOrgBeans)) {
                    structCycleOrgBeans.forEach(dto -> {
                        // Each in-flight bean is rebuilt with source "bill", keeping org, parent,
                        // bill number and project. The cycle probe can then report the bill
                        // number.
                        billCycleOrgList.add(new StructCycleOrgBean(dto.getOrgId(), dto.getParentId(), "bill", dto.getBillNo(), dto.getStructproject()));
                    });
                }
            }
            // Several beans may share an org id, one per dimension or bill, so each key maps to a
            // list.
            billCyCleMap = billCycleOrgList.stream().collect(Collectors.groupingBy(StructCycleOrgBean::getOrgId, Collectors.toList()));
        }
    }

    /**
     * 构造 当前周期组织
     *
     * @param orgId
     * @param structEntryDy
     * @param effectDate
     */
    private StructCycleOrgBean assembleCurrentCycleOrg(Long orgId, DynamicObject structEntryDy, Date effectDate) {
        StructCycleOrgBean cycleOrg = new StructCycleOrgBean();
        cycleOrg.setOrgId(orgId);
        // A line with no parent org gets parent id 0L.
        cycleOrg.setParentId(structEntryDy.getDynamicObject("struct_parent_org") != null ? structEntryDy.getDynamicObject("struct_parent_org").getLong("id") : 0L);
        // This throws if struct_project is null; both callers filter such lines out first.
        cycleOrg.setStructproject(structEntryDy.getDynamicObject("struct_project").getLong("id"));
        // 取单据生效日期为开始日期
        cycleOrg.setBsed(effectDate);
        // Normally the end date is 2999-12-31, which makes the link open-ended from the effect
        // date. Only if parsing fails does it stay at the current time.
        Date bsled = new Date();
        try {
            bsled = HRDateTimeUtils.parseDate("2999-12-31", "yyyy-MM-dd");
        } catch (ParseException e) {
            LOGGER.error("parseDate error:", e);
        }
        cycleOrg.setBsled(bsled);
        // The "own" source is what checkOrgAffiliation matches to report a cycle inside this bill.
        cycleOrg.setDataSource("own");
        return cycleOrg;
    }
}
