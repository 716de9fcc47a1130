package kd.hr.homs.opplugin.web.orgfast;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRCoreBaseBillOp;
import kd.hr.homs.business.service.orgbatch.OrgBatchBillSaveHelper;

/**
 * Save of a batch org change bill (homs_orgbatchchgbill): the rows on the bill's tabs are stored as
 * its rows (homs_batchorgentity) inside the operation's transaction. The page runs the checks before
 * it saves.
 */
public class AdminOrgBatchChgBillSaveOp extends HRCoreBaseBillOp {

    /**
     * After the bill's own save, so that the bill has its id.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        for (DynamicObject bill : e.getDataEntities()) {
            OrgBatchBillSaveHelper.getInstance().orgBatchBillSave(bill);
        }
    }
}
