/*
 * Drives AdminOrgBatchBillCustomEventService with chart events. Each call sends an event name and
 * a one-org JSON list; the cases then read which form the page opened, with its callback and
 * custom params, or which tip it showed instead. Setup stores root org 1 with children 2, 3 and 4.
 * Org 4 is managed by HR org 200 instead of the bill's 100. Bill 5 gets an info row that renames
 * org 2, and the later cases rely on each of these.
 */
package kd.hr.homs.business.service.batchservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.mvc.bill.BillView;
import kd.hr.homs.common.model.ChgOrgInfoDto;

class BatchPageCustomEventTest {
    private BillView view;

    @BeforeEach
    void setUp() {
        BatchPageFixture.reset();
        BatchPageFixture.org(1, "Root", 0, 1010);
        BatchPageFixture.org(2, "Sales", 1, 1040);
        BatchPageFixture.org(3, "Plant", 1, 1040);
        DynamicObject foreign = BatchPageFixture.org(4, "Foreign", 1, 1040);
        foreign.set("org", BatchPageFixture.ref("bos_org", 200L));
        kd.bos.orm.InMemoryStore.save(foreign);
        view = BatchPageFixture.view(BatchPageFixture.bill(5, "A"), "homs");
        DynamicObject info = view.getModel().getEntryEntity("entryentity_info").addNew();
        info.set("info_adminorg", BatchPageFixture.ref(BatchPageFixture.ORG, 2));
        info.set("info_name", "Sales new");
    }

    /**
     * Every event sends parentId 1 whatever the org's real parent, and the plugin name is set
     * before the event is raised.
     */
    private void chart(String eventName, long orgId) {
        AdminOrgBatchBillCustomEventService service = new AdminOrgBatchBillCustomEventService(view);
        service.setPluginName("plugin");
        service.customEvent(new CustomEventArgs(view, "customcontrolap", eventName,
                "{\"orgList\":[{\"orgId\":" + orgId + ",\"parentId\":1}]}"));
    }

    @Test
    void disablingAnOrgOfTheChartOpensTheDisableListForIt() {
        chart("disable_org", 3);
        FormShowParameter list = view.getShownForms().get(0);
        assertEquals("homs_chartdisablelist", list.getFormId());
        assertEquals("add_orgDisable", list.getCloseCallBack().getActionId());
        // selectOrg carries the picked orgs as ChgOrgInfoDto built from the event's orgId, and
        // billid is the open bill's id, 5.
        List<ChgOrgInfoDto> picked = list.getCustomParam("selectOrg");
        assertEquals(3L, picked.get(0).getOrgId());
        assertEquals(5L, (long) list.getCustomParam("billid"));
    }

    @Test
    void orgsChangedInTheBillOrManagedElsewhereCannotBeDisabled() {
        // Org 2 is refused because the bill's info row already changes it, and its tip starts with
        // the row's new name, not the stored one; org 4 is refused for its other HR org.
        chart("disable_org", 2);
        chart("disable_org", 4);
        List<String> tips = view.getNotifications("tip");
        assertEquals(2, tips.size());
        assertTrue(tips.get(0).startsWith("Sales new"), tips.get(0));
        assertTrue(tips.get(1).startsWith("Foreign"), tips.get(1));
        assertTrue(view.getShownForms().isEmpty());
    }

    @Test
    void infoChangeIsRefusedForOrgsPendingInAnotherBillButNotForItsDeleteMarkers() {
        // Bill 8 is stored with audit status B and a change row for org 3, while org 2 is only
        // listed through addToDeleteData for bill 8.
        DynamicObject other = BatchPageFixture.bill(8, "B");
        other.set("auditstatus", "B");
        kd.bos.orm.InMemoryStore.save(other);
        DynamicObject pending = BatchPageFixture.entry(8, 1030L, 3, 1);
        pending.set("number", "N3");
        kd.bos.orm.InMemoryStore.save(pending);
        kd.hr.homs.business.service.helper.AdminOrgBatchChartBaseHelper.addToDeleteData(8L, 2L);

        // Org 2 still opens the info form; org 3, pending in bill 8, gets a tip naming it instead.
        chart("info_chg", 2);
        chart("info_chg", 3);

        assertEquals(1, view.getShownForms().size());
        List<String> tips = view.getNotifications("tip");
        assertEquals(1, tips.size());
        assertTrue(tips.get(0).startsWith("Plant"), tips.get(0));
    }

    @Test
    void disablingAnOrgOfAReloadedBillWithMergeAndSplitRows() {
        // Each triple is change type, before org, after org: the 1070 rows fill merge fields (2
        // and 3 into 3), the 1080 row fills split fields (8 into 7).
        long[][] rows = {{1070L, 2L, 3L}, {1070L, 3L, 3L}, {1080L, 8L, 7L}};
        for (long[] r : rows) {
            DynamicObject row = BatchPageFixture.entry(5, r[0], r[1], 1);
            row.set(r[0] == 1070L ? "beforemergeorgid" : "beforesplitorgid", r[1]);
            row.set(r[0] == 1070L ? "aftermergeorgid" : "aftersplitorgid", r[2]);
            kd.bos.orm.InMemoryStore.save(row);
        }
        BatchPageFixture.org(6, "Shop", 2, 1040);
        BatchPageFixture.org(7, "East", 8, 1040);
        BatchPageFixture.org(8, "West", 1, 1040);
        DynamicObject east = kd.bos.orm.InMemoryStore.newObject("haos_adminorgf7");
        east.set("id", 7L);
        kd.bos.orm.InMemoryStore.save(east);
        // The page is rebuilt and afterBindData run so the stored rows of bill 5 are loaded, as on
        // a reopened bill, before any chart event.
        view = BatchPageFixture.view(BatchPageFixture.bill(5, "A"), "homs");
        new AdminOrgBatchBillAfterBindDataService(view).afterBindData(new java.util.EventObject(view));

        // Org 7, the split's result, gets a tip; org 6, a child of merged org 2, still opens the
        // disable list.
        chart("disable_org", 7);
        chart("disable_org", 6);
        assertTrue(view.getNotifications("tip").get(0).startsWith("East"), view.getNotifications("tip").toString());
        assertEquals("homs_chartdisablelist", view.getShownForms().get(0).getFormId());
    }

    @Test
    void theInfoCardOfAnOrgChangedInTheBillShowsItsRow() {
        // The bare reference is swapped for the full stored org so the card's JSON carries the
        // org's number, N2.
        view.getModel().getEntryEntity("entryentity_info").get(0).set("info_adminorg", kd.bos.orm.InMemoryStore.loadById(BatchPageFixture.ORG, 2L));
        chart("edit_detail", 2);
        FormShowParameter card = view.getShownForms().get(0);
        assertEquals("homs_batchorgentityinfo", card.getFormId());
        com.alibaba.fastjson.JSONObject row = com.alibaba.fastjson.JSON.parseObject(card.getCustomParam("selectObject"));
        assertEquals("Sales new", row.getString("info_name"));
        assertEquals("N2", row.getJSONObject("info_adminorg").getString("number"));
    }

    @Test
    void addingUnderAnOrgRemembersTheParentAndItsTypeStandard() {
        // The cached parentId is the payload's parentId, 1, not the clicked org's id, 2.
        chart("add_org", 2);
        assertEquals("1", view.getPageCache().get("parentId"));
        assertEquals("1020", view.getPageCache().get("adminOrgTypeStdId"));
        FormShowParameter add = view.getShownForms().get(0);
        assertEquals("homs_batchorgentityadd", add.getFormId());
        assertEquals("add_org", add.getCloseCallBack().getActionId());
    }
}
