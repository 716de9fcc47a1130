/*
 * Checks the undo_adjustment chart event of AdminOrgBatchBillCustomEventService and its answer in
 * AdminOrgBatchBillConfirmCallBackService. Setup stores orgs 1, 2, 3 and a new org 501 under 2,
 * plus an add row for 501 and info rows for 2 and 3 in bill 5. Each is mirrored on the page with
 * the stored row's id. The event only asks; rows and stores change once the confirm is answered
 * Yes.
 */
package kd.hr.homs.business.service.batchservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.mvc.bill.BillView;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class BatchPageUndoAdjustmentTest {
    private BillView view;
    private final HRBaseServiceHelper entries = new HRBaseServiceHelper(BatchPageFixture.ENTITY);

    @BeforeEach
    void setUp() {
        BatchPageFixture.reset();
        BatchPageFixture.org(1, "Root", 0, 1010);
        BatchPageFixture.org(2, "Sales", 1, 1040);
        BatchPageFixture.org(3, "Plant", 1, 1040);
        BatchPageFixture.org(501, "New lab", 2, 1040);
        view = BatchPageFixture.view(BatchPageFixture.bill(5, "A"), "homs");
        // The add row holds its org as a bare id while info rows hold references, and orgsIn reads
        // both through getLong.
        row("add", BatchPageFixture.entry(5, 1010L, 501, 1).getLong("id"), 501L);
        row("info", BatchPageFixture.entry(5, 1030L, 2, 1).getLong("id"), BatchPageFixture.ref(BatchPageFixture.ORG, 2));
        row("info", BatchPageFixture.entry(5, 1030L, 3, 2).getLong("id"), BatchPageFixture.ref(BatchPageFixture.ORG, 3));
    }

    /**
     * Appends a page row with the stored row's id: add rows get change type 1010 under parent 2,
     * info rows 1030 under parent 1.
     */
    private void row(String prefix, long id, Object org) {
        String entry = "entryentity_" + prefix;
        view.getModel().createNewEntryRow(entry);
        DynamicObject row = view.getModel().getEntryEntity(entry).get(view.getModel().getEntryRowCount(entry) - 1);
        row.set("id", id);
        row.set(prefix + "_adminorg", org);
        long changeType = "add".equals(prefix) ? 1010L : 1030L;
        row.set(prefix + "_changescene", BatchPageFixture.scene(changeType));
        row.set(prefix + "_changetype", BatchPageFixture.ref("haos_changetype", changeType));
        row.set(prefix + "_parentorg", BatchPageFixture.ref(BatchPageFixture.ORG, "add".equals(prefix) ? 2 : 1));
    }

    private void undo(String orgList) {
        new AdminOrgBatchBillCustomEventService(view).customEvent(
                new CustomEventArgs(view, "customcontrolap", "undo_adjustment", "{\"orgList\":" + orgList + "}"));
    }

    private List<Long> orgsIn(String prefix) {
        return view.getModel().getEntryEntity("entryentity_" + prefix).stream()
                .map(r -> r.getLong(prefix + "_adminorg")).collect(Collectors.toList());
    }

    @Test
    void undoingAnOrgRemovesItsChangesAndThoseOfItsChangedChildren() {
        // Undoing org 2 with child 501 only raises a confirm, and all three stored rows remain
        // until it is answered.
        undo("[{\"orgid\":2,\"children\":[{\"orgid\":501}]}]");
        assertEquals("undo_adjustment", view.getConfirms().get(0).listener.getCallBackId());
        assertEquals(3, entries.query("id", null).length);

        new AdminOrgBatchBillConfirmCallBackService(view).confirmCallBack(
                new MessageBoxClosedEvent(view, "undo_adjustment", MessageBoxResult.Yes, null));

        // After Yes, the rows of 2 and its child 501 leave page and store; org 501, added by the
        // bill, is deleted, while existing org 2 stays.
        assertEquals(Arrays.asList(3L), orgsIn("info"));
        assertEquals(Arrays.asList(), orgsIn("add"));
        assertEquals(1, entries.query("id", null).length);
        assertNull(new HRBaseServiceHelper(BatchPageFixture.ORG).queryOne(501L));
        assertNotNull(new HRBaseServiceHelper(BatchPageFixture.ORG).queryOne(2L));
    }

    @Test
    void anOrgWithoutChangesCannotBeUndone() {
        // Org 1 has no row in the bill, so an error is shown and no confirm is raised.
        undo("[{\"orgid\":1}]");
        assertEquals(1, view.getNotifications("error").size());
        assertEquals(0, view.getConfirms().size());
    }
}
