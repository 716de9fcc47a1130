package kd.hr.homs.opplugin.web.orgfast;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.service.impl.orgmsg.CompanychangeMsgService;
import kd.hr.haos.business.domain.service.impl.orgmsg.OrgChangeMsgService;
import kd.hr.haos.business.service.orgchangetransaction.service.change.ChangeSceneSubService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.opplugin.web.HRCoreBaseBillOp;
import kd.hr.homs.business.service.batcheffect.BatchEffectController;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckConstants;

/**
 * Submit and take effect of a batch org change bill (homs_orgbatchchgbill): the bill's own rows
 * (homs_batchorgentity) take effect as of its date inside the operation's transaction, and the bill
 * is audited. Effect messages are sent after the transaction.
 */
public class AdminOrgBatchChgBillSubmitEffectOp extends HRCoreBaseBillOp {

    private static final HRBaseServiceHelper ENTRY_HELPER = new HRBaseServiceHelper("homs_batchorgentity");

    private final Map<Long, BatchEffectController> billControllers = new HashMap<>();

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The bill page runs the checks before it asks to submit and take effect.
        if (!Boolean.parseBoolean(getOption().getVariableValue("ignoreValidation", "false"))) {
            e.addValidator(new AdmingorgFastChgBillSaveValidator(OrgBatchCheckConstants.CHECK_BILL_BATCH));
        }
    }

    /**
     * After the bill's own save, so that the audit of the effect is not overwritten by it.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        for (DynamicObject bill : e.getDataEntities()) {
            BatchEffectController controller = BatchEffectController.createBatchEffectController(bill);
            controller.effectBill();
            billControllers.put(bill.getLong("id"), controller);
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        for (DynamicObject bill : e.getDataEntities()) {
            BatchEffectController controller = billControllers.get(bill.getLong("id"));
            List<DynamicObject> entries = Arrays.asList(ENTRY_HELPER.loadDynamicObjectArray(
                    new QFilter[]{new QFilter("billid", "=", bill.getLong("id"))}));
            new OrgChangeMsgService().handleChangeMsg(entries, new ChangeSceneSubService().getSceneSubId(entries), "C");
            new CompanychangeMsgService().handleChangeMsg(controller.getCompanyChangeOrgList(), null, "C");
            controller.afterEffectBill();
        }
    }
}
