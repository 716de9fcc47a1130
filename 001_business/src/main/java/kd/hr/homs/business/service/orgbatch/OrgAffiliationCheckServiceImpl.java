/*
 * Checks that an add or change-of-parent entry does not pick the organization itself, or one of
 * its lower organizations, as its parent. check builds a CycleOrgBean for the entry and passes it
 * to OrgBatchBillCheckHelper.containsCycle against three graphs in turn. The first holds existing
 * administrative organizations keyed by boid, the second the rows of the current bill, and the
 * third the rows of other in-flight bills, the last two keyed by org id. Each graph is a map from
 * org id to its beans, built again from cacheModel on every call. Each graph that closes a cycle
 * adds its own message, so one call can return up to three results.
 */
package kd.hr.homs.business.service.orgbatch;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.common.util.PlatformRootUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.enums.EntryEntityEnum;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.business.service.validcommon.CycleOrgBean;
import kd.hr.homs.business.service.validcommon.IOrgBatchBillCheckService;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckCacheModel;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckDto;
import kd.hr.homs.common.model.CalibratorBean;

/**
 * @Description 校验隶属组织
 */
public class OrgAffiliationCheckServiceImpl implements IOrgBatchBillCheckService {

    private static final Log LOGGER = LogFactory.getLog(OrgAffiliationCheckServiceImpl.class);

    @Override
    public List<CalibratorBean> check(DynamicObject targetObject, OrgBatchCheckCacheModel cacheModel) {
        // 不能选择自己或自己的下级行政组织为上级行政组织，请修改
        // 不能选择本单中自己的下级行政组织为上级行政组织，请修改
        // 不能选择在途单据[单据编号]中自己的下级行政组织为上级行政组织，请修改

        List<CalibratorBean> result = new ArrayList<>();
        String changeType = cacheModel.getChangeType();
        Long orgBoId = targetObject.getLong("adminorg.boid");

        // Only add and parent-change entries are checked; any other change type returns the empty
        // list from the end of the method.
        if (HRStringUtils.equals(changeType, EntryEntityEnum.addEntry.getChangeType())
                || HRStringUtils.equals(changeType, EntryEntityEnum.parentEntry.getChangeType())) {
            // 平台根或空组织时不需要校验
            if (PlatformRootUtils.getLongRootIdOfPlatform() == orgBoId.longValue() || 0L == orgBoId.longValue()) {
                // A boid equal to the platform root id, or 0 for an unfilled organization, is not
                // checked, so the empty list is returned.
                return result;
            }

            Date effectDate = cacheModel.getEffectDate();
            Long parentOrgBoId = targetObject.getLong("parentorg.boid");
            // 校验与已有行政组织之间
            CycleOrgBean cycleOrg = assembleCurrentCycleOrg(orgBoId, parentOrgBoId, effectDate);
            // This graph is keyed by boid, like the bean built just above, and is queried for the
            // bill's effective date. groupingBy keeps every bean of an org id in its list, so an
            // id with several beans keeps them all.
            List<CycleOrgBean> adminOrgList = OrgBatchBillCheckHelper.queryAdminOrgColl(cacheModel.getEffectDate());
            Map<Long, List<CycleOrgBean>> adminCyCleMap = adminOrgList.stream().collect(Collectors.groupingBy(CycleOrgBean::getOrgId, Collectors.toList()));

            // 沿上级逐层查找，发现本身或本身的下级时即成环
            Deque<CycleOrgBean> adminCycleOrgs = OrgBatchBillCheckHelper.containsCycle(cycleOrg, adminCyCleMap, true);

            // 不能选择自己或自己的下级行政组织为上级行政组织，请修改
            if (!CollectionUtils.isEmpty(adminCycleOrgs)) {
                result.add(new CalibratorBean("OrgAffiliationCheckServiceImpl_1", "不能选择自己或自己的下级行政组织为上级行政组织，请修改", new Object[0]));
            }

            // The in-bill and in-flight checks switch from the boid pair to the adminorg.id and
            // parentorg.id pair, because the two maps below are keyed by those ids.
            Long orgId = targetObject.getLong("adminorg.id");
            Long parentOrgId = targetObject.getLong("parentorg.id");
            CycleOrgBean currentCycleOrg = assembleCurrentCycleOrg(orgId, parentOrgId, effectDate);
            DynamicObjectCollection currentOrgColl = cacheModel.getCurrentOrgColl();
            List<CycleOrgBean> ownOrgList = Lists.newArrayListWithCapacity(currentOrgColl.size());
            // Each row of the current bill becomes a bean of its adminorg id and parentorg id,
            // read through HRDyObjectPropUtil.getId.
            currentOrgColl.forEach(dy -> ownOrgList.add(new CycleOrgBean(HRDyObjectPropUtil.getId(dy.getDynamicObject("adminorg")), HRDyObjectPropUtil.getId(dy.getDynamicObject("parentorg")))));
            Map<Long, List<CycleOrgBean>> ownCyCleMap = ownOrgList.stream().collect(Collectors.groupingBy(CycleOrgBean::getOrgId, Collectors.toList()));
            // Unlike the existing-organization check, this check and the in-flight check pass
            // false as the third argument of containsCycle.
            Deque<CycleOrgBean> ownCycleOrgs = OrgBatchBillCheckHelper.containsCycle(currentCycleOrg, ownCyCleMap, false);

            // 不能选择本单中自己的下级行政组织为上级行政组织，请修改
            if (!CollectionUtils.isEmpty(ownCycleOrgs)) {
                result.add(new CalibratorBean("OrgAffiliationCheckServiceImpl_2", "不能选择本单中自己的下级行政组织为上级行政组织，请修改", new Object[0]));
                LOGGER.info("OrgAffiliationCheckServiceImpl own bill org contain cycle:{}", JSONObject.toJSON(ownCycleOrgs));
            }

            List<OrgBatchCheckDto> billOrgList = cacheModel.getBillOrgList();
            List<CycleOrgBean> billCycleOrgList = Lists.newArrayListWithCapacity(billOrgList.size());
            // The bean keeps the other bill's number so that the message can name the bill that
            // closes the cycle.
            billOrgList.forEach(dto -> billCycleOrgList.add(new CycleOrgBean(dto.getOrgId(), dto.getBillNo(), dto.getParentOrgId())));
            Map<Long, List<CycleOrgBean>> billCyCleMap = billCycleOrgList.stream().collect(Collectors.groupingBy(CycleOrgBean::getOrgId, Collectors.toList()));
            Deque<CycleOrgBean> billCycleOrgs = OrgBatchBillCheckHelper.containsCycle(currentCycleOrg, billCyCleMap, false);

            // 不能选择在途单据[单据编号]中自己的下级行政组织为上级行政组织，请修改
            if (!CollectionUtils.isEmpty(billCycleOrgs) && !HRStringUtils.isEmpty(billCycleOrgs.getFirst().getBillNo())) {
                // The bill number is taken only from the first bean of the returned deque. If that
                // bean has an empty bill number, no message is added even though a cycle was
                // found.
                result.add(new CalibratorBean("OrgAffiliationCheckServiceImpl_3", "不能选择在途单据[%s]中自己的下级行政组织为上级行政组织，请修改", new Object[]{billCycleOrgs.getFirst().getBillNo()}));
                LOGGER.info("OrgAffiliationCheckServiceImpl on bill org contain cycle:{}", JSONObject.toJSON(billCycleOrgs));
            }
        }

        return result;
    }

    /**
     * Builds the bean for the entry being checked from the org id and parent id, valid from the
     * effective date to 2999-12-31. If parsing that end date fails, the error is logged and the
     * end date stays the current time set just before.
     */
    private CycleOrgBean assembleCurrentCycleOrg(Long orgId, Long parentOrgId, Date effectDate) {
        CycleOrgBean cycleOrg = new CycleOrgBean();
        cycleOrg.setOrgId(orgId);
        cycleOrg.setCoopOrgId(parentOrgId);
        cycleOrg.setBsed(effectDate);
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
