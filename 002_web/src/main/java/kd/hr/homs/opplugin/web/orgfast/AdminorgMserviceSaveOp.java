/*
 * Saves an admin-org bill through the inherited fast-change save flow, with a second mode chosen
 * by the operation option "isDisable". When that option is true, only the disable validator is
 * registered and the inherited effect message is skipped. After the transaction, the effect
 * controller's afterEffectAddDisableBill then runs instead of the inherited post-transaction step.
 * In both modes the first bill is saved again through HRBaseServiceHelper after the inherited
 * transaction work.
 */
package kd.hr.homs.opplugin.web.orgfast;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.instance.Instance;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.homs.business.service.batcheffect.BatchEffectController;
import kd.hr.homs.business.service.enums.EntryEntityEnum;

public class AdminorgMserviceSaveOp  extends  AdminorgFastChgBillSaveOp {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // 停用时只添加停用校验器
        if  (isDisable()) {
            // In disable mode only this validator runs, built from the add-entry change type and
            // the "orgAddDisabled" key; the parent's validators are not added.
            e.addValidator(new AdmingorgFastChgBillSaveValidator(EntryEntityEnum.addEntry.getChangeType(), "orgAddDisabled"));
        } else {
            super.onAddValidators(e);
        }
    }

    @Override
    protected void sendEffectMsg(DynamicObject dataEntity, Map<Long, List<Long>> sceneSubMap) {
        if (isDisable()) {
            return;
        }
        super.sendEffectMsg(dataEntity,sceneSubMap);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // Only the first data entity is saved here, and its entity type name picks the table the
        // helper writes to.
        DynamicObject bill = e.getDataEntities()[0];
        String entityName = bill.getDataEntityType().getName();
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(entityName);
        hrBaseServiceHelper.saveOne(bill);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs operationArgs) {
        // In a debug instance, or when the system property dubbo.service.lookup.local is "true",
        // the handle from TX.required() is committed and closed before the effect step runs.
        if ( Instance.isDebugInstance() || Boolean.parseBoolean(System.getProperty("dubbo.service.lookup.local"))) {
            TXHandle txHandle = TX.required();
            txHandle.commit();
            txHandle.close();
        }

        if (isDisable()) {
            BatchEffectController effectController = getEffectController();
            effectController.afterEffectAddDisableBill();
        } else {
            super.afterExecuteOperationTransaction(operationArgs);
        }

    }
    /**
     * 是否停用
     */
    private boolean isDisable(){
        // A missing option defaults to "false", and Boolean.parseBoolean gives true only for
        // "true" in any letter case, so any other value keeps the normal save mode.
        String isDisableStr= getOption().getVariableValue("isDisable", "false");
        return Boolean.parseBoolean(isDisableStr);
    }
}
