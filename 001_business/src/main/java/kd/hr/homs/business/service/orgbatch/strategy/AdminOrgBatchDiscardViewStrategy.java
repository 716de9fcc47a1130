/*
 * Sets up the bill form for a discarded bill, the state keyed "F" in the context. It hides the
 * four bar buttons and the entry toolbar, puts the bill in view status, shows the five detail
 * links and hides the six operation-column buttons, and isEdit always answers false. Unlike the
 * audit strategies it leaves the split container, the batch buttons and flexpanelap4 as they were.
 */
package kd.hr.homs.business.service.orgbatch.strategy;

import kd.bos.bill.BillOperationStatus;
import kd.bos.form.IFormView;
import kd.bos.mvc.bill.BillView;

public class AdminOrgBatchDiscardViewStrategy implements IAdminOrgBatchViewStrategy {
    @Override
    public void handleViewElement(IFormView formView) {
        // 已废弃单据不能操作
        formView.setVisible(false, new String[] {IAdminOrgBatchViewStrategy.BAR_SAVE});
        formView.setVisible(false, new String[] {IAdminOrgBatchViewStrategy.BAR_SUBMIT});
        formView.setVisible(false, new String[] {IAdminOrgBatchViewStrategy.BAR_UN_SUBMIT});
        formView.setVisible(false, new String[] {IAdminOrgBatchViewStrategy.BAR_SUBMIT_EFFECT});
        formView.setVisible(false, new String[] {ENTRY_ENTITY_BAR_FLEX});
        ((BillView) formView).setBillStatus(BillOperationStatus.VIEW);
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
    }

    @Override
    public Boolean isEdit(IFormView formView) {
        // Returned for every form, so the context's isEdit reports false for this state no matter
        // how the form was opened.
        return Boolean.FALSE;
    }
}
