/*
 * Drives AdminOrgBatchBillPropertyChangedService on the info grid. Setup adds two rows and works
 * on the second, preset with reason 40, and change fires a field change for that row. The cases
 * check which reason a scene fills in and whether the reason field is enabled on that row. They
 * also check which confirms a switch of org or type raises, with the page cache and custom values
 * these carry.
 */
package kd.hr.homs.business.service.batchservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.InMemoryStore;

class BatchPagePropertyChangedTest {
    private BillView view;
    private DynamicObject row;

    @BeforeEach
    void setUp() {
        BatchPageFixture.reset();
        view = BatchPageFixture.view(BatchPageFixture.bill(5, "A"), "homs");
        view.getModel().getEntryEntity("entryentity_info").addNew();
        row = view.getModel().getEntryEntity("entryentity_info").addNew();
        row.set("info_changereason", BatchPageFixture.ref("haos_orgchangereason", 40));
    }

    /**
     * The grid's current row and the ChangeData both point at row 1 here; a later case sets them
     * apart.
     */
    private void change(String field, Object oldValue, Object newValue) {
        ((kd.bos.entity.datamodel.AbstractFormDataModel) view.getModel()).setEntryCurrentRowIndex("entryentity_info", 1);
        new AdminOrgBatchBillPropertyChangedService(view).propertyChanged(
                new PropertyChangedArgs(new DynamicProperty(field, Object.class), new ChangeData(1, row, oldValue, newValue)));
    }

    /**
     * A stored reason with enable 1 or 0; the scene refers to it only by id, so the flag must come
     * from the store.
     */
    private static DynamicObject reason(long id, String enable) {
        DynamicObject reason = InMemoryStore.newObject("haos_orgchangereason");
        reason.set("id", id);
        reason.set("enable", enable);
        InMemoryStore.save(reason);
        return reason;
    }

    @Test
    void sceneWithOneUsableReasonPicksIt() {
        // Reason 42 is disabled, so 41 is the only usable one and replaces the preset 40.
        reason(41, "1");
        reason(42, "0");
        DynamicObject scene = BatchPageFixture.ref("haos_changescene", 7);
        scene.getDynamicObjectCollection("changereason").addNew().set("fbasedataid", BatchPageFixture.ref("haos_orgchangereason", 41));
        scene.getDynamicObjectCollection("changereason").addNew().set("fbasedataid", BatchPageFixture.ref("haos_orgchangereason", 42));

        change("info_changescene", null, scene);
        assertEquals(41L, row.getLong("info_changereason"));
        assertTrue(view.getEnable("info_changereason", 1));

        // Clearing the scene clears the reason and disables its field on row 1.
        change("info_changescene", scene, null);
        assertNull(row.get("info_changereason"));
        assertFalse(view.getEnable("info_changereason", 1));
    }

    @Test
    void theOneUsableReasonGoesToTheChangedRowNotTheFocusedOne() {
        reason(41, "1");
        DynamicObject scene = BatchPageFixture.ref("haos_changescene", 7);
        scene.getDynamicObjectCollection("changereason").addNew().set("fbasedataid", BatchPageFixture.ref("haos_orgchangereason", 41));
        ((kd.bos.entity.datamodel.AbstractFormDataModel) view.getModel()).setEntryCurrentRowIndex("entryentity_info", 0);

        // The focused row is 0 but the change names row 1, and the reason must follow the change,
        // leaving row 0 empty.
        new AdminOrgBatchBillPropertyChangedService(view).propertyChanged(
                new PropertyChangedArgs(new DynamicProperty("info_changescene", Object.class), new ChangeData(1, row, null, scene)));

        assertEquals(41L, row.getLong("info_changereason"));
        assertNull(view.getModel().getEntryEntity("entryentity_info").get(0).get("info_changereason"));
    }

    @Test
    void switchingTheOrgOrItsTypeAsksFirst() {
        // Only the old org id, 3, is cached, as a string, alongside the select_org_info confirm.
        change("info_adminorg", BatchPageFixture.ref(BatchPageFixture.ORG, 3), BatchPageFixture.ref(BatchPageFixture.ORG, 4));
        assertEquals("3", view.getPageCache().get("orgOld"));
        assertEquals("select_org_info", view.getConfirms().get(0).listener.getCallBackId());

        change("info_adminorgtype", BatchPageFixture.ref("haos_adminorgtype", 5), BatchPageFixture.ref("haos_adminorgtype", 9));
        FormView.Confirm typeConfirm = view.getConfirms().get(1);
        assertEquals("adminOrgType", typeConfirm.listener.getCallBackId());
        // The custom value packs the old type id, the new type id and the grid prefix: 5, 9, info.
        assertEquals("5#9#info", typeConfirm.customValue);

        // Clearing the type raises no confirm, so the count stays at two.
        change("info_adminorgtype", BatchPageFixture.ref("haos_adminorgtype", 5), null);
        assertEquals(2, view.getConfirms().size());
    }
}
