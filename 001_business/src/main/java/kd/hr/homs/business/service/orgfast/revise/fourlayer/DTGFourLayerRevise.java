/*
 * Revises the department dimension of an administrative org version; the factory picks this class
 * for DEPARTMENT_TO_GROUP. It compares the version's bsed–bsled period with the pending department
 * record's period, disables the department over the overlap, and splits off copies for the
 * remaining days through model.setResultDy. After that it passes the same model to
 * ZTGFourLayerRevise.revise.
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

public class DTGFourLayerRevise implements IFourLayerRevise{
    private static final Log LOG = LogFactory.getLog(DTGFourLayerRevise.class);
    @Override
    public void revise(OrgReviseModel model) {
        // The historic records only supply ids. If either one is missing, the method returns
        // before the ZTGFourLayerRevise call as well.
        DynamicObject hisDy = model.getHisDy(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey());
        DynamicObject hisDepartment = model.getHisDy(AdminOrgHisDynKey.ADMIN_DEPARTMENT_KET.getDynKey());
        if(hisDy==null || hisDepartment==null){
            LOG.error("data error");
            return;
        }
        //拿新数据
        hisDy = model.getNewDy(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey(),hisDy.getLong("id"));
        DynamicObject department = model.getNewDy(AdminOrgHisDynKey.ADMIN_DEPARTMENT_KET.getDynKey(), hisDepartment.getLong("id"));
        Date hisDyStartDate = hisDy.getDate("bsed");
        Date hisDyEndDate = hisDy.getDate("bsled");
        Date departmentStartDate = department.getDate("bsed");
        Date departmentEndDate = department.getDate("bsled");
        // Both periods match exactly, so no split is needed. The whole record loses its type and
        // is disabled.
        if(hisDyStartDate.compareTo(departmentStartDate)==0 && hisDyEndDate.compareTo(departmentEndDate)==0){
            department.set("departmenttype",null);
            department.set("enable","0");
        }else if(hisDyStartDate.compareTo(departmentStartDate)==0 && hisDyEndDate.compareTo(departmentEndDate)<0){
            // The copy is taken before the edits below, so it keeps the old type, enable value and
            // end date. For example, version days 1–10 against department days 1–30 leave the
            // department at 1–10 and the copy at 11–30.
            DynamicObject newDepartment = new DynamicObject(department.getDynamicObjectType());
            HRDynamicObjectUtils.copy(department,newDepartment);
            department.set("bsled", hisDyEndDate);
            department.set("departmenttype",model.getDy().get("departmenttype"));
            department.set("enable","0");
            newDepartment.set("bsed", HRDateTimeUtils.addDay(hisDyEndDate,1));
            model.setResultDy(newDepartment);
        }else if(hisDyStartDate.compareTo(departmentStartDate)>0 && hisDyEndDate.compareTo(departmentEndDate)<0){
            // A version strictly inside the department period gives three pieces. With version
            // days 10–20 and department days 1–30, newDepartment1 covers 1–9, the department 10–20
            // and newDepartment2 21–30.
            DynamicObject newDepartment1 = new DynamicObject(department.getDynamicObjectType());
            HRDynamicObjectUtils.copy(department,newDepartment1);
            DynamicObject newDepartment2 = new DynamicObject(department.getDynamicObjectType());
            HRDynamicObjectUtils.copy(department,newDepartment2);
            department.set("bsed",hisDyStartDate);
            department.set("bsled",hisDyEndDate);
            department.set("departmenttype",model.getDy().get("departmenttype"));
            department.set("enable","0");
            newDepartment1.set("bsled",HRDateTimeUtils.addDay(hisDyStartDate,-1));
            newDepartment2.set("bsed",HRDateTimeUtils.addDay(hisDyEndDate,1));
            model.setResultDy(newDepartment1);
            model.setResultDy(newDepartment2);
        }else if(hisDyStartDate.compareTo(departmentStartDate)>0 && hisDyEndDate.compareTo(departmentEndDate)==0){
            DynamicObject newDepartment=new DynamicObject(department.getDynamicObjectType());
            HRDynamicObjectUtils.copy(department,newDepartment);
            department.set("bsed",hisDyStartDate);
            department.set("departmenttype",model.getDy().get("departmenttype"));
            department.set("enable","0");
            newDepartment.set("bsled",HRDateTimeUtils.addDay(hisDyStartDate,-1));
            model.setResultDy(newDepartment);
        }else{
            LOG.info("can not find this date range");
        }
        ZTGFourLayerRevise ztgFourLayerRevise=new ZTGFourLayerRevise();
        ztgFourLayerRevise.revise(model);
    }
}
