/*
 * Adjusts the department history row whose dates overlap the organization's history version: the
 * overlap gets enable "0", and any head or tail of the department row outside the organization's
 * range is kept as an unchanged copy added through setResultDy. Both history rows are read from
 * the model and swapped for their newest versions before their effective ranges are compared. On
 * identical ranges the department type is cleared; in the split cases it is set from the model's
 * departmenttype. When both rows exist, ZTCFourLayerRevise then runs on the same model.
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
 * @Description 部门->公司 切面变化策略
 */
public class DTCFourLayerRevise implements IFourLayerRevise {

    private static final Log LOG = LogFactory.getLog(DTCFourLayerRevise.class);


    @Override
    public void revise(OrgReviseModel model) {


        DynamicObject hisDy = model.getHisDy(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey());
        DynamicObject hisDepartment = model.getHisDy(AdminOrgHisDynKey.ADMIN_DEPARTMENT_KET.getDynKey());

        // With either history row missing the method only logs, and the ZTC step below is skipped
        // as well.
        if(null==hisDepartment||null==hisDy){
            LOG.error("data error");
        }else {

            //记录原历史记录的最新版本（经过周期表的版本修改等操作后）
            hisDy = model.getNewDy(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey(), hisDy.getLong("id"));

            // bsed and bsled must be non-null on both rows, because compareTo is called on each of
            // them.
            DynamicObject department = model.getNewDy(AdminOrgHisDynKey.ADMIN_DEPARTMENT_KET.getDynKey(), hisDepartment.getLong("id"));

            Date hisDyStartDate = hisDy.getDate("bsed");
            Date hisDyEndDate = hisDy.getDate("bsled");
            Date departmentStartDate = department.getDate("bsed");
            Date departmentEndDate = department.getDate("bsled");
            //所有都相等时
            if(hisDyStartDate.compareTo(departmentStartDate)==0&&hisDyEndDate.compareTo(departmentEndDate)==0){

                // Identical ranges: no copy is made and the type becomes null rather than the
                // model's value.
                department.set("departmenttype",null );
                department.set("enable","0" );

            }else if (hisDyStartDate.compareTo(departmentStartDate)==0&&hisDyEndDate.compareTo(departmentEndDate)<0){
                //时间左相等，有结束日期时

                DynamicObject newDepartment = new DynamicObject(department.getDynamicObjectType());

                // The copy is taken before the edits so that it keeps the old type, enable flag
                // and end date. Example: department days 1–100 and organization days 1–40 give the
                // edited row on days 1–40 and the copy on days 41–100.
                HRDynamicObjectUtils.copy(department,newDepartment);
                department.set("bsled",  hisDyEndDate);
                department.set("departmenttype", model.getDy().get("departmenttype") );
                department.set("enable","0" );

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
                department.set("enable","0" );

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
                department.set("enable","0" );

                // The head copy ends the day before the organization range starts, e.g. days 1–29
                // when the organization starts on day 30.
                newDepartment.set("bsled",  HRDateTimeUtils.addDay(hisDyStartDate,-1));

                model.setResultDy(newDepartment);

            }else {

                // Reached when the organization range starts before the department row or ends
                // after it; nothing is changed, but the ZTC step still runs.
                LOG.info("can not find this date range");

            }

            // No setDefaultAction call is made here, so the ZTC step runs with whatever default it
            // has.
            ZTCFourLayerRevise ztcFourLayerRevise = new ZTCFourLayerRevise();

            ztcFourLayerRevise.revise(model);


        }


    }
}
