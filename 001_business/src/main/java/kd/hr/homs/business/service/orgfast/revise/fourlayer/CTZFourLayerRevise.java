/*
 * Clears the company data of the company history row whose dates overlap the organization's
 * history version: company type, industry type and name become null and enable becomes "0". The
 * organization and company history rows are read from the model, swapped for their newest
 * versions, and their effective ranges compared. The overlapping span is edited in place, and any
 * head or tail of the company row outside the organization's range is kept as an unchanged copy
 * added through setResultDy. No further strategy runs afterwards.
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
 * @Description 公司->中心类型的变更 四层切面变化策略
 */
public class CTZFourLayerRevise implements IFourLayerRevise {

    private static final Log LOG = LogFactory.getLog(CTZFourLayerRevise.class);


    @Override
    public void revise(OrgReviseModel model) {


        DynamicObject hisDy = model.getHisDy(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey());
        DynamicObject hisCompany = model.getHisDy(AdminOrgHisDynKey.ADMIN_COMPANY_KEY.getDynKey());

        // A missing history row ends the method here, leaving the model unchanged.
        if(null==hisCompany||null==hisDy){
            LOG.error("data error");
            return;
        }else {

            // Both date ranges come from the model's newest versions for these ids, not from the
            // history entries fetched above.
            hisDy = model.getNewDy(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey(), hisDy.getLong("id"));

            DynamicObject company = model.getNewDy(AdminOrgHisDynKey.ADMIN_COMPANY_KEY.getDynKey(), hisCompany.getLong("id"));

            Date hisDyStartDate = hisDy.getDate("bsed");
            Date hisDyEndDate = hisDy.getDate("bsled");
            Date companyStartDate = company.getDate("bsed");
            Date companyEndDate = company.getDate("bsled");
            //所有都相等时
            if(hisDyStartDate.compareTo(companyStartDate)==0&&hisDyEndDate.compareTo(companyEndDate)==0){

                // Identical ranges need no split: the whole row is cleared and no copy is made.
                company.set("companytype", null );
                company.set("industrytype", null );
                company.set("companyname", null );
                company.set("enable", "0" );

            }else if (hisDyStartDate.compareTo(companyStartDate)==0&&hisDyEndDate.compareTo(companyEndDate)<0){
                //时间左相等，有结束日期时

                DynamicObject newCompany = new DynamicObject(company.getDynamicObjectType());

                // Copying first keeps the old enable flag and company values on the tail. Example:
                // company days 1–100 and organization days 1–40 give a cleared row on days 1–40
                // and an untouched copy on days 41–100.
                HRDynamicObjectUtils.copy(company,newCompany);
                company.set("bsled",  hisDyEndDate);
                company.set("companytype", null );
                company.set("industrytype", null );
                company.set("companyname", null );
                company.set("enable", "0" );

                newCompany.set("bsed", HRDateTimeUtils.addDay(hisDyEndDate,1));

                model.setResultDy(newCompany);


            }else if(hisDyStartDate.compareTo(companyStartDate)>0&&hisDyEndDate.compareTo(companyEndDate)<0){
                //时间都有

                DynamicObject newCompany1 = new DynamicObject(company.getDynamicObjectType());

                HRDynamicObjectUtils.copy(company,newCompany1);

                DynamicObject newCompany2 = new DynamicObject(company.getDynamicObjectType());

                HRDynamicObjectUtils.copy(company,newCompany2);
                company.set("bsed",  hisDyStartDate);
                company.set("bsled", hisDyEndDate);
                company.set("companytype", null );
                company.set("industrytype", null );
                company.set("companyname", null );
                company.set("enable", "0" );


                // Example: company days 1–100 and organization days 30–60 give an untouched copy
                // on days 1–29, the cleared row on days 30–60 and an untouched copy from day 61.
                newCompany1.set("bsled", HRDateTimeUtils.addDay(hisDyStartDate,-1));
                newCompany2.set("bsed", HRDateTimeUtils.addDay(hisDyEndDate,1));

                model.setResultDy(newCompany1);
                model.setResultDy(newCompany2);



            }else if(hisDyStartDate.compareTo(companyStartDate)>0&&hisDyEndDate.compareTo(companyEndDate)==0) {
                //时间右相等，开始日期有时

                DynamicObject newCompany = new DynamicObject(company.getDynamicObjectType());

                HRDynamicObjectUtils.copy(company,newCompany);

                company.set("bsed", hisDyStartDate );
                company.set("companytype", null );
                company.set("industrytype", null );
                company.set("companyname", null );
                company.set("enable", "0" );

                // The head copy ends the day before the organization range starts.
                newCompany.set("bsled",  HRDateTimeUtils.addDay(hisDyStartDate,-1));

                model.setResultDy(newCompany);

            }else {

                // No branch matches when the organization range starts before the company row or
                // ends after it; the row is left as it is.
                LOG.info("can not find this date range");

            }

        }




    }
}
