/*
 * Writes the revised organization's department type onto the department history row whose dates
 * overlap the organization's history version, leaving enable untouched. The department row is
 * always taken at its newest version from the model, while the organization row is refreshed only
 * when the establishment date or the standard organization type changed. The overlapping span is
 * edited in place, and any head or tail outside the organization's range is kept as an unchanged
 * copy added with setResultDy. No follow-up strategy runs.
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
 * @Description 部门类型的变更--四层切面变化策略
 */
public class DTDFourLayerRevise implements IFourLayerRevise {

    private static final Log LOG = LogFactory.getLog(DTDFourLayerRevise.class);


    @Override
    public void revise(OrgReviseModel model) {


        DynamicObject hisDy = model.getHisDy(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey());
        DynamicObject hisDepartment = model.getHisDy(AdminOrgHisDynKey.ADMIN_DEPARTMENT_KET.getDynKey());

        // A missing history row only logs; the model is left unchanged.
        if(null==hisDepartment||null==hisDy){
            LOG.error("data error");
        }else {

            //记录原历史记录的最新版本（经过周期表的版本修改等操作后）
            hisDy = model.isEstablishmentDateChanged()|| model.isOrgTypeStdChanged() ? model.getNewDy(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey(),  hisDy.getLong("id")) : hisDy;

            DynamicObject department = model.getNewDy(AdminOrgHisDynKey.ADMIN_DEPARTMENT_KET.getDynKey(), hisDepartment.getLong("id"));

            // bsed and bsled must be non-null on both rows, because compareTo is called on each of
            // them.
            Date hisDyStartDate = hisDy.getDate("bsed");
            Date hisDyEndDate = hisDy.getDate("bsled");
            Date departmentStartDate = department.getDate("bsed");
            Date departmentEndDate = department.getDate("bsled");
            //所有都相等时
            if(hisDyStartDate.compareTo(departmentStartDate)==0&&hisDyEndDate.compareTo(departmentEndDate)==0){

                // Identical ranges need no split: only the type changes and no copy is made.
                department.set("departmenttype", model.getDy().get("departmenttype") );

            }else if (hisDyStartDate.compareTo(departmentStartDate)==0&&hisDyEndDate.compareTo(departmentEndDate)<0){
                //时间左相等，有结束日期时

                DynamicObject newDepartment = new DynamicObject(department.getDynamicObjectType());

                // The copy is taken before the edits so that it keeps the old type and end date.
                // Example: department days 1–100 and organization days 1–40 give the edited row on
                // days 1–40 and the copy on days 41–100.
                HRDynamicObjectUtils.copy(department,newDepartment);
                department.set("bsled",  hisDyEndDate);
                department.set("departmenttype", model.getDy().get("departmenttype") );

                newDepartment.set("bsed",HRDateTimeUtils.addDay(hisDyEndDate,1));

                model.setResultDy(newDepartment);


            }else if(hisDyStartDate.compareTo(departmentStartDate)>0&&hisDyEndDate.compareTo(departmentEndDate)<0){
                //时间都有

                DynamicObject newDepartment1 = new DynamicObject(department.getDynamicObjectType());

                HRDynamicObjectUtils.copy(department,newDepartment1);

                DynamicObject newDepartment2 = new DynamicObject(department.getDynamicObjectType());

                HRDynamicObjectUtils.copy(department,newDepartment2);
                department.set("bsed",  hisDyStartDate);
                department.set("bsled", hisDyEndDate);
                department.set("departmenttype", model.getDy().get("departmenttype") );

                // Example: department days 1–100 and organization days 30–60 give a copy on days
                // 1–29, the edited row on days 30–60 and a copy from day 61.
                newDepartment1.set("bsled",  HRDateTimeUtils.addDay(hisDyStartDate,-1));
                newDepartment2.set("bsed",  HRDateTimeUtils.addDay(hisDyEndDate,1));

                model.setResultDy(newDepartment1);
                model.setResultDy(newDepartment2);



            }else if(hisDyStartDate.compareTo(departmentStartDate)>0&&hisDyEndDate.compareTo(departmentEndDate)==0) {
                //时间右相等，开始日期有时

                DynamicObject newDepartment = new DynamicObject(department.getDynamicObjectType());

                HRDynamicObjectUtils.copy(department,newDepartment);

                department.set("bsed",  hisDyStartDate);
                department.set("departmenttype", model.getDy().get("departmenttype") );

                // The head copy ends the day before the organization range starts.
                newDepartment.set("bsled",  HRDateTimeUtils.addDay(hisDyStartDate,-1));

                model.setResultDy(newDepartment);

            }else {

                // No branch matches when the organization range starts before the department row
                // or ends after it; the row keeps its old type.
                LOG.info("can not find this date range");

            }

        }


    }
}
