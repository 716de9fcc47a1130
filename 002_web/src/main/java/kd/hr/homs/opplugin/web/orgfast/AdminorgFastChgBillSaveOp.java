package kd.hr.homs.opplugin.web.orgfast;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.ORM;
import kd.hr.haos.business.domain.service.impl.orgmsg.CompanychangeMsgService;
import kd.hr.haos.business.domain.service.impl.orgmsg.OrgChangeMsgService;
import kd.hr.haos.business.domain.service.orgmsg.ChangeMsgService;
import kd.hr.haos.business.service.orgchangetransaction.service.TransactionModelService;
import kd.hr.haos.business.service.orgchangetransaction.service.change.ChangeSceneSubService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.opplugin.web.HRCoreBaseBillOp;
import kd.hr.homs.business.service.batcheffect.BatchEffectController;
import kd.hr.homs.business.service.chgbill.AdminChgDetailService;
import kd.hr.homs.business.service.orgfast.async.AsyncEffectingReformHelper;
import kd.hr.homs.business.service.orgfast.async.AsyncEffectingTask;

/**
 * Save of a fast org change bill (homs_orgfastchg*). The bill becomes one change row of
 * homs_batchorgentity; the change takes effect inside the save transaction, or, with the option
 * async_save, afterwards in an AsyncEffectingTask. Effect messages are sent after the transaction.
 */
public class AdminorgFastChgBillSaveOp extends HRCoreBaseBillOp {

    private static final HRBaseServiceHelper ENTRY_HELPER = new HRBaseServiceHelper("homs_batchorgentity");

    /**
     * Fields of the bill head that are not part of the change row.
     */
    private static final Set<String> BILL_HEAD_FIELDS = new HashSet<>(Arrays.asList("billno", "billtype", "billstatus", "entryid"));

    private BatchEffectController effectController;

    private final Map<Long, DynamicObject[]> billEntries = new HashMap<>();

    private final Map<Long, BatchEffectController> billControllers = new HashMap<>();

    private final Map<Long, Map<Long, List<Long>>> billSceneSubs = new HashMap<>();

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The async and confirmed saves come after a validated save_donothing.
        if (!Boolean.parseBoolean(getOption().getVariableValue("ignoreValidation", "false"))) {
            e.addValidator(new AdmingorgFastChgBillSaveValidator("orgFastChg"));
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        for (DynamicObject bill : e.getDataEntities()) {
            String entityName = bill.getDataEntityType().getName();
            if (bill.getLong("id") == 0L) {
                bill.set("id", ORM.create().genLongId(entityName));
            }
            Object[] entryIds = ENTRY_HELPER.save(new DynamicObject[]{createEntry(bill)});
            // Loaded back, so that the row's references (adminorg, parentorg...) are whole records.
            DynamicObject[] entries = ENTRY_HELPER.loadDynamicObjectArray(entryIds);
            bill.set("entryid", entries[0].getLong("id"));
            billEntries.put(bill.getLong("id"), entries);
            if (isAsyncSave()) {
                continue;
            }
            effectController = BatchEffectController.createBatchEffectController(bill, entries, "0");
            effectController.saveAdminOrgAndBillEntry();
            billControllers.put(bill.getLong("id"), effectController);
            Map<Long, List<Long>> sceneSubMap = new ChangeSceneSubService().getSceneSubId(Collections.singletonList(bill));
            billSceneSubs.put(bill.getLong("id"), sceneSubMap);
            new TransactionModelService().changeTransactionSave(1010L, bill.getLong("id"), false, entries, sceneSubMap);
            new AdminChgDetailService().saveAdminOrgChgDetail(bill, entries);
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        for (DynamicObject bill : e.getDataEntities()) {
            DynamicObject[] entries = billEntries.get(bill.getLong("id"));
            if (isAsyncSave()) {
                AsyncEffectingTask task = new AsyncEffectingTask.AsyncEffectingTaskBuilder().thisBill(bill).dataEntity(bill)
                        .thisDataEntities(entries).adminChgDetailService(new AdminChgDetailService()).build();
                AsyncEffectingReformHelper.SUBMIT_TASK_THREAD_POOL.execute(task);
                continue;
            }
            BatchEffectController controller = billControllers.get(bill.getLong("id"));
            sendEffectMsg(bill, billSceneSubs.get(bill.getLong("id")));
            ChangeMsgService companyChangeMsgService = new CompanychangeMsgService();
            companyChangeMsgService.handleChangeMsg(controller.getCompanyChangeOrgList(), null, "C");
            controller.afterEffectBill();
        }
    }

    /**
     * Sends the org change message of the bill to the subscriptions of its change scene.
     */
    protected void sendEffectMsg(DynamicObject dataEntity, Map<Long, List<Long>> sceneSubMap) {
        ChangeMsgService changeMsgService = new OrgChangeMsgService();
        changeMsgService.handleChangeMsg(Collections.singletonList(dataEntity), sceneSubMap, "C");
    }

    /**
     * Controller of the last bill that took effect in this operation.
     */
    protected BatchEffectController getEffectController() {
        return effectController;
    }

    private boolean isAsyncSave() {
        return Boolean.parseBoolean(getOption().getVariableValue(AsyncEffectingReformHelper.ASYNC_SAVE, "false"));
    }

    /**
     * The change row carries the bill's own values under the bill's id; the bill's effective date
     * (effdt) is the row's start date (bsed).
     */
    private static DynamicObject createEntry(DynamicObject bill) {
        DynamicObject entry = ENTRY_HELPER.generateEmptyDynamicObject();
        bill.getDataEntityType().getProperties().stream().map(prop -> prop.getName())
                .filter(name -> !BILL_HEAD_FIELDS.contains(name)).forEach(name -> entry.set(name, bill.get(name)));
        entry.set("id", 0L);
        entry.set("billid", bill.getLong("id"));
        entry.set("bsed", bill.getDate("effdt"));
        return entry;
    }
}
