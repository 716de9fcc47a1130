/*
 * Narrows the group and company business records that overlap one admin org version, clearing
 * their business fields and setting enable to "0" over that version's range. The three history
 * objects are swapped for the model's new objects with the same ids, and the new dates drive the
 * comparison. Group and company are handled in two independent passes. Each pass cuts the record
 * to the org range in place and passes copies holding the old values for the leftover spans to
 * model.setResultDy. Non-matching ranges are only logged, and the method ends after the company
 * pass without calling any other revise class.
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

public class GTZFourLayerRevise implements IFourLayerRevise {
    private static final Log LOG = LogFactory.getLog(GTZFourLayerRevise.class);
    @Override
    public void revise(OrgReviseModel model) {
        DynamicObject hisDy = model.getHisDy(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey());
        DynamicObject hisGroup = model.getHisDy(AdminOrgHisDynKey.ADMIN_GROUP_KEY.getDynKey());
        DynamicObject hisCompany = model.getHisDy(AdminOrgHisDynKey.ADMIN_COMPANY_KEY.getDynKey());
        // Any missing history object ends the method before any record is changed.
        if(hisGroup == null || hisCompany == null || hisDy == null) {
            LOG.error("data error");
            return;
        }
        // From here on the dates come from the model's new objects, not the history ones; the org
        // object is always replaced, whatever changed.
        hisDy = model.getNewDy(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey(), hisDy.getLong("id"));
        DynamicObject group = model.getNewDy(AdminOrgHisDynKey.ADMIN_GROUP_KEY.getDynKey(), hisGroup.getLong("id"));
        DynamicObject company = model.getNewDy(AdminOrgHisDynKey.ADMIN_COMPANY_KEY.getDynKey(), hisCompany.getLong("id"));

        // compareTo is called on and with these dates, so all six must be non-null; ends are
        // inclusive.
        Date hisDyStartDate = hisDy.getDate("bsed");
        Date hisDyEndDate = hisDy.getDate("bsled");
        Date groupStartDate = group.getDate("bsed");
        Date groupEndDate = group.getDate("bsled");
        Date companyStartDate = company.getDate("bsed");
        Date companyEndDate = company.getDate("bsled");

        // 集团业务
        if(hisDyStartDate.compareTo(groupStartDate) == 0 && hisDyEndDate.compareTo(groupEndDate) == 0) {
            // 生效日期和行政组织历史版本对应上
            group.set("groupvision", null);
            // Exact match: fields are cleared and enable set to "0" with no split.
            group.set("groupmission", null);
            // 启用 禁用
            group.set("enable", "0");
        }else if(hisDyStartDate.compareTo(groupStartDate) == 0 && hisDyEndDate.compareTo(groupEndDate) < 0) {
            // 行政组织开始时间和集团业务开始时间一致，但是集团业务的结束时间晚于行政组织结束时间
            // 将行政组织结束时间作为集团业务的结束时间，然后新建一个集团业务数据，开始时间为行政组织结束时间+1
            DynamicObject newGroup = new DynamicObject(group.getDynamicObjectType()) ;
            // The copy is taken before group is changed, so newGroup keeps the old end date,
            // vision, mission and enable value.
            HRDynamicObjectUtils.copy(group, newGroup);
            // Example: org days 1–10, group days 1–30 gives group 1–10 cleared and newGroup 11–30
            // unchanged.
            group.set("bsled", hisDyEndDate);
            group.set("groupvision", null);
            group.set("groupmission", null);

            // 启用 禁用
            group.set("enable", "0");

            newGroup.set("bsed", HRDateTimeUtils.addDay(hisDyEndDate, 1));
            // The narrowed group is the model's own new object and is changed in place, so only
            // the new piece is handed over.
            model.setResultDy(newGroup);
        }else if(hisDyStartDate.compareTo(groupStartDate) > 0  && hisDyEndDate.compareTo(groupEndDate) < 0) {
            // 行政组织开始时间晚于集团业务开始时间，且行政组织结束时间早于集团业务的结束时间
            // 将行政组织的具体时间赋值给原本的集团业务，再将集团业务日期添加至前后
            DynamicObject newGroup1 = new DynamicObject(group.getDynamicObjectType()) ;
            // Both copies hold the original range and values until each has one edge moved.
            HRDynamicObjectUtils.copy(group, newGroup1);
            DynamicObject newGroup2 = new DynamicObject(group.getDynamicObjectType()) ;
            HRDynamicObjectUtils.copy(group, newGroup2);

            // Example: org days 5–10, group days 1–30 gives group 5–10 cleared, newGroup1 1–4 and
            // newGroup2 11–30 unchanged.
            group.set("bsed", hisDyStartDate);
            group.set("bsled", hisDyEndDate);
            group.set("groupvision", null);
            group.set("groupmission", null);

            // 启用 禁用
            group.set("enable", "0");

            newGroup1.set("bsled", HRDateTimeUtils.addDay(hisDyStartDate, -1));
            newGroup2.set("bsed", HRDateTimeUtils.addDay(hisDyEndDate, 1));
            model.setResultDy(newGroup1);
            model.setResultDy(newGroup2);

        }else if(hisDyStartDate.compareTo(groupStartDate) > 0 && hisDyEndDate.compareTo(groupEndDate) == 0) {
            // 行政组织开始时间晚于集团业务开始时间，且行政组织结束时间等于集团业务的结束时间
            // 将行政组织的开始时间作为集团业务的开始时间，然后新建一个集团业务数据的结束时间=行政组织的开始时间-1
            DynamicObject newGroup = new DynamicObject(group.getDynamicObjectType()) ;
            // Org days 5–30 over group days 1–30 gives group 5–30 cleared and newGroup 1–4.
            HRDynamicObjectUtils.copy(group, newGroup);

            group.set("bsed", hisDyStartDate);
            group.set("groupvision", null);
            group.set("groupmission", null);

            // 启用 禁用
            group.set("enable", "0");

            newGroup.set("bsled",HRDateTimeUtils.addDay(hisDyStartDate, -1));
            model.setResultDy(newGroup);
        }else {
            // 找不到对应时间范围
            LOG.info("can not find this date range");
        }
        // 公司业务
        if(hisDyStartDate.compareTo(companyStartDate) == 0 && hisDyEndDate.compareTo(companyEndDate) == 0) {
            // 生效日期和行政组织历史版本对应上
            company.set("companytype", null);
            // Company pass: same four cases as the group pass, clearing companytype and
            // industrytype; it runs whatever the group pass matched.
            company.set("industrytype", null);
            company.set("enable", "0");
        }else if(hisDyStartDate.compareTo(companyStartDate) == 0 && hisDyEndDate.compareTo(companyEndDate) < 0) {
            // 行政组织开始时间和公司业务开始时间一致，但是公司业务的结束时间晚于行政组织结束时间
            // 将行政组织结束时间作为公司业务的结束时间，然后新建一个公司业务数据，开始时间为行政组织结束时间+1
            DynamicObject newCompany = new DynamicObject(company.getDynamicObjectType()) ;
            // Copy made before the company is cut, so newCompany keeps the old end and values.
            HRDynamicObjectUtils.copy(company, newCompany);
            company.set("bsled", hisDyEndDate);
            company.set("companytype", null);
            company.set("industrytype", null);
            company.set("enable", "0");

            newCompany.set("bsed", HRDateTimeUtils.addDay(hisDyEndDate, 1));
            model.setResultDy(newCompany);
        }else if(hisDyStartDate.compareTo(companyStartDate) > 0  && hisDyEndDate.compareTo(companyEndDate) < 0) {
            // 行政组织开始时间晚于公司业务开始时间，且行政组织结束时间早于公司业务的结束时间
            // 将行政组织的具体时间赋值给原本的公司业务，再将公司业务日期添加至前后
            DynamicObject newCompany1 = new DynamicObject(company.getDynamicObjectType()) ;
            // Example: org days 5–10, company days 1–30 gives company 5–10 cleared, newCompany1
            // 1–4, newCompany2 11–30.
            HRDynamicObjectUtils.copy(company, newCompany1);
            DynamicObject newCompany2 = new DynamicObject(company.getDynamicObjectType()) ;
            HRDynamicObjectUtils.copy(company, newCompany2);

            company.set("bsed", hisDyStartDate);
            company.set("bsled", hisDyEndDate);
            company.set("companytype", null);
            company.set("industrytype", null);
            company.set("enable", "0");

            newCompany1.set("bsled", HRDateTimeUtils.addDay(hisDyStartDate, -1));
            newCompany2.set("bsed", HRDateTimeUtils.addDay(hisDyEndDate, 1));
            model.setResultDy(newCompany1);
            model.setResultDy(newCompany2);

        }else if(hisDyStartDate.compareTo(companyStartDate) > 0 && hisDyEndDate.compareTo(companyEndDate) == 0) {
            // 行政组织开始时间晚于公司业务开始时间，且行政组织结束时间等于公司业务的结束时间
            // 将行政组织的开始时间作为公司业务的开始时间，然后新建一个公司业务数据的结束时间=行政组织的开始时间-1
            DynamicObject newCompany = new DynamicObject(company.getDynamicObjectType()) ;
            // Org days 5–30 over company days 1–30 gives company 5–30 cleared and newCompany 1–4.
            HRDynamicObjectUtils.copy(company, newCompany);

            company.set("bsed", hisDyStartDate);
            company.set("companytype", null);
            company.set("industrytype", null);
            company.set("enable", "0");

            newCompany.set("bsled",HRDateTimeUtils.addDay(hisDyStartDate, -1));
            model.setResultDy(newCompany);
        }else {
            // 找不到对应时间范围
            LOG.info("can not find this date range");
        }
    }
}
