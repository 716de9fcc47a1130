/*
 * Sets up the bill form for the state keyed "B" in the context, where only unsubmit is shown of
 * the four bar buttons. After collapsing the right split pane, isEdit picks the layout. Editable
 * sets edit status with the entry toolbar and operation columns visible. Otherwise it sets view
 * status, shows the detail links and hides the operation columns, batch buttons and flexpanelap4.
 * Editing requires the workflow task app and an onlyView custom param of exactly Boolean.FALSE.
 */
package kd.hr.homs.business.service.orgbatch.strategy;

import kd.bos.bill.BillOperationStatus;
import kd.bos.form.IFormView;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.mvc.bill.BillView;
import kd.hr.hbp.common.util.HRStringUtils;

public class AdminOrgBatchSubmitViewStrategy implements IAdminOrgBatchViewStrategy {
    @Override
    public void handleViewElement(IFormView formView) {

        formView.setVisible(false, new String[] {IAdminOrgBatchViewStrategy.BAR_SAVE});
        formView.setVisible(false, new String[] {IAdminOrgBatchViewStrategy.BAR_SUBMIT});
        formView.setVisible(true, new String[] {IAdminOrgBatchViewStrategy.BAR_UN_SUBMIT});
        formView.setVisible(false, new String[] {IAdminOrgBatchViewStrategy.BAR_SUBMIT_EFFECT});
        // 默认右侧面板失效,并且不允许显示
        SplitContainer splitContainer = (SplitContainer)formView.getControl("splitcontainerap");
        // Fails if the form has no splitcontainerap control, as the cast result is used without a
        // check.
        splitContainer.hidePanel(SplitDirection.right, false);

        // 工作流任务中且非仅查看时可编辑
        if (isEdit(formView)) {
            ((BillView) formView).setBillStatus(BillOperationStatus.EDIT);
            // The edit branch leaves the eight batch buttons untouched, so they keep whatever
            // visibility the form already had.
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
            formView.setVisible(true, new String[] {ENTRY_ENTITY_BAR_FLEX});
        } else {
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
            formView.setVisible(false, IAdminOrgBatchViewStrategy.BATCH_OPERATE_BUTTON);
            formView.setVisible(false, new String[] {FLEX_PANEL_AP4});
        }
    }

    @Override
    public Boolean isEdit(IFormView formView) {
     // Unlike the audit strategies this does not inspect the parent view, so the approval page
     // entity does not block editing here. The identity comparison with Boolean.FALSE fails for a
     // missing key or a non-Boolean value such as the String "false", which leaves the bill
     // read-only.
     return HRStringUtils.equals(formView.getFormShowParameter().getAppId(), "wftask")
             && Boolean.FALSE == formView.getFormShowParameter().getCustomParams().get("onlyView");
    }

}
