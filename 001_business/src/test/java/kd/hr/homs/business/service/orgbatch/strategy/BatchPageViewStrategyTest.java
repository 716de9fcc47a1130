/*
 * Checks AdminOrgBatchViewStrategyContext, which sets the bill status and control visibility of a
 * batch bill view from its audit status code. It also tells through isEdit whether the bill may be
 * edited. Which rules apply depends on the status code, whether the bill is stored, the app id and
 * any parent workflow form. Permission grants can change isEdit after the view is set up.
 */
package kd.hr.homs.business.service.orgbatch.strategy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillOperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.homs.business.service.batchservice.BatchPageFixture;

class BatchPageViewStrategyTest {

    @BeforeEach
    void setUp() {
        BatchPageFixture.reset();
    }

    @Test
    void draftNotYetStoredIsEditable() {
        // Bill id 0 is not in the store, so status "A" opens it for editing.
        BillView view = BatchPageFixture.view(BatchPageFixture.bill(0, "A"), "homs");
        AdminOrgBatchViewStrategyContext.handleViewElementByAuditStatus("A", view);
        assertEquals(BillOperationStatus.EDIT, view.getBillStatus());
        assertTrue(view.getVisible("bar_save"));
        assertTrue(view.getVisible("org_add"));
        assertFalse(view.getVisible("bar_unsubmit"));
    }

    @Test
    void storedDraftNeedsModifyPermission() {
        // The same status on a stored bill opens it read-only, with submit offered.
        BillView view = BatchPageFixture.view(BatchPageFixture.bill(7, "A"), "homs");
        AdminOrgBatchViewStrategyContext.handleViewElementByAuditStatus("A", view);
        assertEquals(BillOperationStatus.VIEW, view.getBillStatus());
        assertFalse(view.getVisible("bar_save"));
        assertFalse(view.getVisible("operationcolumnap_add"));
        assertTrue(view.getVisible("bar_submit"));

        // Once user 1 holds this perm item on the batch bill, isEdit allows editing the stored
        // bill.
        PermissionServiceHelper.grantPermItem(1L, "homs_orgbatchchgbill", "4715a0df000000ac");
        assertTrue(AdminOrgBatchViewStrategyContext.isEdit("A", view));
    }

    @Test
    void auditedBillOpensEntriesOnlyInWorkflowTask() {
        BillView task = BatchPageFixture.view(BatchPageFixture.bill(8, "C"), "wftask");
        FormShowParameter approval = new FormShowParameter();
        approval.setFormId("wf_task");
        // The parent view's form id marks the bill as opened inside a workflow task.
        task.setParentView(new FormView(new BillModel(BatchPageFixture.bill(0, "A")), approval));
        AdminOrgBatchViewStrategyContext.handleViewElementByAuditStatus("C", task);
        assertEquals(BillOperationStatus.VIEW, task.getBillStatus());
        assertTrue(task.getVisible("entryentity_bar_flex"));
        assertFalse(task.getVisible("operationdetail_add"));
        // In the task the right-hand panel of the split container is shown, while add actions stay
        // hidden.
        assertFalse(((SplitContainer) task.getControl("splitcontainerap")).isPanelHidden(SplitDirection.right));

        // Changing the parent's form id after setup is seen by isEdit, which reads the parent view
        // when called.
        approval.setFormId("wf_approvalpage_bac");
        assertFalse(AdminOrgBatchViewStrategyContext.isEdit("E", task));
    }

    @Test
    void submittedDiscardedAndUnknownStatuses() {
        BillView view = BatchPageFixture.view(BatchPageFixture.bill(9, "B"), "homs");
        AdminOrgBatchViewStrategyContext.handleViewElementByAuditStatus("B", view);
        assertTrue(view.getVisible("bar_unsubmit"));
        assertEquals(BillOperationStatus.VIEW, view.getBillStatus());
        view.getFormShowParameter().setAppId("wftask");
        // App "wftask" with onlyView false lets status "B" be edited; status "F" stays read-only
        // under the same view.
        view.getFormShowParameter().setCustomParam("onlyView", Boolean.FALSE);
        assertTrue(AdminOrgBatchViewStrategyContext.isEdit("B", view));
        assertFalse(AdminOrgBatchViewStrategyContext.isEdit("F", view));

        BillView other = BatchPageFixture.view(BatchPageFixture.bill(10, "Z"), "homs");
        AdminOrgBatchViewStrategyContext.handleViewElementByAuditStatus("Z", other);
        // An unhandled status "Z" leaves the view untouched: status and visibility stay null, and
        // isEdit is false.
        assertNull(other.getBillStatus());
        assertNull(other.getVisible("bar_save"));
        assertFalse(AdminOrgBatchViewStrategyContext.isEdit("Z", other));
    }
}
