/*
 * Writes the revised organization's company type, industry type and name onto the company history
 * row whose dates overlap the organization's history version. Both rows are read from the model as
 * history entries and then swapped for their newest versions before their effective ranges are
 * compared. The overlapping span is edited in place, and any part of the company row outside the
 * organization's range survives as an unchanged copy added through setResultDy. When both rows
 * exist, ZTGFourLayerRevise then runs on the same model with its default action turned off.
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
 * @Description 公司->集团类型的变更 四层切面变化策略
 */
public class CTGFourLayerRevise implements IFourLayerRevise {

    private static final Log LOG = LogFactory.getLog(CTGFourLayerRevise.class);


    /**
     * Returns nothing; every result lands in the model, either as edits to the company row it
     * holds or as extra rows added with setResultDy. Both rows need non-null bsed and bsled,
     * because compareTo is called on each of them.
     */
    @Override
    public void revise(OrgReviseModel model) {


        DynamicObject hisDy = model.getHisDy(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey());
        DynamicObject hisCompany = model.getHisDy(AdminOrgHisDynKey.ADMIN_COMPANY_KEY.getDynKey());

        // With either history row missing the method only logs, and the ZTG step below is skipped
        // too, since it sits inside the else branch.
        if(null==hisCompany||null==hisDy){
            LOG.error("data error");

        }else {

            // The dates come from the model's newest version of the organization row for that id,
            // not from the history entry fetched above.
            hisDy = model.getNewDy(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey(), hisDy.getLong("id"));

            DynamicObject company = model.getNewDy(AdminOrgHisDynKey.ADMIN_COMPANY_KEY.getDynKey(), hisCompany.getLong("id"));

            Date hisDyStartDate = hisDy.getDate("bsed");
            Date hisDyEndDate = hisDy.getDate("bsled");
            Date companyStartDate = company.getDate("bsed");
            Date companyEndDate = company.getDate("bsled");
            //所有都相等时
            if(hisDyStartDate.compareTo(companyStartDate)==0&&hisDyEndDate.compareTo(companyEndDate)==0){

                company.set("companytype", model.getDy().get("companytype") );
                company.set("industrytype", model.getDy().get("industrytype") );
                company.set("companyname", model.getDy().get("name") );

            }else if (hisDyStartDate.compareTo(companyStartDate)==0&&hisDyEndDate.compareTo(companyEndDate)<0){
                //时间左相等，有结束日期时

                DynamicObject newCompany = new DynamicObject(company.getDynamicObjectType());

                // The copy is taken before the sets below so that it keeps the old type, industry,
                // name and end date. Example: company days 1–100 and organization days 1–40 leave
                // the held row on days 1–40 with the new values and the copy on days 41–100 with
                // the old ones.
                HRDynamicObjectUtils.copy(company,newCompany);
                company.set("bsled",  hisDyEndDate);
                company.set("companytype", model.getDy().get("companytype") );
                company.set("industrytype", model.getDy().get("industrytype") );
                company.set("companyname", model.getDy().get("name") );

                newCompany.set("bsed", HRDateTimeUtils.addDay(hisDyEndDate,1));

                model.setResultDy(newCompany);


            }else if(hisDyStartDate.compareTo(companyStartDate)>0&&hisDyEndDate.compareTo(companyEndDate)<0){
                //时间都有

                DynamicObject newCompany1 = new DynamicObject(company.getDynamicObjectType());

                // Example: company days 1–100 and organization days 30–60 give a first copy ending
                // on day 29, the held row on days 30–60 with the new values, and a second copy
                // starting on day 61.
                HRDynamicObjectUtils.copy(company,newCompany1);

                DynamicObject newCompany2 = new DynamicObject(company.getDynamicObjectType());

                HRDynamicObjectUtils.copy(company,newCompany2);
                company.set("bsed",  hisDyStartDate);
                company.set("bsled", hisDyEndDate);
                company.set("companytype", model.getDy().get("companytype") );
                company.set("industrytype", model.getDy().get("industrytype") );
                company.set("companyname", model.getDy().get("name") );

                newCompany1.set("bsled", HRDateTimeUtils.addDay(hisDyStartDate,-1));
                newCompany2.set("bsed", HRDateTimeUtils.addDay(hisDyEndDate,1));

                // Only the two copies are added as results; the middle slice is the row the model
                // already holds, edited in place.
                model.setResultDy(newCompany1);
                model.setResultDy(newCompany2);



            }else if(hisDyStartDate.compareTo(companyStartDate)>0&&hisDyEndDate.compareTo(companyEndDate)==0) {
                //时间右相等，开始日期有时

                DynamicObject newCompany = new DynamicObject(company.getDynamicObjectType());

                HRDynamicObjectUtils.copy(company,newCompany);

                company.set("bsed", hisDyStartDate );
                company.set("companytype", model.getDy().get("companytype") );
                company.set("industrytype", model.getDy().get("industrytype") );
                company.set("companyname", model.getDy().get("name") );

                // The copy keeps the head: organization days 30–100 inside company days 1–100
                // leave the copy on days 1–29.
                newCompany.set("bsled",  HRDateTimeUtils.addDay(hisDyStartDate,-1));

                model.setResultDy(newCompany);

            }else {

                // Reached when the organization range starts before the company row or ends after
                // it; nothing is changed, but the ZTG step below still runs.
                LOG.info("can not find this date range");

            }

            // The flag is set before revise, so the ZTG step runs with its default action off.
            ZTGFourLayerRevise ztgFourLayerRevise = new ZTGFourLayerRevise();

            //设置四层不运行默认行为策略
            ztgFourLayerRevise.setDefaultAction(false);

            ztgFourLayerRevise.revise(model);

        }


    }
}
