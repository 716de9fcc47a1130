/*
 * Checks how the batch change bill page fills itself after data binding. Entry grids are rebuilt
 * from the bill's stored change rows, one grid per change type, with org names read from the org
 * rows. Tab visibility and tab titles follow the rebuilt rows, and an unsaved bill is given an id.
 * The fixture holds Root with Sales and Plant under it.
 */
package kd.hr.homs.business.service.batchservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EventObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.container.TabPage;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.InMemoryStore;

class BatchPageAfterBindDataTest {

    @BeforeEach
    void setUp() {
        BatchPageFixture.reset();
        BatchPageFixture.org(1, "Root", 0, 1010);
        BatchPageFixture.org(2, "Sales", 1, 1040);
        BatchPageFixture.org(3, "Plant", 1, 1040);
    }

    @Test
    void entriesAndTabsComeFromTheBillsStoredChanges() {
        // The stored info change for Sales; its new name and parent must end up in the info row.
        DynamicObject info = BatchPageFixture.entry(5, 1030L, 2, 1);
        info.set("name", "Sales new");
        info.set("parentorg", BatchPageFixture.ref(BatchPageFixture.ORG, 1));
        InMemoryStore.save(info);
        // A stored parent change moving Plant from Root to Sales.
        DynamicObject parent = BatchPageFixture.entry(5, 1020L, 3, 1);
        parent.set("oriparentorg", BatchPageFixture.ref(BatchPageFixture.ORG, 1));
        parent.set("parentorg", BatchPageFixture.ref(BatchPageFixture.ORG, 2));
        InMemoryStore.save(parent);
        // A third stored row that must not show: the info grid ends with Sales only.
        BatchPageFixture.entry(6, 1030L, 1, 1);
        BillView view = BatchPageFixture.view(BatchPageFixture.bill(5, "A"), "homs");
        // A stale row in the parent grid must be replaced, not kept beside the rebuilt one.
        view.getModel().getEntryEntity("entryentity_parent").addNew().set("parent_oriparentorg_name", "stale");

        new AdminOrgBatchBillAfterBindDataService(view).afterBindData(new EventObject(view));

        DynamicObjectCollection infoRows = view.getModel().getEntryEntity("entryentity_info");
        assertEquals(1, infoRows.size());
        assertEquals(2L, infoRows.get(0).getLong("info_adminorg"));
        assertEquals("Sales new", infoRows.get(0).getString("info_name"));
        assertEquals("Root", infoRows.get(0).getString("info_oriparentorg_name"));
        DynamicObjectCollection parentRows = view.getModel().getEntryEntity("entryentity_parent");
        assertEquals(1, parentRows.size());
        assertEquals("Root", parentRows.get(0).getString("parent_oriparentorg_name"));
        // The new parent shows by its long name, Root and Sales joined by an underscore, while the
        // root parent is just Root.
        assertEquals("Root_Sales", parentRows.get(0).getString("parent_parentorg_name"));
        assertTrue(view.getVisible("tabpageap_info"));
        // Tabs show only for change types that have rows; no add rows here.
        assertFalse(view.getVisible("tabpageap_add"));
        assertFalse(view.getVisible("noentrydata_flex"));
        // The parent tab's text ends with its row count in brackets, (1) here.
        assertEquals("调整上级(1)", ((TabPage) view.getControl("tabpageap_parent")).getText().getLocaleValue());
        // The page ends in edit status, and the rebuild does not count as a user change.
        assertEquals(OperationStatus.EDIT, view.getStatus());
        assertFalse(view.getModel().getDataChanged());
    }

    @Test
    void unsavedBillGetsAnIdAndNoTabs() {
        BillView view = BatchPageFixture.view(BatchPageFixture.bill(0, "A"), "homs");
        new AdminOrgBatchBillAfterBindDataService(view).afterBindData(new EventObject(view));
        // A bill bound with id 0 is given a non-zero id.
        assertTrue(view.getModel().getDataEntity().getLong("id") != 0L);
        assertFalse(view.getVisible("tabpageap_info"));
        assertEquals("100", view.getPageCache().get("orgCache"));
    }
}
