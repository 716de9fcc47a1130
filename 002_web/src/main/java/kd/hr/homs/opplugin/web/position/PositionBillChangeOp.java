/*
 * Handles a position change bill in one of two modes, chosen by the "changetype" option, which
 * defaults to "propertychange". Property changes fill must-input defaults, add future-version and
 * history-loop checks, and are applied through
 * PositionBillServiceApplicationAdapt.batchChangePosition. Any other type checks team-up relations
 * and applies report-relation changes through PositionBillServiceApplication. The transaction step
 * cancels the platform's own follow-up operation, so only these services write the data. A change
 * message is sent after the transaction.
 */
package kd.hr.homs.opplugin.web.position;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRCoreBaseBillOp;
import kd.hr.homs.opplugin.web.validate.position.PositionBillChangeValidator;
import kd.hrmp.hbpm.business.application.impl.position.PositionServiceApplicationImpl;
import kd.hrmp.hbpm.business.domain.service.impl.position.ChangeMsgServiceImpl;
import kd.hrmp.hbpm.business.domain.service.position.ChangeMsgService;
import kd.hrmp.hbpm.business.service.position.PositionServiceHelper;
import kd.hrmp.hbpm.opplugin.web.position.validate.PositionFutureVersionExistValidator;
import kd.hrmp.hbpm.opplugin.web.position.validate.PositionHisLoopValidator;

public class PositionBillChangeOp extends HRCoreBaseBillOp {
    @Override
    public void onAddValidators(AddValidatorsEventArgs addValidatorsEventArgs) {
        super.onAddValidators(addValidatorsEventArgs);
        addValidatorsEventArgs.addValidator(new PositionBillChangeValidator());
        // Read again in beginOperationTransaction with the same default, so validation and the
        // transaction step take the same branch.
        String changeType = getOption().getVariableValue("changetype", "propertychange");
        if (HRStringUtils.equals(changeType, "propertychange")) {
            // Defaults are written onto the bills before the validators run, so the validators
            // check the filled values.
            new PositionServiceApplicationImpl().setMustInputFieldDefaultValue(addValidatorsEventArgs.getDataEntities());
            addValidatorsEventArgs.addValidator(new PositionFutureVersionExistValidator("hisnewversion"));
            addValidatorsEventArgs.addValidator(new PositionHisLoopValidator(null, "hisnewversion").checkHis());
        }
        else {
            addValidatorsEventArgs.addValidator(new PositionHisLoopValidator(null, "hisnewversion").checkTeamUpRel());
        }
        // Covers every registered validator, including those added by the base class, so no
        // message carries the bill number.
        addValidatorsEventArgs.getValidators().forEach(validator -> validator.setAddBillNoForContent(false));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        // 取消后续操作
        args.setCancelOperation(true);
        DynamicObject[] positionBills = args.getDataEntities();
        String changeType = getOption().getVariableValue("changetype", "propertychange");
        if (HRStringUtils.equals(changeType, "propertychange")) {
            PositionBillServiceApplicationAdapt positionBillServiceApplicationAdapt = new PositionBillServiceApplicationAdapt();
            positionBillServiceApplicationAdapt.batchChangePosition(positionBills);
        } else {
            PositionBillServiceApplication positionBillServiceApplication = new PositionBillServiceApplication();
            // The bills are converted to position objects, and their report-relation entries are
            // collected into a map; both are passed with the flag set to true.
            List<DynamicObject> positions = PositionServiceHelper.transferPositionBillToPositionForModify(positionBills);
            Map<String, DynamicObjectCollection> reportRelationEntryEntityMap = positionBillServiceApplication.reportRelationEntryEntity(positionBills);
            positionBillServiceApplication.batchChangePositionRelation(positions, reportRelationEntryEntityMap, true);
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        ChangeMsgService changeMsgServiceImpl = new ChangeMsgServiceImpl();
        changeMsgServiceImpl.sendMsg();
    }

}
