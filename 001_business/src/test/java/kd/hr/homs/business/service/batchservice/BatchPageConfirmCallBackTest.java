/*
 * Drives AdminOrgBatchBillConfirmCallBackService the way a closed message box would. Each case
 * builds a bill page through BatchPageFixture, seeds the store or page rows, and answers one
 * confirm with a callback id, a button and an optional custom value. It then reads back the store,
 * row fields, page cache, notifications or invoked operations. Custom values pack ids and a target
 * into '#'-separated parts: earlier picked ids joined by '-', a middle part, then an entry key and
 * row index, or a grid prefix instead.
 */
package kd.hr.homs.business.service.batchservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.InMemoryStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class BatchPageConfirmCallBackTest {

    @BeforeEach
    void setUp() {
        BatchPageFixture.reset();
    }

    /**
     * A fresh service wraps the view on every answer, so whatever a later answer sees must be kept
     * in the view or the store, not in the service.
     */
    private static void answer(BillView view, String callBackId, MessageBoxResult result, String customValue) {
        new AdminOrgBatchBillConfirmCallBackService(view).confirmCallBack(new MessageBoxClosedEvent(view, callBackId, result, customValue));
    }

    /**
     * Saves a named object so the callback can load it back by id; the name is how the cases tell
     * a restored pick from the bare reference first set on the row.
     */
    private static void pickable(String entity, long id, String name) {
        DynamicObject org = InMemoryStore.newObject(entity);
        org.set("id", id);
        org.set("name", new LocaleString(name));
        InMemoryStore.save(org);
    }

    @Test
    void effectConfirmSavesAndEffectsTheBillThroughTheHostsOperations() {
        // Built with id 0 so the fixture leaves it unsaved, then renumbered to 77: nothing is
        // stored at 77 until the confirm saves the bill, and billno stays B0 from creation.
        DynamicObject bill = BatchPageFixture.bill(0, "A");
        bill.set("id", 77L);
        BillView view = BatchPageFixture.view(bill, "homs");
        // A parent list page shows that effecting the bill also refreshes the list that opened it,
        // counted as one updated key.
        FormShowParameter list = new FormShowParameter();
        list.setFormId("bos_list");
        FormView listView = new FormView(new BillModel(BatchPageFixture.bill(0, "A")), list);
        view.setParentView(listView);

        answer(view, "effect_confirm", MessageBoxResult.Yes, null);

        DynamicObject stored = new HRBaseServiceHelper(BatchPageFixture.BILL).queryOne(77L);
        assertEquals("B0", stored.getString("billno"));
        assertEquals(1, view.getNotifications("success").size());
        assertEquals(1, listView.getUpdatedKeys().size());

        // A No answer does nothing, so the success count stays at one from the earlier Yes.
        answer(view, "effect_confirm", MessageBoxResult.No, null);
        assertEquals(1, view.getNotifications("success").size());
    }

    @Test
    void mergeAndSplitPicksAreRolledBackUnlessConfirmed() {
        pickable("haos_adminorgf7", 1, "One");
        pickable("haos_adminorgf7", 2, "Two");
        pickable("haos_adminorgf7", 3, "Three");
        pickable("haos_adminorgbatch", 4, "Four");
        BillView view = BatchPageFixture.view(BatchPageFixture.bill(5, "A"), "homs");
        DynamicObject row = view.getModel().getEntryEntity("entryentity_merge").addNew();
        // Row 0 already holds org 3 as its merge pick and org 9 as target; the answers below
        // decide whether these stay or the ids in the custom value come back.
        row.getDynamicObjectCollection("to_merge_org").addNew().set("fbasedataid", BatchPageFixture.ref("haos_adminorgf7", 3));
        row.set("merge_target_org", BatchPageFixture.ref("haos_adminorgbatch", 9));

        // Yes keeps the current pick and ignores the earlier ids 1 and 2 in the custom value.
        answer(view, "to_merge_org", MessageBoxResult.Yes, "1-2#x#entryentity_merge#0");
        assertEquals(Arrays.asList(3L), picked(row));

        // No puts back ids 1 and 2 from the custom value's first part, replacing org 3 in row 0 of
        // entryentity_merge.
        answer(view, "to_merge_org", MessageBoxResult.No, "1-2#x#entryentity_merge#0");
        assertEquals(Arrays.asList(1L, 2L), picked(row));
        // Cancel also restores: target 9 becomes org 4, loaded from the store with its name, and
        // the merge grid is refreshed.
        answer(view, "merge_target_org", MessageBoxResult.Cancel, "4#x#entryentity_merge#0");
        assertEquals("Four", row.getDynamicObject("merge_target_org").getString("name"));
        assertTrue(view.getUpdatedKeys().contains("entryentity_merge"));
    }

    @Test
    void cancelledTypeSwitchPutsThePreviousTypeBack() {
        pickable("haos_adminorgtype", 104, "Department");
        BillView view = BatchPageFixture.view(BatchPageFixture.bill(5, "A"), "homs");
        // The custom value below names the add grid but no row, so row 0 is selected and the type
        // is expected on that row.
        DynamicObject row = view.getModel().getEntryEntity("entryentity_add").addNew();
        ((EntryGrid) view.getControl("entryentity_add")).selectRows(new int[]{0}, 0);

        answer(view, "adminOrgType", MessageBoxResult.No, "104#x#add");
        assertEquals("Department", row.getDynamicObject("add_adminorgtype").getString("name"));
    }

    /**
     * Sorted so the check does not depend on the order in which the callback adds items back.
     */
    private static List<Long> picked(DynamicObject row) {
        return row.getDynamicObjectCollection("to_merge_org").stream()
                .map(item -> item.getDynamicObject("fbasedataid").getLong("id")).sorted().collect(Collectors.toList());
    }

    @Test
    void confirmedOrgTakesTheOnlySceneAndItsOnlyReason() {
        pickable("haos_adminorgf7", 3, "Design");
        // The scene's id equals its change type, 1030, the type set on the row; it is saved with
        // status C, enable 1 and exactly one reason, 45.
        DynamicObject scene = BatchPageFixture.scene(1030);
        scene.set("status", "C");
        scene.set("enable", "1");
        scene.getDynamicObjectCollection("changereason").addNew().set("fbasedataid", BatchPageFixture.ref("haos_orgchangereason", 45));
        InMemoryStore.save(scene);
        BillView view = BatchPageFixture.view(BatchPageFixture.bill(5, "A"), "homs");
        DynamicObject row = view.getModel().getEntryEntity("entryentity_info").addNew();
        row.set("info_adminorg", BatchPageFixture.ref("haos_adminorgf7", 3));
        row.set("info_changetype", BatchPageFixture.ref("haos_changetype", 1030));
        ((kd.bos.form.control.EntryGrid) view.getControl("entryentity_info")).selectRows(new int[] {0}, 0);

        // No custom value is passed: the row comes from the grid selection, and Yes fills both the
        // scene and its single reason.
        answer(view, "select_org_info", MessageBoxResult.Yes, null);
        assertEquals(1030L, row.getDynamicObject("info_changescene").getLong("id"));
        assertEquals(45L, row.getDynamicObject("info_changereason").getLong("id"));
    }

    @Test
    void allowingADisableRunsTheOperationAgain() {
        BillView view = BatchPageFixture.view(BatchPageFixture.bill(5, "A"), "homs");
        // No leaves the cache key unset and runs nothing; only Yes stores the string true and
        // invokes donothing_submit once.
        answer(view, "allowDisableSubmitWithPerson", MessageBoxResult.No, null);
        assertNull(view.getPageCache().get("allowDisableSubmitWithPerson"));
        answer(view, "allowDisableSubmitWithPerson", MessageBoxResult.Yes, null);
        assertEquals("true", view.getPageCache().get("allowDisableSubmitWithPerson"));
        assertEquals(Arrays.asList("donothing_submit"), view.getInvokedOperations());
    }
}
