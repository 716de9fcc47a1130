/*
 * Batch version of the parent-cycle check: it walks the entries of a batch adjustment bill and
 * stops at the first row whose parent choice forms a cycle. check stores cacheModel and calls
 * initParam, which builds two graphs that are reused for every row. The first holds existing
 * organizations plus the organizations this bill enables (tagged own), keyed by boid; the second
 * holds the rows of other in-flight bills (tagged bill), keyed by org id. checkOrgAffiliation
 * tests each row against the first graph, then the second, and adds at most one message. These
 * fields are overwritten on each check call, so the private methods work only after check has set
 * them.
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
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.enums.EntryEntityEnum;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.business.service.validcommon.CycleOrgBean;
import kd.hr.homs.business.service.validcommon.IOrgBatchBillCheckService;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckCacheModel;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckDto;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;
import kd.hr.homs.common.model.CalibratorBean;

/**
 * @Description 批量调整 - 校验隶属组织
 */
public class OrgBatchAffiliationCheckServiceImpl implements IOrgBatchBillCheckService {

    private static final Log LOGGER = LogFactory.getLog(OrgBatchAffiliationCheckServiceImpl.class);

    /**
     * Context of the current check call: effective date, operate type, the orgs this bill enables
     * and the rows of other bills.
     */
    private OrgBatchCheckCacheModel cacheModel;
    private Map<String, String> multiEntryNameMap;
    /**
     * Maps org boid to the beans of existing organizations and of organizations this bill enables;
     * it is rebuilt once per check call.
     */
    private Map<Long, List<CycleOrgBean>> adminCyCleMap;
    /**
     * Maps org id to the beans of rows in other in-flight bills, each bean carrying its bill
     * number.
     */
    private Map<Long, List<CycleOrgBean>> billCyCleMap;

    @Override
    public List<CalibratorBean> check(DynamicObject targetObject, OrgBatchCheckCacheModel cacheModel) {
        long startTime = System.currentTimeMillis();
        // This must be assigned before initParam, since initParam and assembleCycleOrg both read
        // this field.
        this.cacheModel = cacheModel;
        initParam();
        long initTime = System.currentTimeMillis();
        LOGGER.info(String.format("OrgBatchAffiliationCheckServiceImpl init time:%s", initTime - startTime));
        List<CalibratorBean> result = new ArrayList<>();
        List<String> entryKeys = EntryEntityEnum.getEntryKeys();
        // Entries are visited in EntryEntityEnum order. Info, disable, merge and split entries are
        // skipped, so only the rows of the remaining entries are checked.
        for (String entryKey : entryKeys) {
            // 信息变更、停用、合并、拆分分录不校验隶属
            if (HRStringUtils.equals(entryKey, EntryEntityEnum.infoEntry.getEntryKey())
                    || HRStringUtils.equals(entryKey, EntryEntityEnum.disableEntry.getEntryKey())
                    || HRStringUtils.equals(entryKey, EntryEntityEnum.mergeEntry.getEntryKey())
                    || HRStringUtils.equals(entryKey, EntryEntityEnum.splitEntry.getEntryKey())) {
                continue;
            }
            DynamicObjectCollection orgColl = targetObject.getDynamicObjectCollection(entryKey);
            String entryName = multiEntryNameMap.get(entryKey);
            for (DynamicObject dynamicObject : orgColl) {
                checkOrgAffiliation(entryName, dynamicObject, result);
                // 存在校验结果时即返回
                if (!CollectionUtils.isEmpty(result)) {
                    // The first row that yields a message ends the whole check. result therefore
                    // holds at most one message, later rows are not examined and the timing log
                    // below is skipped.
                    return result;
                }
            }
        }

        LOGGER.info(String.format("OrgBatchAffiliationCheckServiceImpl check time:%s", System.currentTimeMillis() - initTime));
        return result;
    }

    /**
     * @Description： 校验行政组织的隶属
     */
    private void checkOrgAffiliation(String entryName, DynamicObject dynamicObject, List<CalibratorBean> result) {
        String orgName = dynamicObject.getString("name");
        Long orgId = dynamicObject.getLong("adminorg.id");
        Long boid = dynamicObject.getLong("adminorg.boid");
        // For a row of the add change type when the operate type is 2, the adminorg value itself
        // is used as both the org id and the boid, in place of the referenced object's id and
        // boid.
        long changeTypeId = dynamicObject.getLong("changescene.orgchangetype.id");
        if (changeTypeId == OrgBatchChgBillConstants.CHANGE_TYPE_ADD && cacheModel.getOperateType() == 2) {
            orgId = dynamicObject.getLong("adminorg");
            boid = orgId;
        }
        Long parentOrgBoId = dynamicObject.getLong("parentorg.boid");
        // 校验上级是否为本身或本身的下级
        CycleOrgBean cycleOrg = assembleCycleOrg(boid, parentOrgBoId);
        // 检测adminCyCleMap中是否与当前cycleOrg成环
        Deque<CycleOrgBean> adminCycleOrgs = OrgBatchBillCheckHelper.containsCycle(cycleOrg, adminCyCleMap, true);
        // 不能选择自己或自己的下级行政组织为上级行政组织，请修改
        if (!CollectionUtils.isEmpty(adminCycleOrgs)) {
            // The deque's beans are read in order, and the first one sourced from existing data
            // (admin) or from this bill (own) picks the message and ends the method. If no bean
            // has either source, the in-flight check below still runs.
            LOGGER.info("OrgBatchAffiliationCheckServiceImpl org contain cycle:{}", JSONObject.toJSON(adminCycleOrgs));
            for (CycleOrgBean bean : adminCycleOrgs) {
                // 环中存在已有行政组织
                if (HRStringUtils.equals("admin", bean.getDataSource())) {
                    result.add(new CalibratorBean("OrgBatchAffiliationCheckServiceImpl_1", "[%s]页签下[%s]：不能选择自己的下级行政组织为上级行政组织，请修改", new Object[]{entryName, orgName}));
                    return;
                }
                // 环中存在本单的组织
                if (HRStringUtils.equals("own", bean.getDataSource())) {
                    result.add(new CalibratorBean("OrgBatchAffiliationCheckServiceImpl_3", "[%s]页签下[%s]：不能选择本单中自己的下级行政组织为上级行政组织，请修改", new Object[]{entryName, orgName}));
                    return;
                }
            }
        }

        // The in-flight check uses the org id and parentorg.id rather than the boid pair used
        // above, because billCyCleMap is keyed by org id.
        Long parentOrgId = dynamicObject.getLong("parentorg.id");
        // 使用org的上级进行关系判定
        CycleOrgBean currentCycleOrg = assembleCycleOrg(orgId, parentOrgId);
        // 检测billCyCleMap中是否与当前cycleOrg成环
        Deque<CycleOrgBean> billCycleOrgs = OrgBatchBillCheckHelper.containsCycle(currentCycleOrg, billCyCleMap, false);

        // 不能选择在途单据[单据编号]中自己的下级行政组织为上级行政组织，请修改
        if (!CollectionUtils.isEmpty(billCycleOrgs) && !HRStringUtils.isEmpty(billCycleOrgs.getFirst().getBillNo())) {
            // The bill number comes only from the first bean of the deque, and an empty one
            // suppresses the message. %1$s, %2$s and %3$s take the entry name, the row name and
            // the bill number.
            result.add(new CalibratorBean("OrgBatchAffiliationCheckServiceImpl_2", "[%1$s]页签下[%2$s]：不能选择在途单据[%3$s]中自己的下级行政组织为上级行政组织，请修改", new Object[]{entryName, orgName, billCycleOrgs.getFirst().getBillNo()}));
            LOGGER.info("OrgBatchAffiliationCheckServiceImpl own bill org contain cycle:{}", JSONObject.toJSON(billCycleOrgs));
        }
    }

    private void initParam() {
        // Maps each entry key to its display name, which fills the first placeholder of every
        // message.
        this.multiEntryNameMap = OrgBatchBillCheckHelper.assembleMultiEntryName();
        // 已有行政组织及本单启用组织的上下级关系
        List<CycleOrgBean> adminOrgList = OrgBatchBillCheckHelper.queryAdminOrgColl(cacheModel.getEffectDate());
        // Orgs enabled by this bill join the existing-organization list tagged own. A cycle
        // through one of them is therefore reported with the own-bill message.
        cacheModel.getOwnEnableOrgList().forEach(dto -> adminOrgList.add(assembleCycleOrg(dto.getOrgBoId(), dto.getParentOrgBoId())));
        this.adminCyCleMap = adminOrgList.stream().collect(Collectors.groupingBy(CycleOrgBean::getOrgId, Collectors.toList()));

        // 非本单的其他单据的组织和组织上级关系
        List<OrgBatchCheckDto> billOrgList = cacheModel.getBillOrgList();
        List<CycleOrgBean> billCycleOrgList = Lists.newArrayListWithCapacity(billOrgList.size());
        // These beans are tagged bill and carry the other bill's number for the in-flight message.
        billOrgList.forEach(dto -> billCycleOrgList.add(new CycleOrgBean(dto.getOrgId(), dto.getParentOrgId(), "bill", dto.getBillNo())));
        this.billCyCleMap = billCycleOrgList.stream().collect(Collectors.groupingBy(CycleOrgBean::getOrgId, Collectors.toList()));
    }

    /**
     * Builds a bean valid from the cached effective date to 2999-12-31 and tagged own. If parsing
     * fails, the end date stays the current time.
     */
    private CycleOrgBean assembleCycleOrg(Long orgId, Long parentOrgId) {
        CycleOrgBean cycleOrg = new CycleOrgBean();
        cycleOrg.setOrgId(orgId);
        cycleOrg.setCoopOrgId(parentOrgId);
        cycleOrg.setBsed(cacheModel.getEffectDate());
        Date bsled = new Date();
        try {
            bsled = HRDateTimeUtils.parseDate("2999-12-31", "yyyy-MM-dd");
        } catch (ParseException e) {
            LOGGER.error("parseDate error:", e);
        }
        cycleOrg.setBsled(bsled);
        cycleOrg.setDataSource("own");
        return cycleOrg;
    }

}
