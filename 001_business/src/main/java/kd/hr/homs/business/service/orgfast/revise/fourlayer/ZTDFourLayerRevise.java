/*
 * Revises the department layer of an administrative org against the org's current effective range,
 * changing only the department type. revise reloads the org record and takes the department record
 * from the model, falling back to queryHisData or a new disabled placeholder. It then updates or
 * splits that record according to getClosureType and registers each split record with
 * model.setResultDy. A placeholder goes to setFirstResultDy instead.
 */
package kd.hr.homs.business.service.orgfast.revise.fourlayer;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.haos.business.service.adminorg.AdminOrgHisDynKey;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisEffDateCommonService;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.homs.business.service.batcheffect.util.IdCreator;
import kd.hr.homs.business.service.orgfast.revise.model.OrgReviseModel;

public class ZTDFourLayerRevise implements IFourLayerRevise {
    private static final Log LOG = LogFactory.getLog(ZTDFourLayerRevise.class);

    @Override
    public void revise(OrgReviseModel model) {
        // 行政组织主模型
        DynamicObject hisDy = model.getHisDy(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey());
        // Without the org record there is no range to compare against, so the method only logs and
        // stops.
        if (hisDy == null) {
            LOG.error("data error");
            return;
        }
        // 实时查询最新数据
        hisDy = model.getNewDy(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey(), hisDy.getLong("id"));
        DynamicObject department = model.getHisDy(AdminOrgHisDynKey.ADMIN_DEPARTMENT_KET.getDynKey());
        // 是否数据异常需要补偿处理
        boolean isCompensate = false;
        // Stays -1 unless a placeholder is created below; every record split off in the switch
        // receives it as boId.
        long id = NOT_EXIST_ID;
        if (department == null) {
            department = queryHisData(model, AdminOrgHisDynKey.ADMIN_DEPARTMENT_KET.getDynKey());
            // When queryHisData also finds nothing, a disabled placeholder is built from the org
            // record. It runs from the establishment date to the getDate2999 date, with the
            // generated id and boId 0.
            if (department == null) {
                // 数据有问题, 本应该有值，但没值
                // 新增
                IdCreator idCreator = new IdCreator();
                long boId = idCreator.getId();
                id = boId;
                // No department type is set on the placeholder. Each branch that enables a record
                // sets the type from model.getDy() on that same record.
                department = new DepartmentDynamicObjectBuilder()
                        .copyFrom(hisDy)
                        .id(id)
                        .effectStartDate(model.getDy().getDate(E_DATE))
                        .effectEndDate(HisEffDateCommonService.getInstance().getDate2999(null))
                        .boId(0L)
                        .enabled("0")
                        .adminOrg(hisDy.getLong("boid"))
                        .build();
                // 设置起始结构结果
                model.setFirstResultDy(department);
            } else {
                // The record from queryHisData is a newly built object, so it is registered as a
                // result after the switch adjusts it.
                isCompensate = true;
            }
        } else {
            // Replaced with model.getNewDy's record for the same id, as done for the org record
            // above.
            department = model.getNewDy(AdminOrgHisDynKey.ADMIN_DEPARTMENT_KET.getDynKey(), department.getLong("id"));
        }

        Date hisDyStartDate = hisDy.getDate("bsed");
        Date hisDyEndDate = hisDy.getDate("bsled");

        Date departmentStartDate = department.getDate("bsed");
        Date departmentEndDate = department.getDate("bsled");

        // INVALID_FULL matches no case, so the department record is left unchanged, though a
        // compensated record is still registered afterwards.
        String closureType = getClosureType(hisDyStartDate, hisDyEndDate, departmentStartDate, departmentEndDate);
        switch (closureType) {
            // The ranges are identical, so only the type changes and the record is enabled; no
            // extra record is produced.
            case ALL_FULL: {
                // 修departmenttype，不动时间
                department.set(DEPARTMENT_TYPE, model.getDy().get("departmenttype"));
                // 启用
                department.set("enable", "1");
                break;
            }
            // Example: department days 1–30 and org days 1–10 give a new enabled record for 1–10
            // with the new type. The existing record moves to 11–30 and keeps its type and enable
            // value.
            case LEFT_FULL: {
                //修departmenttype，时间，老数据开始时间=新结束时间+1天，follow
                DynamicObject newDepartment = new DepartmentDynamicObjectBuilder()
                        .copyFrom(department)
                        .effectEndDate(hisDyEndDate)
                        .departmentType(model.getDy().get("departmenttype"))
                        .enabled("1")
                        .boId(id)
                        .build();
                department.set("bsed", HRDateTimeUtils.addDay(hisDyEndDate, 1L));
                model.setResultDy(newDepartment);
                break;
            }
            // Example: department days 1–30 and org days 11–20 give an enabled copy for 11–20 with
            // the new type and a copy of the existing record for 1–10. The existing record is
            // shortened to 21–30.
            case ENCLOSURE: {
                // 修departmenttype，拆分老数据
                DynamicObject newDepartment1 = new DepartmentDynamicObjectBuilder()
                        .copyFrom(department)
                        .effectStartDate(hisDyStartDate)
                        .effectEndDate(hisDyEndDate)
                        .departmentType(model.getDy().get("departmenttype"))
                        .enabled("1")
                        .boId(id)
                        .build();

                DynamicObject newDepartment2 = new DepartmentDynamicObjectBuilder()
                        .copyFrom(department)
                        .effectEndDate(HRDateTimeUtils.addDay(hisDyStartDate, -1L))
                        .boId(id)
                        .build();

                department.set("bsed", HRDateTimeUtils.addDay(hisDyEndDate, 1L));

                model.setResultDy(newDepartment1);
                model.setResultDy(newDepartment2);

                break;
            }
            // Example: department 1–30 and org 11–30 give a copy 1–10 with the old type and enable
            // value. The existing record becomes 11–30 with the new type.
            case RIGHT_FULL: {
                //修departmenttype、时间，老数据结束时间=新开始时间-1天,follow
                DynamicObject newDepart = new DepartmentDynamicObjectBuilder()
                        .copyFrom(department)
                        .effectEndDate(HRDateTimeUtils.addDay(hisDyStartDate, -1L))
                        .boId(id)
                        .build();
                // These sets act on the existing record only; newDepart, built above, keeps its
                // own values and ends the day before the org starts.
                department.set("bsed", hisDyStartDate);
                department.set(DEPARTMENT_TYPE, model.getDy().get("departmenttype"));
                department.set("enable", "1");

                model.setResultDy(newDepart);

                break;
            }
        }
        if (isCompensate) {
            // 需要将算完的重新加进去
            model.setResultDy(department);
        }
    }
}
