/*
 * Revises two dimensions of an administrative org version; the factory picks this class for
 * GROUP_TO_COMPANY. It runs the same period comparison twice on the pending records, matching the
 * version's bsed–bsled period first against the group record and then against the company record.
 * Each comparison picks one of four overlap shapes or just logs, independently of the other. Over
 * the overlap, the group loses its vision and mission and is disabled. The company instead takes
 * companytype and industrytype from model.getDy(), and its enable value is left alone. Days
 * outside the overlap become copies sent to model.setResultDy.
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

//去维度：集团。加维度：公司。主维度：公司（行政组织类型保持不变），组织版本时间范围内以变更后的新公司信息生。
public class GTCFourLayerRevise implements IFourLayerRevise {
    private static final Log LOG = LogFactory.getLog(GTCFourLayerRevise.class);

    @Override
    public void revise(OrgReviseModel model){
        // The historic org, group and company records are only used for their ids. A missing one
        // stops the method before any record is touched.
        DynamicObject hisDy = model.getHisDy(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey());
        // 组织版本历史维度数据
        DynamicObject hisGroup = model.getHisDy(AdminOrgHisDynKey.ADMIN_GROUP_KEY.getDynKey());
        DynamicObject hisCompany = model.getHisDy(AdminOrgHisDynKey.ADMIN_COMPANY_KEY.getDynKey());
        if(hisGroup==null || hisCompany==null || hisDy==null){
            LOG.error("data error");
            return;
        }
        //拿新数据(待保存数据)
        hisDy = model.getNewDy(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey(),hisDy.getLong("id"));
        DynamicObject group = model.getNewDy(AdminOrgHisDynKey.ADMIN_GROUP_KEY.getDynKey(), hisGroup.getLong("id"));
        DynamicObject company = model.getNewDy(AdminOrgHisDynKey.ADMIN_COMPANY_KEY.getDynKey(), hisCompany.getLong("id"));

        // Both dimension blocks below compare against these two version dates.
        Date hisDyStartDate = hisDy.getDate("bsed");
        Date hisDyEndDate = hisDy.getDate("bsled");
        Date groupStartDate = group.getDate("bsed");
        Date groupEndDate = group.getDate("bsled");
        Date companyStartDate = company.getDate("bsed");
        Date companyEndDate = company.getDate("bsled");

        //老集团,成立宗旨,集团使命,启用状态维度数据处理
        if(hisDyStartDate.compareTo(groupStartDate)==0 && hisDyEndDate.compareTo(groupEndDate)==0){
            group.set("groupvision",null);
            group.set("groupmission",null);
            group.set("enable","0");
        }else if(hisDyStartDate.compareTo(groupStartDate)==0 && hisDyEndDate.compareTo(groupEndDate)<0){
            // The copy is taken before the group is edited, so it keeps the old vision, mission
            // and enable value as well as the original end date. With version days 1–10 and group
            // days 1–30, the group ends at day 10 and newGroup starts at day 11.
            DynamicObject newGroup=new DynamicObject(group.getDynamicObjectType());
            HRDynamicObjectUtils.copy(group,newGroup);
            group.set("bsled", hisDyEndDate);
            group.set("groupvision",null);
            group.set("groupmission",null);
            group.set("enable","0");
            newGroup.set("bsed", HRDateTimeUtils.addDay(hisDyEndDate,1));
            model.setResultDy(newGroup);
        }else if(hisDyStartDate.compareTo(groupStartDate)>0 && hisDyEndDate.compareTo(groupEndDate)<0){
            // The version sits strictly inside the group period. For version days 10–20 and group
            // days 1–30, newGroup1 covers 1–9, the group 10–20 and newGroup2 21–30.
            DynamicObject newGroup1=new DynamicObject(group.getDynamicObjectType());
            HRDynamicObjectUtils.copy(group,newGroup1);
            DynamicObject newGroup2=new DynamicObject(group.getDynamicObjectType());
            HRDynamicObjectUtils.copy(group,newGroup2);
            group.set("bsed",hisDyStartDate);
            group.set("bsled",hisDyEndDate);
            group.set("groupvision",null);
            group.set("groupmission",null);
            group.set("enable","0");
            newGroup1.set("bsled",HRDateTimeUtils.addDay(hisDyStartDate,-1));
            newGroup2.set("bsed",HRDateTimeUtils.addDay(hisDyEndDate,1));
            model.setResultDy(newGroup1);
            model.setResultDy(newGroup2);
        }else if(hisDyStartDate.compareTo(groupStartDate)>0 && hisDyEndDate.compareTo(groupEndDate)==0){
            DynamicObject newGroup=new DynamicObject(group.getDynamicObjectType());
            HRDynamicObjectUtils.copy(group,newGroup);
            group.set("bsed",hisDyStartDate);
            group.set("groupvision",null);
            group.set("groupmission",null);
            group.set("enable","0");
            newGroup.set("bsled",HRDateTimeUtils.addDay(hisDyStartDate,-1));
            model.setResultDy(newGroup);
        }else{
            LOG.info("can not find this date range");
        }

        //老公司维度数据处理
        if(hisDyStartDate.compareTo(companyStartDate)==0 && hisDyEndDate.compareTo(companyEndDate)==0){
            company.set("companytype",model.getDy().get("companytype"));
            company.set("industrytype",model.getDy().get("industrytype"));
        }else if(hisDyStartDate.compareTo(companyStartDate)==0 && hisDyEndDate.compareTo(companyEndDate)<0){
            // This copy keeps the old company and industry types. For version days 1–10 against
            // company days 1–30, newCompany covers 11–30.
            DynamicObject newCompany=new DynamicObject(company.getDynamicObjectType());
            HRDynamicObjectUtils.copy(company,newCompany);
            company.set("bsled", hisDyEndDate);
            company.set("companytype",model.getDy().get("companytype"));
            company.set("industrytype",model.getDy().get("industrytype"));
            newCompany.set("bsed", HRDateTimeUtils.addDay(hisDyEndDate,1));
            model.setResultDy(newCompany);
        }else if(hisDyStartDate.compareTo(companyStartDate)>0 && hisDyEndDate.compareTo(companyEndDate)<0){
            // Three company pieces result. With version days 10–20 inside company days 1–30,
            // newCompany1 covers 1–9 and newCompany2 covers 21–30, and only the middle piece gets
            // the new types.
            DynamicObject newCompany1=new DynamicObject(company.getDynamicObjectType());
            HRDynamicObjectUtils.copy(company,newCompany1);
            DynamicObject newCompany2=new DynamicObject(company.getDynamicObjectType());
            HRDynamicObjectUtils.copy(company,newCompany2);
            company.set("bsed",hisDyStartDate);
            company.set("bsled",hisDyEndDate);
            company.set("companytype",model.getDy().get("companytype"));
            company.set("industrytype",model.getDy().get("industrytype"));
            newCompany1.set("bsled",HRDateTimeUtils.addDay(hisDyStartDate,-1));
            newCompany2.set("bsed",HRDateTimeUtils.addDay(hisDyEndDate,1));
            model.setResultDy(newCompany1);
            model.setResultDy(newCompany2);
        }else if(hisDyStartDate.compareTo(companyStartDate)>0 && hisDyEndDate.compareTo(companyEndDate)==0){
            // The head piece keeps the old types and ends the day before the version start.
            DynamicObject newCompany=new DynamicObject(company.getDynamicObjectType());
            HRDynamicObjectUtils.copy(company,newCompany);
            company.set("bsed",hisDyStartDate);
            company.set("companytype",model.getDy().get("companytype"));
            company.set("industrytype",model.getDy().get("industrytype"));
            newCompany.set("bsled",HRDateTimeUtils.addDay(hisDyStartDate,-1));
            model.setResultDy(newCompany);
        }else{
            LOG.info("can not find this date range");
        }
    }
}
