/*
 * Sets up the bill form for the state keyed "A" in the context. isEdit picks a read-only layout or
 * an editable one. Read-only sets view status, hides save, the operation columns, the batch
 * buttons and flexpanelap4, and shows the detail links. Editable sets edit status, shows save, the
 * operation columns, the entry toolbar and all eight batch buttons, and hides the detail links.
 * After either branch, submit and submit-effect are shown and unsubmit is hidden, and editability
 * combines whether the bill's id is already stored with the modify-permission check.
 */
package kd.hr.homs.business.service.orgbatch.strategy;

import kd.bos.bill.BillOperationStatus;
import kd.bos.form.IFormView;
import kd.bos.mvc.bill.BillView;
import kd.hr.homs.business.service.helper.AdminOrgBatchChgHelper;

public class AdminOrgBatchSaveViewStrategy implements IAdminOrgBatchViewStrategy {
    @Override
    public void handleViewElement(IFormView formView) {
        if (!isEdit(formView)) {
            // 无修改权限时，设置为只读
            ((BillView) formView).setBillStatus(BillOperationStatus.VIEW);
            formView.setVisible(false, new String[] {IAdminOrgBatchViewStrategy.BAR_SAVE});
            formView.setVisible(
                    true,
                    new String[] {
                            IAdminOrgBatchViewStrategy.OPERATION_DETAIL_ADD,
                            IAdminOrgBatchViewStrategy.OPERATION_DETAIL_INFO,
                            IAdminOrgBatchViewStrategy.OPERATION_DETAIL_PARENT,
                            IAdminOrgBatchViewStrategy.OPERATION_DETAIL_MERGE,
                            IAdminOrgBatchViewStrategy.OPERATION_DETAIL_SPLIT});
            formView.setVisible(false, new String[] {IAdminOrgBatchViewStrategy.OPERATION_COLUMN_AP_ADD,IAdminOrgBatchViewStrategy.OPERATION_COLUMN_AP_PARENT, IAdminOrgBatchViewStrategy.OPERATION_COLUMN_AP_INFO,
                    IAdminOrgBatchViewStrategy.OPERATION_COLUMN_AP_DISABLE, IAdminOrgBatchViewStrategy.OPERATION_COLUMN_AP_MERGE, IAdminOrgBatchViewStrategy.OPERATION_COLUMN_AP_SPLIT});
            formView.setVisible(false, IAdminOrgBatchViewStrategy.BATCH_OPERATE_BUTTON);
            formView.setVisible(false, new String[] {FLEX_PANEL_AP4});
        } else {
            // 有修改权限的编辑保存
            ((BillView) formView).setBillStatus(BillOperationStatus.EDIT);
            formView.setVisible(true, new String[] {IAdminOrgBatchViewStrategy.BAR_SAVE});
            formView.setVisible(
                    false,
                    new String[] {
                            IAdminOrgBatchViewStrategy.OPERATION_DETAIL_ADD,
                            IAdminOrgBatchViewStrategy.OPERATION_DETAIL_INFO,
                            IAdminOrgBatchViewStrategy.OPERATION_DETAIL_PARENT,
                            IAdminOrgBatchViewStrategy.OPERATION_DETAIL_MERGE,
                            IAdminOrgBatchViewStrategy.OPERATION_DETAIL_SPLIT});
            formView.setVisible(true, new String[] {IAdminOrgBatchViewStrategy.OPERATION_COLUMN_AP_ADD,IAdminOrgBatchViewStrategy.OPERATION_COLUMN_AP_PARENT, IAdminOrgBatchViewStrategy.OPERATION_COLUMN_AP_INFO,
                    IAdminOrgBatchViewStrategy.OPERATION_COLUMN_AP_DISABLE, IAdminOrgBatchViewStrategy.OPERATION_COLUMN_AP_MERGE, IAdminOrgBatchViewStrategy.OPERATION_COLUMN_AP_SPLIT});
            formView.setVisible(true, new String[] {IAdminOrgBatchViewStrategy.ENTRY_ENTITY_BAR_FLEX});
            // This is the only shown strategy that sets the batch buttons visible, so they
            // reappear only for editable bills in this state.
            formView.setVisible(true, IAdminOrgBatchViewStrategy.BATCH_OPERATE_BUTTON);
        }
        // Runs regardless of the branch, so a read-only bill still offers submit and
        // submit-effect.
        formView.setVisible(true, new String[] {IAdminOrgBatchViewStrategy.BAR_SUBMIT});
        formView.setVisible(false, new String[] {IAdminOrgBatchViewStrategy.BAR_UN_SUBMIT});
        formView.setVisible(true, new String[] {IAdminOrgBatchViewStrategy.BAR_SUBMIT_EFFECT});
    }

    @Override
    public Boolean isEdit(IFormView formView) {
        // Reads the bill's primary key from the model's current data entity, so the model must
        // already hold one when this is called.
        long billPk = formView.getModel().getDataEntity().getLong("id");
        // Both lookups run on every call, even when the first already decides the result. Example:
        // a new bill whose id is not found gives isExist false and so true; a stored bill without
        // permission gives false; a stored bill with permission gives true.
        boolean isExist = AdminOrgBatchChgHelper.dataExistFromDB(billPk, "homs_orgbatchchgbill");
        boolean isHasModifyPerm = AdminOrgBatchChgHelper.getIsHasModifyPerm("homs_orgbatchchgbill");
        // 当单据从数据库中可以获取，且用户无批量修改权限时，单据只读。
        return !isExist || isHasModifyPerm;
    }
}
