package kd.hr.homs.opplugin.web.position;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.SaveServiceHelper;
import kd.hrmp.hbpm.business.application.impl.position.PositionServiceApplicationImpl;
import kd.hrmp.hbpm.business.application.position.IPositionServiceApplication;
import kd.hrmp.hbpm.business.service.position.PositionServiceHelper;

/**
 * Carries position bills into the position module: the bills are stored, and a saved bill creates
 * its position while a change bill becomes a new version of the position version it changes
 * (hisnewversion).
 */
public class PositionBillServiceApplicationAdapt {
    private final IPositionServiceApplication positionServiceApplication = new PositionServiceApplicationImpl();

    public void batchSavePositionBill(DynamicObject[] positionBills) {
        SaveServiceHelper.save(positionBills);
        positionServiceApplication.batchAddPosition(PositionServiceHelper.transferPositionBillToPosition(positionBills));
    }

    public void batchChangePosition(DynamicObject[] positionBills) {
        SaveServiceHelper.save(positionBills);
        positionServiceApplication.batchChangePosition(PositionServiceHelper.transferPositionBillToPositionForModify(positionBills));
    }
}
