/*
 * Sets up the bill form for the state keyed "G" in the context, choosing a read-only or editable
 * layout from the modify-permission check rather than from how the form was opened. The read-only
 * branch sets view status, hides save, the operation columns, the batch buttons and flexpanelap4,
 * and shows the detail links. The edit branch sets edit status, shows save, the operation columns
 * and the entry toolbar, and hides the detail links. Both branches then show submit and
 * submit-effect and hide unsubmit.
 */
package kd.hr.homs.business.service.orgbatch.strategy;

import kd.bos.bill.BillOperationStatus;
import kd.bos.form.IFormView;
import kd.bos.mvc.bill.BillView;
import kd.hr.homs.business.service.helper.AdminOrgBatchChgHelper;

public class AdminOrgBatchRejectToSubmitViewStrategy implements IAdminOrgBatchViewStrategy {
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
            // The edit branch shows the entry toolbar but never sets the eight batch buttons
            // visible, so they keep whatever visibility the form already had.
            formView.setVisible(true, new String[] {IAdminOrgBatchViewStrategy.OPERATION_COLUMN_AP_ADD,IAdminOrgBatchViewStrategy.OPERATION_COLUMN_AP_PARENT, IAdminOrgBatchViewStrategy.OPERATION_COLUMN_AP_INFO,
                    IAdminOrgBatchViewStrategy.OPERATION_COLUMN_AP_DISABLE, IAdminOrgBatchViewStrategy.OPERATION_COLUMN_AP_MERGE, IAdminOrgBatchViewStrategy.OPERATION_COLUMN_AP_SPLIT});
            formView.setVisible(true, new String[] {ENTRY_ENTITY_BAR_FLEX});
        }
        // These three calls run after either branch, so submit and submit-effect stay visible even
        // when the bill was made read-only for lack of permission.
        formView.setVisible(true, new String[] {IAdminOrgBatchViewStrategy.BAR_SUBMIT});
        formView.setVisible(false, new String[] {IAdminOrgBatchViewStrategy.BAR_UN_SUBMIT});
        formView.setVisible(true, new String[] {IAdminOrgBatchViewStrategy.BAR_SUBMIT_EFFECT});
    }

    @Override
    public Boolean isEdit(IFormView formView) {
        // The formView argument is not used; the answer depends only on what the helper returns
        // for the entity id homs_orgbatchchgbill, so every form in this state gets the same result
        // for the same user context.
        return AdminOrgBatchChgHelper.getIsHasModifyPerm("homs_orgbatchchgbill");
    }
}
