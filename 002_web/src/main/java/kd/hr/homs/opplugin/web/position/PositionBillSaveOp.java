/*
 * Saves position bills by passing them to
 * PositionBillServiceApplicationAdapt.batchSavePositionBill inside the transaction and then
 * cancelling the platform's standard follow-up, so that service does the writing. Must-input
 * fields get default values before PositionBillSaveValidator is added, so it checks the filled
 * data. A change message is sent after the transaction.
 */
package kd.hr.homs.opplugin.web.position;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRCoreBaseBillOp;
import kd.hr.homs.opplugin.web.validate.position.PositionBillSaveValidator;
import kd.hrmp.hbpm.business.application.impl.position.PositionServiceApplicationImpl;
import kd.hrmp.hbpm.business.domain.service.impl.position.ChangeMsgServiceImpl;
import kd.hrmp.hbpm.business.domain.service.position.ChangeMsgService;

public class PositionBillSaveOp extends HRCoreBaseBillOp {
    @Override
    public void onAddValidators(AddValidatorsEventArgs addValidatorsEventArgs) {
        super.onAddValidators(addValidatorsEventArgs);
        new PositionServiceApplicationImpl().setMustInputFieldDefaultValue(addValidatorsEventArgs.getDataEntities());
        addValidatorsEventArgs.addValidator(new PositionBillSaveValidator());
        // Applies to the base class's validators as well, so no validation message includes the
        // bill number.
        addValidatorsEventArgs.getValidators().forEach(validator -> validator.setAddBillNoForContent(false));

    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        //岗位变动单
        DynamicObject[] positionBills = args.getDataEntities();
        PositionBillServiceApplicationAdapt positionBillServiceApplication = new PositionBillServiceApplicationAdapt();
        // Runs before the cancel flag is set, so the bills are written by this call and not by the
        // platform's standard save.
        positionBillServiceApplication.batchSavePositionBill(positionBills);
        // 取消后续操作
        args.setCancelOperation(true);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        ChangeMsgService msg = new ChangeMsgServiceImpl();
        msg.sendMsg();
    }
}
