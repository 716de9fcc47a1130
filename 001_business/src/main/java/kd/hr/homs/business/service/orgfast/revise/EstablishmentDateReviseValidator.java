/*
 * Rejects a revision that moves the establishment date later than the one stored in the database;
 * a missing new date skips the check.
 */
package kd.hr.homs.business.service.orgfast.revise;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.homs.common.model.CalibratorBean;

public class EstablishmentDateReviseValidator extends ReviseValidator{


    @Override
    public void valid(ReviseValidateData reviseValidateData){
        DynamicObject needRevisedHisOrg = reviseValidateData.getNeedRevisedHisOrg();
        DynamicObject hisDynamicObjectFromDb = reviseValidateData.getHisDynamicObjectFromDb();

        Date before = hisDynamicObjectFromDb.getDate("establishmentdate");
        Date after = needRevisedHisOrg.getDate("establishmentdate");

        if(after == null){
            return;
        }

        // Equal dates pass; with day 10 stored, a new day 5 passes while a new day 15 adds a
        // message.
        if(before.before(after)){
            reviseValidateData.getCalibratorBeans().add(new CalibratorBean("EstablishmentDateReviseValidator_0", "成立日期只能往前修订，请修改。" ));
        }
    }


}
