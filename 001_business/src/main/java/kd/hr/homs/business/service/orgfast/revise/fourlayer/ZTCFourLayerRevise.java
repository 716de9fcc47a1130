/*
 * Revises the company layer of an administrative org so its dated records line up with the org's
 * current range. revise reloads the org record and finds or supplies a company record, then uses
 * getClosureType to pick a case. It either updates that record in place or splits it into extra
 * records registered through model.setResultDy. New name, company type and industry type are read
 * from model.getDy(), and a disabled placeholder is registered with setFirstResultDy when neither
 * the model nor the repository holds a company record.
 */
package kd.hr.homs.business.service.orgfast.revise.fourlayer;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.haos.business.service.adminorg.AdminOrgHisDynKey;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisEffDateCommonService;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.homs.business.service.batcheffect.util.IdCreator;
import kd.hr.homs.business.service.orgfast.revise.model.OrgReviseModel;

public class ZTCFourLayerRevise implements IFourLayerRevise {
    private static final Log LOG = LogFactory.getLog(ZTCFourLayerRevise.class);

    @Override
    public void revise(OrgReviseModel model) {
        // 行政组织主模型
        DynamicObject hisDy = model.getHisDy(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey());
        // Without the org record there is no range to compare against, so the method only logs and
        // stops.
        if (hisDy == null) {
            LOG.error("data error");
            return;
        }
        // 实时查询最新数据
        hisDy = model.getNewDy(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey(), hisDy.getLong("id"));
        DynamicObject company = model.getHisDy(AdminOrgHisDynKey.ADMIN_COMPANY_KEY.getDynKey());
        // 是否数据异常需要补偿处理
        boolean isCompensate = false;
        // Stays -1 unless a placeholder is created below; it is then passed as boId to every
        // record split off in the switch.
        long id = NOT_EXIST_ID;
        if (company == null) {
            // 数据有问题, 本应该有值，但没值，尝试看看有没有已失效的数据，如有，补偿要修订的数据
            company = queryHisData(model, AdminOrgHisDynKey.ADMIN_COMPANY_KEY.getDynKey());
            // A record returned by queryHisData is a newly built object, so isCompensate is set to
            // register it as a result after the switch has adjusted it.
            if (company == null) {
                // 新增
                IdCreator idCreator = new IdCreator();
                // The placeholder is disabled. Among the switch cases, only ALL_FULL and
                // RIGHT_FULL set enable to 1 on the record itself; the other cases enable only the
                // split-off copies.
                long boId = idCreator.getId();
                id = boId;
                company = new CompanyDynamicObjectBuilder()
                        .copyFrom(hisDy)
                        .effectStartDate(model.getDy().getDate(E_DATE))
                        .effectEndDate(HisEffDateCommonService.getInstance().getDate2999(null))
                        .id(boId)
                        .boId(0L)
                        .enabled("0")
                        .adminOrg(hisDy.getLong("boid"))
                        .companyName(CompanyDynamicObjectBuilder.EMPTY_COMPANY_NAME)
                        .companyType(CompanyDynamicObjectBuilder.EMPTY_COMPANY_TYPE)
                        .industryType(CompanyDynamicObjectBuilder.EMPTY_INDUSTRY_TYPE)
                        .build();
                // 设置起始结构结果
                model.setFirstResultDy(company);
            } else {
                isCompensate = true;
            }
        } else {
            // Replaced with model.getNewDy's record for the same id, as done for the org record
            // above, so the dates compared below come from that record.
            company = model.getNewDy(AdminOrgHisDynKey.ADMIN_COMPANY_KEY.getDynKey(), company.getLong("id"));
        }

        Date hisDyStartDate = hisDy.getDate("bsed");
        Date hisDyEndDate = hisDy.getDate("bsled");

        Date companyStartDate = company.getDate("bsed");
        Date companyEndDate = company.getDate("bsled");

        // INVALID_FULL matches no case, so the company record is left as it is, though a
        // compensated record is still registered after the switch.
        String closureType = getClosureType(hisDyStartDate, hisDyEndDate, companyStartDate, companyEndDate);
        switch (closureType) {
            // The ranges are identical, so only the field values change and the record is enabled;
            // no extra record is produced here.
            case ALL_FULL: {
                // 修companytype、industrytype，不动时间
                company.set(COMPANY_TYPE, model.getDy().get("companytype"));
                company.set(INDUSTRY_TYPE, model.getDy().get("industrytype"));
                // 回写名称
                company.set(COMPANY_NAME, model.getDy().get("name"));
                // 启用
                company.set("enable", "1");
                break;
            }
            // Example: company days 1–30 and org days 1–10 give a new enabled record for days 1–10
            // with the new name, type and industry. The existing record is moved to days 11–30.
            case LEFT_FULL: {
                //修companytype、industrytype，时间，老数据开始时间=新结束时间+1天，follow
                DynamicObject newCompany = new CompanyDynamicObjectBuilder()
                        .copyFrom(company)
                        .effectEndDate(hisDyEndDate)
                        .companyName(model.getDy().get("name"))
                        .companyType(model.getDy().get("companytype"))
                        .industryType(model.getDy().get("industrytype"))
                        .enabled("1")
                        .boId(id)
                        .build();
                company.set("bsed", HRDateTimeUtils.addDay(hisDyEndDate, 1L));
                model.setResultDy(newCompany);
                break;
            }
            // Example: company days 1–30 and org days 11–20 give an enabled copy for 11–20 with
            // the new values and a copy of the existing record for 1–10. The existing record is
            // shortened to 21–30.
            case ENCLOSURE: {
                // 修companytype、industrytype，拆分老数据
                DynamicObject newCompany1 = new CompanyDynamicObjectBuilder()
                        .copyFrom(company)
                        .effectStartDate(hisDyStartDate)
                        .boId(id)
                        .effectEndDate(hisDyEndDate)
                        .companyName(model.getDy().get("name"))
                        .companyType(model.getDy().get("companytype"))
                        .industryType(model.getDy().get("industrytype"))
                        .enabled("1")
                        .build();

                DynamicObject newCompany2 = new CompanyDynamicObjectBuilder()
                        .copyFrom(company)
                        .effectEndDate(HRDateTimeUtils.addDay(hisDyStartDate, -1L))
                        .boId(id)
                        .build();

                company.set("bsed", HRDateTimeUtils.addDay(hisDyEndDate, 1L));

                model.setResultDy(newCompany1);
                model.setResultDy(newCompany2);

                break;
            }
            // Example: company days 1–30 and org days 11–30 give a copy of the existing record for
            // 1–10. The existing record itself then starts at day 11, takes the new values and is
            // enabled.
            case RIGHT_FULL: {
                //修companytype、industrytype、时间，老数据结束时间=新开始时间-1天,follow
                DynamicObject newComp = new CompanyDynamicObjectBuilder()
                        .copyFrom(company)
                        .effectEndDate(HRDateTimeUtils.addDay(hisDyStartDate, -1L))
                        .boId(id)
                        .build();
                company.set("bsed", hisDyStartDate);
                company.set(INDUSTRY_TYPE, model.getDy().get(INDUSTRY_TYPE));
                company.set(COMPANY_TYPE, model.getDy().get(COMPANY_TYPE));
                company.set(COMPANY_NAME, model.getDy().get("name"));
                company.set("enable", "1");

                model.setResultDy(newComp);

                break;
            }
        }
        if (isCompensate) {
            // 需要将算完的重新加进去
            model.setResultDy(company);
        }
    }
}
