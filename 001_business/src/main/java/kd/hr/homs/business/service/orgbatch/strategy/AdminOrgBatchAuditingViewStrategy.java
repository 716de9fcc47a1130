/*
 * Sets up the bill form for the state keyed "D" in the context, following the same steps as the
 * audit strategy. It sets view status, hides the four bar buttons, collapses the right split pane,
 * then picks one of two row-control layouts with isEdit. Here isEdit adds a third condition:
 * editing also requires the show parameter's custom param "onlyView" to be exactly Boolean.FALSE.
 */
package kd.hr.homs.business.service.orgbatch.strategy;

import kd.bos.bill.BillOperationStatus;
import kd.bos.form.IFormView;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.mvc.bill.BillView;
import kd.hr.hbp.common.util.HRStringUtils;

public class AdminOrgBatchAuditingViewStrategy implements IAdminOrgBatchViewStrategy {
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
        // Throws if the form has no control with id splitcontainerap, since the cast result is
        // used directly.
        splitContainer.hidePanel(SplitDirection.right, false);

        // The edit branch shows the entry toolbar and the six operation-column buttons and hides
        // the five detail links; the else branch reverses that and also hides the eight batch
        // buttons and flexpanelap4.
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
        // Boolean.FALSE == compares references, so it holds only when the stored value is the
        // Boolean.FALSE instance, which an autoboxed false is. A missing "onlyView" key yields
        // null and so false, as does a String "false". Example: appId "wftask", a parent entity
        // other than "wf_approvalpage_bac" and onlyView set to false gives true.
        return  HRStringUtils.equals(formView.getFormShowParameter().getAppId(), "wftask")
                && !formView.getParentView().getEntityId().equals("wf_approvalpage_bac") && Boolean.FALSE == formView.getFormShowParameter().getCustomParams().get("onlyView");
    }
}
