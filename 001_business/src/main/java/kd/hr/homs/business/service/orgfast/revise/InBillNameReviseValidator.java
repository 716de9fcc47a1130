/*
 * Checks each language name of the revised org against orgs under the same parent in pending
 * bills, and checks each name for disallowed separators. Bill rows for the parent's boid are
 * queried, then stripped of rows without a locale, rows for this record's id and rows whose time
 * does not overlap. They are grouped by locale id so each name meets only names in the same
 * language. A same-name row counts when it adds an org with an overlapping establishment date, or
 * changes info or parent with an overlapping effect date.
 */
package kd.hr.homs.business.service.orgfast.revise;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.hr.haos.business.util.NameSeparatorTipsUtil;
import kd.hr.homs.business.service.utils.PatternUtil;
import kd.hr.haos.common.constants.MultiLangEnum;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckDto;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;
import kd.hr.homs.common.model.CalibratorBean;

public class InBillNameReviseValidator extends ReviseValidator{

    PatternUtil patternUtil = new PatternUtil();
    private NameSeparatorTipsUtil nameSeparatorTipsUtil = new NameSeparatorTipsUtil();

    @Override
    protected void valid(ReviseValidateData reviseValidateData) {
        DynamicObject needRevisedHisOrg = reviseValidateData.getNeedRevisedHisOrg();
        DynamicObject parentorg = needRevisedHisOrg.getDynamicObject("parentorg");
        // A root org has no siblings to collide with, and neither the name clash nor the separator
        // check runs for it.
        if(parentorg == null){//根组织
            return;
        }
        long orgId = needRevisedHisOrg.getLong("id");
        String parentOrgName = needRevisedHisOrg.getString("parentorg.name");
        List<OrgBatchCheckDto> billOrgList = OrgBatchBillCheckHelper.queryBillOrgLocaleNamesByParentBoId(Sets.newHashSet(parentorg.getLong("boid")));
        Map<String, List<OrgBatchCheckDto>> billGroupMap = billOrgList.stream()
                .filter(dto -> !Objects.isNull(dto.getLocaleId()))
                .filter(dto -> !dto.getOrgId().equals(orgId))
                .filter(dto -> validateDateOverLap(needRevisedHisOrg, dto))
                .collect(Collectors.groupingBy(OrgBatchCheckDto::getLocaleId));
        ILocaleString orgNameLocale = needRevisedHisOrg.getLocaleString("name");
        orgNameLocale.forEach((code, nameVal) -> {
            // Entries under the GLang code are skipped, and so are empty names below.
            if(HRStringUtils.equals("GLang", code)){
                return;
            }

            if(HRStringUtils.isEmpty(nameVal)){
                return;
            }

            // A language with no bill rows gets an empty list, so only the separator check runs
            // for it.
            List<OrgBatchCheckDto> billDtoList = billGroupMap.getOrDefault(code,new ArrayList<>(48));
            billDtoList.forEach(dto -> {
                // Rows sharing this org's boid are skipped as well, even though rows with the same
                // id were already filtered out above.
                if(dto.getOrgBoId().equals(needRevisedHisOrg.getLong("boid"))){
                    return;
                }

                if (HRStringUtils.equals(nameVal, dto.getName())) {
                    // Each matching row adds its own message, so one name can be reported once per
                    // clashing bill row.
                    if (OrgBatchChgBillConstants.CHANGE_TYPE_ADD.equals(dto.getChangeTypeId()) && dto.getEstablishmentDate() != null && isOverLap(dto.getEstablishmentDate(), needRevisedHisOrg)) {
                        reviseValidateData.getCalibratorBeans().add(new CalibratorBean("InBillNameReviseValidator_0", "在途单据[%s]中[%s]下已存在%s名称[%s]的行政组织，请修改", dto.getBillNo(), parentOrgName, MultiLangEnum.getName(code), nameVal));
                    }
                    else if((OrgBatchChgBillConstants.CHANGE_TYPE_INFO.equals(dto.getChangeTypeId()) || OrgBatchChgBillConstants.CHANGE_TYPE_PARENT.equals(dto.getChangeTypeId())) && dto.getEffectDate() != null && isOverLap(dto.getEffectDate(), needRevisedHisOrg)){
                        reviseValidateData.getCalibratorBeans().add(new CalibratorBean("InBillNameReviseValidator_0", "在途单据[%s]中[%s]下已存在%s名称[%s]的行政组织，请修改", dto.getBillNo(), parentOrgName, MultiLangEnum.getName(code), nameVal));
                    }
                }
            });
            // The separator check runs for every non-empty language name, whether or not a clash
            // was found.
            if(patternUtil.validName4Config(nameVal)){
                reviseValidateData.getCalibratorBeans().add(new CalibratorBean("InBillNameReviseValidator_1",
                        "行政组织[%1$s]名称不允许有特殊的分隔符（%2$s），请修改", MultiLangEnum.getName(code), nameSeparatorTipsUtil.getAllSeparator()));
            }
        });
    }
}
