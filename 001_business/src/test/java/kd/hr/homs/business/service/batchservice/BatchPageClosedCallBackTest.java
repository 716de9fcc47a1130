/*
 * Checks how the batch bill page handles dialog results through the closed-callback service. The
 * add dialog rebuilds the add grid from the store; the merge dialog adds a merge row and moves the
 * orgs it touched between grids; the parent dialog adds a parent row when the parent changes and
 * an info row when it stays; a dialog closed with no result leaves the page alone. Each test
 * starts from bill 5 with a stale add row, so a rebuild shows when that row is gone.
 */
package kd.hr.homs.business.service.batchservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.InMemoryStore;

class BatchPageClosedCallBackTest {
    /**
     * Replaced in closeParentDialog, so the parent tests work on a page of their own.
     */
    private BillView view;

    @BeforeEach
    void setUp() {
        BatchPageFixture.reset();
        BatchPageFixture.org(1, "Root", 0, 1010);
        BatchPageFixture.org(2, "Sales", 1, 1040);
        view = BatchPageFixture.view(BatchPageFixture.bill(5, "A"), "homs");
        view.getModel().getEntryEntity("entryentity_add").addNew().set("add_name", "stale");
    }

    /**
     * Stores one add row for a bill; its new org's id is 900 + sequence, and the change scene is
     * set only when withScene is true.
     */
    private static void added(long billId, int sequence, String name, long parentId, boolean withScene) {
        DynamicObject row = InMemoryStore.newObject("homs_batchorgentityadd");
        row.set("billid", billId);
        row.set("changetype", BatchPageFixture.ref("haos_changetype", 1010L));
        row.set("sequence", sequence);
        row.set("name", new LocaleString(name));
        row.set("parentorg", BatchPageFixture.ref(BatchPageFixture.ORG, parentId));
        row.set("adminorg", BatchPageFixture.ref(BatchPageFixture.ORG, 900 + sequence));
        row.set("changescene", withScene ? BatchPageFixture.ref("haos_changescene", 1010L) : null);
        InMemoryStore.save(row);
    }

    private void close(String actionId, Object returnData) {
        // Feeds a result into the service as if the dialog with that action id had just closed.
        new AdminOrgBatchBillClosedCallBackService(view).closedCallBack(new ClosedCallBackEvent(view, actionId, returnData));
    }

    @Test
    void addDialogResultRebuildsTheAddEntryFromTheStore() {
        // Stored out of sequence order, plus a row of bill 6, to show only bill 5's rows come
        // back, ordered by sequence.
        added(5, 2, "Lab", 2, false);
        added(5, 1, "Shop", 1, true);
        added(6, 1, "Other bill", 1, true);

        close("add_org", Collections.singletonMap("id", "901"));

        DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity_add");
        assertEquals(2, rows.size());
        assertEquals("Shop", rows.get(0).getString("add_name"));
        assertEquals("Root", rows.get(0).getString("add_parentorg_name"));
        // Shop's parent Root shows as Root, Lab's parent Sales as Root_Sales.
        assertEquals("Root_Sales", rows.get(1).getString("add_parentorg_name"));
        // 902 is 900 plus Lab's sequence 2.
        assertEquals(902L, rows.get(1).getLong("add_adminorg"));
        // No enable state is set for Shop, which has a scene, while the change reason of Lab,
        // which has none, is disabled.
        assertNull(view.getEnable("add_changereason", 0));
        assertFalse(view.getEnable("add_changereason", 1));
        assertTrue(view.getVisible("tabpageap_add"));
        // The page switches to the add tab.
        assertEquals("tabpageap_add", ((kd.bos.form.container.Tab) view.getControl("tabapentry")).getCurrentTab());
    }

    @Test
    void mergeDialogResultAddsTheMergeRowAndSwapsTheEntriesItTouched() {
        // Rows of haos_adminorgf7 for the two orgs being merged.
        for (long id = 2; id <= 3; id++) {
            DynamicObject pick = InMemoryStore.newObject("haos_adminorgf7");
            pick.set("id", id);
            InMemoryStore.save(pick);
        }
        DynamicObject target = BatchPageFixture.org(6, "Merged", 1, 1040);
        // The stored entry of target 6, with merge status 2, is what reappears in the add grid as
        // Merged.
        DynamicObject saved = BatchPageFixture.entry(5, 1010L, 6, 1);
        saved.set("name", new LocaleString("Merged"));
        saved.set("mergesplitstatus", "2");
        InMemoryStore.save(saved);
        view.getModel().createNewEntryRow("entryentity_info");
        // Org 3 sits in the info grid; being in deleteOrgIdSet, its row must go.
        view.getModel().setValue("info_adminorg", BatchPageFixture.ref(BatchPageFixture.ORG, 3), 0);
        // The add grid starts empty, so any add row afterwards comes from the merge result.
        view.getModel().deleteEntryData("entryentity_add");
        java.util.Map<String, Object> result = new java.util.HashMap<>();
        result.put("tobemergeorg", java.util.Arrays.asList(2L, 3L));
        result.put("targetorg", target);
        result.put("changescene", BatchPageFixture.scene(1070L));
        result.put("toSaveOrgIdSet", new java.util.HashSet<>(java.util.Collections.singleton(6L)));
        result.put("deleteOrgIdSet", new java.util.HashSet<>(java.util.Collections.singleton(3L)));

        close("org_merge", result);

        DynamicObject merge = view.getModel().getEntryEntity("entryentity_merge").get(0);
        assertEquals(2, merge.getDynamicObjectCollection("to_merge_org").size());
        assertEquals(6L, merge.getLong("merge_target_org"));
        // Both the target and the origin id are the target org 6.
        assertEquals(6L, merge.getLong("merge_origin_id"));
        assertEquals(0, view.getModel().getEntryEntity("entryentity_info").size());
        assertEquals("Merged", view.getModel().getEntryEntity("entryentity_add").get(0).getString("add_name"));
        assertEquals("tabpageap_merge", ((kd.bos.form.container.Tab) view.getControl("tabapentry")).getCurrentTab());
    }

    @Test
    void parentDialogResultAddsTheParentRowWithTheOriginalParentsLongName() {
        DynamicObject change = BatchPageFixture.entry(5, 1020L, 3, 1);
        change.set("adminorg", BatchPageFixture.org(3, "Plant", 1, 1040));
        change.set("oriparentorg", BatchPageFixture.ref(BatchPageFixture.ORG, 1));
        change.set("parentorg", BatchPageFixture.org(2, "Sales", 1, 1040));
        // Plant moves from Root to Sales, a new parent, so the row goes to the parent grid with
        // Root as the original parent's name.
        closeParentDialog(change, "parent_changetype", 1020L);

        DynamicObject row = view.getModel().getEntryEntity("entryentity_parent").get(0);
        assertEquals(3L, row.getLong("parent_adminorg"));
        assertEquals("Root", row.getString("parent_oriparentorg_name"));
    }

    @Test
    void parentDialogResultUnderTheSameParentAddsAnInfoRowWithItsSecrecy() {
        DynamicObject change = BatchPageFixture.entry(5, 1020L, 3, 1);
        change.set("adminorg", BatchPageFixture.org(3, "Plant", 1, 1040));
        change.set("parentorg", BatchPageFixture.org(1, "Root", 0, 1010));
        change.set("safelevel", BatchPageFixture.ref("haos_safelevel", 71));
        change.set("safetype", BatchPageFixture.ref("haos_safetype", 72));
        // The parent stays Root, Plant's current one, so an info row is added and takes secrecy
        // level 71 and type 72 from the change.
        closeParentDialog(change, "info_changetype", 1030L);

        DynamicObject row = view.getModel().getEntryEntity("entryentity_info").get(0);
        assertEquals(3L, row.getLong("info_adminorg"));
        assertEquals(71L, row.getLong("info_safelevel"));
        assertEquals(72L, row.getLong("info_safetype"));
    }

    /** Closes the parent dialog with the change on a new page whose new entry rows get the form's default change type. */
    private void closeParentDialog(DynamicObject change, String changeTypeField, long changeTypeId) {
        DynamicObjectCollection returned = new DynamicObjectCollection();
        returned.add(change);
        view = BatchPageFixture.view(new kd.bos.mvc.bill.BillModel(BatchPageFixture.bill(5, "A")) {
            @Override
            public int createNewEntryRow(String entryName) {
                int row = super.createNewEntryRow(entryName);
                // Each new row of the entry gets the change type passed in, set right after the
                // row is created.
                getEntryEntity(entryName).get(row).set(changeTypeField, BatchPageFixture.ref("haos_changetype", changeTypeId));
                return row;
            }
        }, "homs");
        close("add_orgParent", returned);
    }

    @Test
    void dialogClosedWithoutResultChangesNothing() {
        added(5, 1, "Shop", 1, true);
        // A null result must neither rebuild the add grid nor mark any field updated, so the stale
        // row survives.
        close("add_org", null);
        assertEquals("stale", view.getModel().getEntryEntity("entryentity_add").get(0).getString("add_name"));
        assertTrue(view.getUpdatedKeys().isEmpty());
    }
}
