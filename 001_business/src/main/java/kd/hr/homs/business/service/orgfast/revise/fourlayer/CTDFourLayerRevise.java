/*
 * Mirrors the company-record alignment of CTCFourLayerRevise, but for the company slice matching
 * the org record's date range it clears companytype, industrytype and companyname and sets enable
 * to 0 instead of copying values in. Splitting works the same way: copies taken before any edit
 * keep the old values for the parts before and after the org range and are handed to
 * model.setResultDy. After the company records are handled, ZTDFourLayerRevise is run on the same
 * model.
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
 * 按行政组织履历与公司履历的日期关系修订公司履历，清空公司信息并将启用设为否，之后再执行ZTDFourLayerRevise
 * 1. 本履历开始日期 = 公司履历开始日期，本履历结束日期 = 公司履历结束日期，
 *    则仅需要将公司履历中的 公司类型、产业类型、公司名称置为“空”，将启用设为否
 *
 * 2. 本履历开始日期 = 公司履历开始日期，本履历结束日期 < 公司履历结束日期，
 *    则需要拆分公司履历，公司履历结束日期 = 本履历结束日期
 *    公司新履历开始日期 = 本履历结束日期 ＋ 1
 *
 * 3. 本履历开始日期 > 公司履历开始日期，本履历结束日期 < 公司履历结束日期，
 *    则需要拆分公司履历
 *    公司新1履历结束日期 = 本履历开始日期 － 1
 *    公司新2履历开始日期 = 本履历结束日期 ＋ 1
 *
 * 4. 本履历开始日期 > 公司履历开始日期，本履历结束日期 = 公司履历结束日期，
 *    则需要拆分公司履历
 *    公司新履历结束日期 = 本履历开始日期 － 1
 */
public class CTDFourLayerRevise implements IFourLayerRevise {

    private static final Log LOG = LogFactory.getLog(CTDFourLayerRevise.class);


    @Override
    public void revise(OrgReviseModel model) {
        DynamicObject hisDy = model.getHisDy(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey());
        DynamicObject hisCompany = model.getHisDy(AdminOrgHisDynKey.ADMIN_COMPANY_KEY.getDynKey());
        // If either history record is missing, the method returns before ZTDFourLayerRevise is
        // reached.
        if (hisCompany == null || hisDy == null) {
            LOG.error("data error");
            return;
        }

        // Unlike CTCFourLayerRevise, this always uses the org record held by model.getNewDy,
        // whatever changed.
        hisDy = model.getNewDy(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey(), hisDy.getLong("id"));
        DynamicObject company = model.getNewDy(AdminOrgHisDynKey.ADMIN_COMPANY_KEY.getDynKey(), hisCompany.getLong("id"));

        Date hisDyStartDate = hisDy.getDate("bsed");
        Date hisDyEndDate = hisDy.getDate("bsled");

        Date companyStartDate = company.getDate("bsed");
        Date companyEndDate = company.getDate("bsled");

        // When the ranges are equal, the existing record is cleared in place and no new record is
        // produced.
        if (hisDyStartDate.compareTo(companyStartDate) == 0 && hisDyEndDate.compareTo(companyEndDate) == 0) {
            company.set("companytype", null);
            company.set("industrytype", null);
            company.set("companyname", null);
            company.set("enable", "0");
        } else if (hisDyStartDate.compareTo(companyStartDate) == 0 && hisDyEndDate.compareTo(companyEndDate) < 0) {
            DynamicObject newCompany = new DynamicObject(company.getDynamicObjectType());
            // Example: a company range of days 1 to 30 with an org range of days 1 to 10 leaves
            // company days 1 to 10 cleared and disabled. A copy for days 11 to 30 keeps the old
            // values and the old enable flag.
            HRDynamicObjectUtils.copy(company, newCompany);

            company.set("bsled", hisDyEndDate);
            company.set("companytype", null);
            company.set("industrytype", null);
            company.set("companyname", null);
            company.set("enable", "0");

            newCompany.set("bsed", HRDateTimeUtils.addDay(hisDyEndDate, 1));

            model.setResultDy(newCompany);
        } else if (hisDyStartDate.compareTo(companyStartDate) > 0 && hisDyEndDate.compareTo(companyEndDate) < 0) {
            DynamicObject newCompany1 = new DynamicObject(company.getDynamicObjectType());
            HRDynamicObjectUtils.copy(company, newCompany1);

            DynamicObject newCompany2 = new DynamicObject(company.getDynamicObjectType());
            HRDynamicObjectUtils.copy(company, newCompany2);

            company.set("bsed", hisDyStartDate);
            company.set("bsled", hisDyEndDate);
            company.set("companytype", null);
            company.set("industrytype", null);
            company.set("companyname", null);
            company.set("enable", "0");

            // newCompany1 ends the day before the org start and newCompany2 starts the day after
            // the org end. So with a company range of days 1 to 30 and an org range of days 11 to
            // 20, the three slices are days 1 to 10, 11 to 20 and 21 to 30, with no gap.
            newCompany1.set("bsled", HRDateTimeUtils.addDay(hisDyStartDate, -1));
            newCompany2.set("bsed", HRDateTimeUtils.addDay(hisDyEndDate, 1));

            model.setResultDy(newCompany1);
            model.setResultDy(newCompany2);
        } else if (hisDyStartDate.compareTo(companyStartDate) > 0 && hisDyEndDate.compareTo(companyEndDate) == 0) {
            DynamicObject newCompany = new DynamicObject(company.getDynamicObjectType());
            HRDynamicObjectUtils.copy(company, newCompany);

            company.set("bsed", hisDyStartDate);
            company.set("companytype", null);
            company.set("industrytype", null);
            company.set("companyname", null);
            company.set("enable", "0");

            newCompany.set("bsled", HRDateTimeUtils.addDay(hisDyStartDate, -1));
            model.setResultDy(newCompany);
        } else {
            LOG.info("can not find this date range");
        }

        ZTDFourLayerRevise ztdFourLayerRevise = new ZTDFourLayerRevise();
        ztdFourLayerRevise.revise(model);
    }
}
