/*
 * Revises the department dimension of an administrative org version; the factory picks this class
 * for DEPARTMENT_TO_ZONE. It compares the version's bsed–bsled period with the pending department
 * record's period. Over the overlap it clears departmenttype and sets enable to "0". Days of the
 * department outside the version go to copies taken before the edit, and these copies are handed
 * to model.setResultDy. Unlike DTGFourLayerRevise, it makes no further call once the split is
 * done.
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

public class DTZFourLayerRevise implements IFourLayerRevise{

    private static final Log LOG = LogFactory.getLog(DTZFourLayerRevise.class);

    @Override
    public void revise(OrgReviseModel model){
        DynamicObject hisDy = model.getHisDy(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey());
        DynamicObject hisDepartment = model.getHisDy(AdminOrgHisDynKey.ADMIN_DEPARTMENT_KET.getDynKey());
        if(hisDepartment==null || hisDy==null){
            LOG.error("data error");
            return;
        }
        // Only the ids come from the historic records. The periods are read from the pending
        // records fetched by id.
        hisDy = model.getNewDy(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey(),hisDy.getLong("id"));
        DynamicObject department = model.getNewDy(AdminOrgHisDynKey.ADMIN_DEPARTMENT_KET.getDynKey(), hisDepartment.getLong("id"));
        Date hisDyStartDate = hisDy.getDate("bsed");
        Date hisDyEndDate = hisDy.getDate("bsled");
        Date departmentStartDate = department.getDate("bsed");
        Date departmentEndDate = department.getDate("bsled");
        // Exact match of both periods, so the record is edited in place and no copy is made.
        if(hisDyStartDate.compareTo(departmentStartDate)==0 && hisDyEndDate.compareTo(departmentEndDate)==0){
            department.set("departmenttype",null);
            department.set("enable","0");
        }else if(hisDyStartDate.compareTo(departmentStartDate)==0 && hisDyEndDate.compareTo(departmentEndDate)<0){
            // The copy keeps the original type, enable value and end date. With version days 1–10
            // and department days 1–30, the department ends at day 10 and the copy starts at day
            // 11.
            DynamicObject newDepartment=new DynamicObject(department.getDynamicObjectType());
            HRDynamicObjectUtils.copy(department,newDepartment);
            department.set("bsled", hisDyEndDate);
            department.set("departmenttype",null);
            department.set("enable","0");
            newDepartment.set("bsed", HRDateTimeUtils.addDay(hisDyEndDate,1));
            model.setResultDy(newDepartment);
        }else if(hisDyStartDate.compareTo(departmentStartDate)>0 && hisDyEndDate.compareTo(departmentEndDate)<0){
            // Three pieces result. For version days 10–20 inside department days 1–30,
            // newDepartment1 covers 1–9 and newDepartment2 covers 21–30, and both keep the old
            // type.
            DynamicObject newDepartment1=new DynamicObject(department.getDynamicObjectType());
            HRDynamicObjectUtils.copy(department,newDepartment1);
            DynamicObject newDepartment2=new DynamicObject(department.getDynamicObjectType());
            HRDynamicObjectUtils.copy(department,newDepartment2);
            department.set("bsed",hisDyStartDate);
            department.set("bsled",hisDyEndDate);
            department.set("departmenttype",null);
            department.set("enable","0");
            newDepartment1.set("bsled",HRDateTimeUtils.addDay(hisDyStartDate,-1));
            newDepartment2.set("bsed",HRDateTimeUtils.addDay(hisDyEndDate,1));
            model.setResultDy(newDepartment1);
            model.setResultDy(newDepartment2);
        }else if(hisDyStartDate.compareTo(departmentStartDate)>0 && hisDyEndDate.compareTo(departmentEndDate)==0){
            DynamicObject newDepartment=new DynamicObject(department.getDynamicObjectType());
            HRDynamicObjectUtils.copy(department,newDepartment);
            department.set("bsed",hisDyStartDate);
            department.set("departmenttype",null);
            department.set("enable","0");
            newDepartment.set("bsled",HRDateTimeUtils.addDay(hisDyStartDate,-1));
            model.setResultDy(newDepartment);
        }else{
            LOG.info("can not find this date range");
        }
    }
}
