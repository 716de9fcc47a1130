/*
 * Sets up the batch organisation change bill form for the states the context maps to keys "C" and
 * "E". It forces the bill into view status, hides the save, submit, unsubmit and submit-effect bar
 * buttons and collapses the right split pane. It then uses isEdit to choose between two layouts.
 * In a workflow task not opened from the approval page, the entry toolbar and per-row operation
 * columns are shown and the detail links are hidden. Otherwise the batch buttons, flexpanelap4 and
 * operation columns are hidden and the detail links are shown.
 */
package kd.hr.homs.business.service.orgbatch.strategy;

import kd.bos.bill.BillOperationStatus;
import kd.bos.form.IFormView;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.mvc.bill.BillView;
import kd.hr.hbp.common.util.HRStringUtils;

public class AdminOrgBatchAuditViewStrategy implements IAdminOrgBatchViewStrategy {
    @Override
    public void handleViewElement(IFormView formView) {
        // 单据只读
        ((BillView) formView).setBillStatus(BillOperationStatus.VIEW);
        formView.setVisible(false, new String[] {IAdminOrgBatchViewStrategy.BAR_SAVE});
        formView.setVisible(false, new String[] {IAdminOrgBatchViewStrategy.BAR_SUBMIT});
        formView.setVisible(false, new String[] {IAdminOrgBatchViewStrategy.BAR_UN_SUBMIT});
        formView.setVisible(false, new String[] {IAdminOrgBatchViewStrategy.BAR_SUBMIT_EFFECT});
        // 默认右侧面板失效,并且不允许显示
        SplitContainer splitContainer = (SplitContainer)formView.getControl("splitcontainerap");
        // The control with id splitcontainerap is cast and used without a null check, so the form
        // must contain a split container under that id or this call throws.
        splitContainer.hidePanel(SplitDirection.right, false);

        // The bill stays in view status in both branches and only the row-level controls change,
        // so the edit branch exposes the operation columns without switching the bill to edit
        // status.
        if (isEdit(formView)) {
            // 工作流任务中允许编辑分录
            formView.setVisible(true, new String[] {IAdminOrgBatchViewStrategy.ENTRY_ENTITY_BAR_FLEX});
            formView.setVisible(true, new String[] {IAdminOrgBatchViewStrategy.OPERATION_COLUMN_AP_ADD,IAdminOrgBatchViewStrategy.OPERATION_COLUMN_AP_PARENT, IAdminOrgBatchViewStrategy.OPERATION_COLUMN_AP_INFO,
                    IAdminOrgBatchViewStrategy.OPERATION_COLUMN_AP_DISABLE, IAdminOrgBatchViewStrategy.OPERATION_COLUMN_AP_MERGE, IAdminOrgBatchViewStrategy.OPERATION_COLUMN_AP_SPLIT});
            formView.setVisible(
                    false,
                    new String[] {
                            IAdminOrgBatchViewStrategy.OPERATION_DETAIL_ADD,
                            IAdminOrgBatchViewStrategy.OPERATION_DETAIL_INFO,
                            IAdminOrgBatchViewStrategy.OPERATION_DETAIL_PARENT,
                            IAdminOrgBatchViewStrategy.OPERATION_DETAIL_MERGE,
                            IAdminOrgBatchViewStrategy.OPERATION_DETAIL_SPLIT});
        } else {
            formView.setVisible(false, IAdminOrgBatchViewStrategy.BATCH_OPERATE_BUTTON);
            formView.setVisible(false, new String[] {FLEX_PANEL_AP4});
            formView.setVisible(false, new String[] {IAdminOrgBatchViewStrategy.OPERATION_COLUMN_AP_ADD,IAdminOrgBatchViewStrategy.OPERATION_COLUMN_AP_PARENT, IAdminOrgBatchViewStrategy.OPERATION_COLUMN_AP_INFO,
                    IAdminOrgBatchViewStrategy.OPERATION_COLUMN_AP_DISABLE, IAdminOrgBatchViewStrategy.OPERATION_COLUMN_AP_MERGE, IAdminOrgBatchViewStrategy.OPERATION_COLUMN_AP_SPLIT});
            formView.setVisible(
                    true,
                    new String[] {
                            IAdminOrgBatchViewStrategy.OPERATION_DETAIL_ADD,
                            IAdminOrgBatchViewStrategy.OPERATION_DETAIL_INFO,
                            IAdminOrgBatchViewStrategy.OPERATION_DETAIL_PARENT,
                            IAdminOrgBatchViewStrategy.OPERATION_DETAIL_MERGE,
                            IAdminOrgBatchViewStrategy.OPERATION_DETAIL_SPLIT});
        }
    }

    @Override
    public Boolean isEdit(IFormView formView) {
        // The && short-circuits, so the parent view is read only when appId is "wftask". Example:
        // appId "wftask" with parent entity "wf_approvalpage_bac" gives false, and any other appId
        // gives false without touching the parent view.
        return  HRStringUtils.equals(formView.getFormShowParameter().getAppId(), "wftask")
                && !formView.getParentView().getEntityId().equals("wf_approvalpage_bac");
    }
}
