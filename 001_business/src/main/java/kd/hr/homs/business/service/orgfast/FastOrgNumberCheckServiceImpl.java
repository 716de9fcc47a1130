/*
 * Validates the code entered on one fast-maintenance admin-org row and returns a list of message
 * beans, which is empty when the row passes. An empty code is allowed only when the change type is
 * the add type and a code rule exists for haos_adminorghr, so the code can be generated. A
 * non-empty code is checked in turn against four things: live admin-org detail records from a
 * check date onward, other orgs in pending bills held by the cache model, unfrozen
 * bos_org_structure records, and the exclamation-mark characters. Every failed check adds its own
 * message.
 */
package kd.hr.homs.business.service.orgfast;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.login.utils.DateUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.enums.EntryEntityEnum;
import kd.hr.homs.business.service.helper.AdminOrgBatchChgHelper;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.business.service.validcommon.IOrgBatchBillCheckService;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckCacheModel;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckConstants;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckDto;
import kd.hr.homs.common.model.CalibratorBean;

/**
 * 快速维护 编号逻辑校验
 */
public class FastOrgNumberCheckServiceImpl implements IOrgBatchBillCheckService {
    @Override
    @SuppressWarnings("AlibabaUndefineMagicConstant")
    public List<CalibratorBean> check(DynamicObject targetObject, OrgBatchCheckCacheModel cacheModel) {
        List<CalibratorBean> result = Lists.newArrayListWithCapacity(4);
        Long orgId = targetObject.getLong("adminorg.id");
        Long orgBoId = targetObject.getLong("adminorg.boid");
        String number = targetObject.getString("number");
        // The two branches exclude each other, so at most four messages come back, and all of them
        // come from the non-empty branch.
        if (StringUtils.isEmpty(number)) {
            DynamicObject adminorgHrDy = AdminOrgBatchChgHelper.getAdminorgHrDy(targetObject);
            boolean codeRuleExistFlag = CodeRuleServiceHelper.isExist("haos_adminorghr", adminorgHrDy,  String.valueOf(targetObject.getString("org.id")));
            if (!EntryEntityEnum.addEntry.getChangeType().equals(cacheModel.getChangeType()) || !codeRuleExistFlag) {
                result.add(new CalibratorBean("FastOrgNumberCheckServiceImpl_1", "行政组织编码不能为空，请填写", new Object[0]));
            }
        }
        if (!StringUtils.isEmpty(number)) {
            Date checkDate = cacheModel.getEffectDate();
            // Add, parent and info changes are checked from the row's own effective date; any
            // other change type uses the batch effect date from the cache model.
            if (HRStringUtils.equals(EntryEntityEnum.addEntry.getChangeType(), cacheModel.getChangeType())
                    || HRStringUtils.equals(EntryEntityEnum.parentEntry.getChangeType(), cacheModel.getChangeType())
                    || HRStringUtils.equals(EntryEntityEnum.infoEntry.getChangeType(), cacheModel.getChangeType())) {
                checkDate = targetObject.getDate("effdt");
            }
            boolean isExists = isExistsAdminNumber(checkDate, number, orgBoId);
            if (isExists) {
                String checkDateStr = DateUtils.formatDate(checkDate);
                result.add(new CalibratorBean("FastOrgNumberCheckServiceImpl_2", "%s至今行政组织编码[%s]已存在，请修改", new Object[]{checkDateStr, number}));
            }
            // Maps other orgs' pending-bill codes to their bill numbers. The current org's own
            // entry is filtered out by adminorg id, and when two bills use the same code the later
            // one in the list wins.
            Map<String, String> numberBillNoMap = cacheModel.getBillOrgList().stream().filter
                    (dto -> !dto.getOrgId().equals(orgId)).collect(Collectors.toMap(OrgBatchCheckDto::getNumber, OrgBatchCheckDto::getBillNo, (v1, v2) -> v2));
            // A matching code counts only when a bill number is recorded for it.
            if (numberBillNoMap.containsKey(number) && !HRStringUtils.isEmpty(numberBillNoMap.get(number))) {
                result.add(new CalibratorBean("FastOrgNumberCheckServiceImpl_3", "行政组织编码已存在在途单据[%s]中，请修改", new Object[]{numberBillNoMap.get(number)}));
            }
            QFilter bosOrgFilter = new QFilter("isfreeze", "=", "0");
            // Uses the same exclusion rule as isExistsAdminNumber: unless the helper accepts
            // orgBoId, structure rows of that org itself do not count.
            if (!OrgBatchBillCheckHelper.isValidateOrgId(orgBoId)) {
                bosOrgFilter.and("org.id", "<>", orgBoId);
            }
            bosOrgFilter.and("org.number", "=", number);
            HRBaseServiceHelper bosOrgHelper = new HRBaseServiceHelper("bos_org_structure");
            if (bosOrgHelper.isExists(bosOrgFilter)) {
                result.add(new CalibratorBean("FastOrgNumberCheckServiceImpl_4", "行政组织编码在【系统服务云-基础服务-组织管理-行政组织/业务单元】中已存在，请修改", new Object[0]));
            }
            // Both the ASCII and the full-width exclamation mark are rejected.
            if (number.contains("!") || number.contains("！")) {
                result.add(new CalibratorBean("FastOrgNumberCheckServiceImpl_5", "行政组织编码不允许有特殊的分隔符（!），请修改", new Object[0]));
            }
        }
        return result;
    }

    /**
     * True when another admin-org detail record already holds the code and is still in force on or
     * after checkDate; the caller reports this as the code being taken from that date until now.
     */
    private boolean isExistsAdminNumber(Date checkDate, String number, Long orgBoId) {
        QFilter adminFilter = new QFilter("number", "=", number);
        if (!OrgBatchBillCheckHelper.isValidateOrgId(orgBoId)) {
            adminFilter.and(new QFilter("boid", "<>", orgBoId));
        }
        // Only records whose data status is in the effective set and whose initstatus is 2 match.
        // The bsled >= checkDate test keeps any record that has not ended before the check date,
        // even one that starts later.
        adminFilter.and(new QFilter("datastatus", "in", OrgBatchCheckConstants.DATASTATUS_EFFECT_SET));
        adminFilter.and(new QFilter("initstatus", "=", "2"));
        adminFilter.and(new QFilter("bsled", ">=", checkDate));
        HRBaseServiceHelper adminHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        return adminHelper.isExists(adminFilter);
    }
}
