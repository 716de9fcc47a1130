/*
 * Aligns the company history record with the admin org history record after a revision. It copies
 * companytype, industrytype and the org name from model.getDy into the company slice that matches
 * the org record's date range. When the org range sits inside a longer company range, the company
 * record is narrowed to the org range. Copies holding the untouched parts before and/or after that
 * range are handed to model.setResultDy. Both records must exist in the model's history map;
 * otherwise an error is logged and nothing changes.
 */
package kd.hr.homs.business.service.orgfast.revise.fourlayer;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.haos.business.service.adminorg.AdminOrgHisDynKey;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.homs.business.service.orgfast.revise.model.OrgReviseModel;

/**
 * 按行政组织履历与公司履历的日期关系修订公司履历，并同步公司类型、产业类型、公司名称
 * 1. 本履历开始日期 = 公司履历开始日期，本履历结束日期 = 公司履历结束日期，
 *    则仅需要更新公司履历中的 公司类型、产业类型、公司名称
 *
 * 2. 本履历开始日期 = 公司履历开始日期， 本履历结束日期 < 公司履历结束日期，
 *    则需要拆分公司履历，公司履历结束日期 = 本履历结束日期
 *    公司新履历开始日期 = 本履历结束日期 ＋ 1
 *
 * 3. 本履历开始日期 > 公司履历开始日期， 本履历结束日期 < 公司履历结束日期，
 *    则需要拆分公司履历
 *    公司新1履历结束日期 = 本履历开始日期 － 1
 *    公司新2履历开始日期 = 本履历结束日期 ＋ 1
 *
 * 4. 本履历开始日期 > 公司履历开始日期， 本履历结束日期 = 公司履历结束日期，
 *    则需要拆分公司履历
 *    公司新履历结束日期 = 本履历开始日期 － 1
 */
public class CTCFourLayerRevise implements IFourLayerRevise {

    private static final Log LOG = LogFactory.getLog(CTCFourLayerRevise.class);


    @Override
    public void revise(OrgReviseModel model) {
        DynamicObject hisDy = model.getHisDy(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey());
        DynamicObject hisCompany = model.getHisDy(AdminOrgHisDynKey.ADMIN_COMPANY_KEY.getDynKey());
        if (hisCompany == null || hisDy == null) {
            LOG.error("data error");
            return;
        }
        // When the start date, standard type or name changed, the dates are taken from the org
        // record that model.getNewDy holds for that id, instead of from the stored history record.
        if (model.isEstablishmentDateChanged() || model.isOrgTypeStdChanged() || model.isNameChanged()) {
            // 开始日期、组织类型或名称变化时，使用model中新生成的行政组织履历
            hisDy = model.getNewDy(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey(), hisDy.getLong("id"));
        }
        // The edits below go to this record for the company history id, not to hisCompany.
        DynamicObject company = model.getNewDy(AdminOrgHisDynKey.ADMIN_COMPANY_KEY.getDynKey(), hisCompany.getLong("id"));

        Date hisDyStartDate = hisDy.getDate("bsed");
        Date hisDyEndDate = hisDy.getDate("bsled");

        Date companyStartDate = company.getDate("bsed");
        Date companyEndDate = company.getDate("bsled");
        if (hisDyStartDate.compareTo(companyStartDate) == 0 && hisDyEndDate.compareTo(companyEndDate) == 0) {
            company.set("companytype", model.getDy().get("companytype"));
            company.set("industrytype", model.getDy().get("industrytype"));
            company.set("companyname", model.getDy().get("name"));
        } else if (hisDyStartDate.compareTo(companyStartDate) == 0 && hisDyEndDate.compareTo(companyEndDate) < 0) {
            DynamicObject newCompany = new DynamicObject(company.getDynamicObjectType());
            // The copy is taken before company is changed, so it keeps the old type, name and end
            // date, and only its start moves. Example: a company range of days 1 to 30 with an org
            // range of days 1 to 10 gives company days 1 to 10 updated and a new slice for days 11
            // to 30.
            HRDynamicObjectUtils.copy(company, newCompany);

            company.set("bsled", hisDyEndDate);
            company.set("companytype", model.getDy().get("companytype"));
            company.set("industrytype", model.getDy().get("industrytype"));
            company.set("companyname", model.getDy().get("name"));

            newCompany.set("bsed", HRDateTimeUtils.addDay(hisDyEndDate, 1));

            model.setResultDy(newCompany);
        } else if (hisDyStartDate.compareTo(companyStartDate) > 0 && hisDyEndDate.compareTo(companyEndDate) < 0) {
            // Example: a company range of days 1 to 30 with an org range of days 11 to 20 gives
            // newCompany1 for days 1 to 10, company for days 11 to 20 with the new values, and
            // newCompany2 for days 21 to 30.
            DynamicObject newCompany1 = new DynamicObject(company.getDynamicObjectType());
            HRDynamicObjectUtils.copy(company, newCompany1);

            DynamicObject newCompany2 = new DynamicObject(company.getDynamicObjectType());
            HRDynamicObjectUtils.copy(company, newCompany2);

            company.set("bsed", hisDyStartDate);
            company.set("bsled", hisDyEndDate);
            company.set("companytype", model.getDy().get("companytype"));
            company.set("industrytype", model.getDy().get("industrytype"));
            company.set("companyname", model.getDy().get("name"));

            newCompany1.set("bsled", HRDateTimeUtils.addDay(hisDyStartDate, -1));
            newCompany2.set("bsed", HRDateTimeUtils.addDay(hisDyEndDate, 1));

            model.setResultDy(newCompany1);
            model.setResultDy(newCompany2);

        } else if (hisDyStartDate.compareTo(companyStartDate) > 0 && hisDyEndDate.compareTo(companyEndDate) == 0) {
            DynamicObject newCompany = new DynamicObject(company.getDynamicObjectType());
            HRDynamicObjectUtils.copy(company, newCompany);

            company.set("bsed", hisDyStartDate);
            company.set("companytype", model.getDy().get("companytype"));
            company.set("industrytype", model.getDy().get("industrytype"));
            company.set("companyname", model.getDy().get("name"));

            newCompany.set("bsled", HRDateTimeUtils.addDay(hisDyStartDate, -1));
            model.setResultDy(newCompany);
        } else {
            LOG.info("can not find this date range");
        }
    }


}
