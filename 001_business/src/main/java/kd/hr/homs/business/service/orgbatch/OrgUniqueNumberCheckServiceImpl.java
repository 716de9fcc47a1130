/*
 * Validates the number of one administrative-org row in a batch change bill and returns every
 * message found, not just the first. An empty number fails unless the row is an add and a code
 * rule exists. A non-empty number is checked for an overlapping effective version of another org
 * through isExistsAdminNumber, duplicates in other rows of this bill and in in-flight bills from
 * the cache model, and an unfrozen org in bos_org_structure. Exclamation separators are rejected
 * last.
 */
package kd.hr.homs.business.service.orgbatch;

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

public class OrgUniqueNumberCheckServiceImpl implements IOrgBatchBillCheckService {
    /**
     * 只针对当前单据变动的分录数据进行校验
     * 校验规则：1. 【行政组织版本】：已生效/未生效期间，同一时间段内（bsed,bsled）不允许存在相同编码（对于当前正在变动的版本跳过校验）。
     * 2. 【当前单据】及【在途单据】，变动的行政组织不允许存在相同的编码
     * 3. 【系统服务云-基础服务-组织管理-行政组织-组织视图】：不允许存在相同编码的版本
     *
     * @param targetObject 单据数据
     * @param cacheModel   缓存数据
     * @return
     */
    @Override
    public List<CalibratorBean> check(DynamicObject targetObject, OrgBatchCheckCacheModel cacheModel) {
        List<CalibratorBean> result = new ArrayList<>();
        // 唯一标识
        long entryId = targetObject.getLong("id");
        // 编码
        String number = targetObject.getString("number");
        // 变动类型
        long changeType = targetObject.getLong("changetype.id");
        // 行政组织版本变更
        DynamicObject adminorgHrDy = AdminOrgBatchChgHelper.getAdminorgHrDy(targetObject);
        // 自定义编码规则是否存在
        boolean codeRuleExistFlag = CodeRuleServiceHelper.isExist("haos_adminorghr", adminorgHrDy, String.valueOf(targetObject.getString("org.id")));
        // 编码不能为空
        if (StringUtils.isEmpty(number) && (changeType != OrgBatchChgBillConstants.CHANGE_TYPE_ADD
                || (changeType == OrgBatchChgBillConstants.CHANGE_TYPE_ADD && !codeRuleExistFlag))) {
            // The condition reduces to: number empty and (not an add, or no code rule). For
            // example, an added row with an empty number and an existing code rule passes this
            // step.
            result.add(new CalibratorBean("OrgUniqueNumberCheckServiceImpl_4", "行政组织编码不能为空，请填写"));
        }
        // Every uniqueness check below is skipped for an empty number.
        if (!StringUtils.isEmpty(number)) {
            Long boid = targetObject.getLong("adminorg.boid");

            // 1. 数据库（行政组织版本）中已经存在的编码
            OrgBatchUniqueNumberCheckServiceImpl.AdminNumberCheckParam existParam = isExistsAdminNumber(targetObject, cacheModel, number, boid);
            // 2. 当前单据中，除自身以外，是否存在相同编码
            Set<String> currentNumberSet = cacheModel.getCurrentOrgColl().stream().filter(dy -> dy.getLong("id") != entryId)
                    .filter(dy -> dy.getLong("adminorg.id") != targetObject.getLong("adminorg.id"))
                    .map(dy -> dy.getString("number")).collect(Collectors.toSet());

            // 若【行政组织版本】已经存在，可能已经失效的编码,本次校验未通过
            if (existParam.isExists()) {
                // 新增与其他变动类型分别提示
                if (changeType == OrgBatchChgBillConstants.CHANGE_TYPE_ADD) {
                    // Both branches report the same overlap; only the message text differs for
                    // adds.
                    result.add(new CalibratorBean("OrgUniqueNumberCheckServiceImpl_5", "在[%s]期间，有相同行政组织编码存在，请修改"
                            , OrgBatchBillCheckHelper.getTimeSpan(existParam.getStartTime(), existParam.getEndTime())));
                } else {
                    result.add(new CalibratorBean("OrgUniqueNumberCheckServiceImpl_7", "在[%s]期间，行政组织编码已存在，请修改"
                            , OrgBatchBillCheckHelper.getTimeSpan(existParam.getStartTime(), existParam.getEndTime())));
                }
            }
            // 若【当前单据】其他行政组织分录中存在该编码
            if (currentNumberSet.contains(number)) {
                // The set excludes this row by id and every row on the same adminorg.id, so a
                // second row for the same org does not count as a duplicate.
                result.add(new CalibratorBean("OrgUniqueNumberCheckServiceImpl_1", "行政组织编码已存在，请修改"));
            }
            // In-flight rows for the same org id are excluded by the filters below, just as
            // same-org rows are excluded within this bill.
            Long orgId = targetObject.getLong("adminorg.id");
            // Map<number, billNo>
            Map<String, String> billNumberSet = cacheModel.getBillOrgList().stream().filter(dto -> dto.getEntryId() != entryId)
                    .filter(dto -> !dto.getOrgId().equals(orgId))
                    .collect(Collectors.toMap(OrgBatchCheckDto::getNumber, OrgBatchCheckDto::getBillNo, (v1, v2) -> v1));

            // Map<number, changetypeId>
            Map<String, Long> billChangeType = cacheModel.getBillOrgList().stream().filter(dto -> dto.getEntryId() != entryId)
                    .filter(dto -> !dto.getOrgId().equals(orgId))
                    .collect(Collectors.toMap(OrgBatchCheckDto::getNumber, OrgBatchCheckDto::getChangeTypeId, (v1, v2) -> v1));
            // All three maps use the same filters and keep the first DTO per number, so for any
            // number they describe the same in-flight row.
            Map<String, OrgBatchCheckDto> billNumMap = cacheModel.getBillOrgList().stream().filter(dto -> dto.getEntryId() != entryId)
                    .filter(dto -> !dto.getOrgId().equals(orgId))
                    .collect(Collectors.toMap(OrgBatchCheckDto::getNumber, dto -> dto, (v1, v2) -> v1));
            //3.若【在途单据中】存在该编码：当前变动类型非新增且为同一组织，提示多种变动；否则为不同组织时提示编码重复
            if (!StringUtils.isEmpty(number) && billNumberSet.containsKey(number) && !HRStringUtils.isEmpty(billNumberSet.get(number))) {
                // If the number is found in an in-flight bill, its change type picks the tab
                // description shown in the multi-change message.
                Long type = billChangeType.get(number);
                // The outcome depends on the org and change type. Same boid and not an add gives
                // the multi-change message. A different boid gives the duplicate-number message.
                // Same boid on an add gives no message.
                if (billNumMap.get(number) != null && (!Objects.equals(changeType, OrgBatchChgBillConstants.CHANGE_TYPE_ADD) && Objects.equals(billNumMap.get(number).getOrgBoId(), boid))) {
                    result.add(new CalibratorBean("OrgUniqueNumberCheckServiceImpl_6", "[%1$s]已存在在途单据[%2$s]的[%3$s]中，不允许同时对组织进行多种变动操作",
                            targetObject.getString("name"), billNumberSet.get(number), BillEntryHelperEnum.getEntryDescriptionByChangeType(type)));
                } else if (billNumMap.get(number) != null && !Objects.equals(billNumMap.get(number).getOrgBoId(), boid)) {
                    result.add(new CalibratorBean("OrgUniqueNumberCheckServiceImpl_2", "行政组织编码[%1$s]已存在在途单据[%2$s]中，请修改",
                            number, billNumberSet.get(number)));
                }
            }
            // 4.系统服务云-基础服务-组织管理-行政组织-组织视图存在编码
            QFilter bosOrgFilter = new QFilter("isfreeze", "=", "0");
            bosOrgFilter.and("org.number", "=", number);
            // A boid of 0 adds no exclusion, so any unfrozen structure with this number counts.
            if (boid.longValue() != 0) {
                bosOrgFilter.and("org.id", "<>", boid);
            }
            HRBaseServiceHelper bosOrgHelper = new HRBaseServiceHelper("bos_org_structure");
            if (bosOrgHelper.isExists(bosOrgFilter)) {
                result.add(new CalibratorBean("OrgUniqueNumberCheckServiceImpl_3", "行政组织编码在【系统服务云-基础服务-组织管理-行政组织/业务单元】中已存在，请修改"));
            }
        }
        // This runs even when the number is empty or earlier checks failed. It rejects both the
        // half-width and the full-width exclamation mark.
        if (number != null && (number.contains("!") || number.contains("！"))) {
            result.add(new CalibratorBean("OrgUniqueNumberCheckServiceImpl_8", "行政组织编码不允许有特殊的分隔符（!），请修改"));
        }
        return result;
    }

    /**
     * 【行政组织版本】中，是否已经存在相同编码，且区间重叠，若是，则返回重叠区间
     *
     * @param targetObject
     * @param number
     * @param boid
     * @return
     */
    private OrgBatchUniqueNumberCheckServiceImpl.AdminNumberCheckParam isExistsAdminNumber(DynamicObject targetObject, OrgBatchCheckCacheModel cacheModel, String number, Long boid) {
        // 默认取单据生效日期，若是新增的，则使用组织成立日期
        Date checkDate = cacheModel.getEffectDate();
        // The bill-level change type, not this row's, decides whether the establishment date
        // replaces the effect date.
        if (HRStringUtils.equals(EntryEntityEnum.addEntry.getChangeType(), cacheModel.getChangeType())) {
            checkDate = targetObject.getDate("establishmentdate");
        }
        // 需要判断的字段：编号/版本的时间
        QFilter adminFilter = new QFilter("number", "=", number);
        // Versions of the same org are excluded. Only enabled versions with an effective data
        // status and init status 2 take part.
        adminFilter.and(new QFilter("boid", "<>", boid));
        adminFilter.and(new QFilter("enable", "=", "1"));
        adminFilter.and(new QFilter("datastatus", "in", OrgBatchCheckConstants.DATASTATUS_EFFECT_SET));
        adminFilter.and(new QFilter("initstatus", "=", "2"));

        HRBaseServiceHelper adminHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        // Only number, bsed and bsled are loaded, which is all the interval helper and the
        // returned range use.
        DynamicObjectCollection orgColl = adminHelper.queryOriginalCollection("number,bsed,bsled", new QFilter[]{adminFilter});
        for (DynamicObject dy : orgColl) {
            // The first version for which the helper reports checkDate inside its interval ends
            // the search.
            boolean isExists = OrgBatchBillCheckHelper.isExistsHisInterval(checkDate, dy);
            if (isExists) {
                // The reported span starts at checkDate, not at the version's own bsed, and ends
                // at that version's bsled.
                return new OrgBatchUniqueNumberCheckServiceImpl.AdminNumberCheckParam(checkDate, dy.getDate("bsled"), true);
            }
        }
        // No overlap gives a result with no dates and exists false, so check adds no message.
        return new OrgBatchUniqueNumberCheckServiceImpl.AdminNumberCheckParam(null, null, false);
    }
}
