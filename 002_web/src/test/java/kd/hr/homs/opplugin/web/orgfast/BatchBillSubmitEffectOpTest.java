/*
 * Tests the batch org change bill (homs_orgbatchchgbill) on the fixture of FastChgSaveOpTest,
 * reusing its setUp and importing its helpers statically. The first test fills bill 900 with four
 * changes dated EFF and drives the page's effect confirmation through
 * AdminOrgBatchBillConfirmCallBackService. It then checks the new versions, the struct long
 * numbers, the bill's status and the change message. The second test runs submiteffect on a bill
 * whose row takes another org's number and checks that nothing is stored.
 */
package kd.hr.homs.opplugin.web.orgfast;

import static kd.hr.homs.opplugin.web.orgfast.FastChgSaveOpTest.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Comparator;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.InMemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.hr.haos.business.service.adminorg.AdminOrgOpService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.homs.business.service.batchservice.AdminOrgBatchBillConfirmCallBackService;

class BatchBillSubmitEffectOpTest {
    private static final String BILL = "homs_orgbatchchgbill";
    /**
     * Ids next to A to D of the fixture: E is saved as a temporary org in the first test and named
     * by its 1010 row, and F is the extra org under A that the disable row targets.
     */
    private static final long E = 15L, F = 16L;

    @BeforeEach
    void setUp() {
        // A fresh FastChgSaveOpTest is built only to run its setUp, which resets the store and
        // stores orgs A to D. F is then added under A with type std 1040, like C.
        new FastChgSaveOpTest().setUp();
        org(F, A, "100000000011!100000000016", 1040L);
    }

    @AfterEach
    void awaitBackgroundWork() throws InterruptedException {
        // Waits up to 20 s for pooled work left by the effect, and fails the test if that work is
        // still running when the next setUp would reset the store.
        assertTrue(ThreadPools.awaitIdle(20000));
    }

    /** A row of bill 900's changes, as the bill's page keeps it. */
    private static void row(long changeType, long org, long parent, String name) {
        // The stored detail supplies the old parent (oriparentorg), the type, the number and the
        // establishment date, so the row records the change from the org's present state.
        DynamicObject adminOrg = new HRBaseServiceHelper("haos_adminorgdetail").queryOne(org);
        // Saved straight into homs_batchorgentity under billid 900, the bill's id. The changescene
        // reuses the change type's id, so scene 1020 is the one the fixture links to sub-scene 77.
        InMemoryStore.save(obj("homs_batchorgentity", "billid", 900L, "adminorg", ref("haos_adminorgdetail", org),
                "parentorg", ref("haos_adminorgdetail", parent), "oriparentorg", adminOrg.get("parentorg"),
                "changetype", ref("haos_orgchangetype", changeType), "changescene",
                obj("haos_changescene", "id", changeType, "orgchangetype", ref("haos_orgchangetype", changeType)),
                "adminorgtype", adminOrg.get("adminorgtype"), "index", 1, "number", adminOrg.get("number"), "name", name,
                "bsed", EFF, "establishmentdate", adminOrg.get("establishmentdate"), "org", ref("bos_org", 1L), "mergesplitstatus", "2"));
    }

    /** A row on the bill's tab of the given prefix, as the page fills it when an org is picked. */
    private static void pageRow(DynamicObject bill, String prefix, long changeType, long org, long parent, String name) {
        DynamicObject adminOrg = current("haos_adminorgdetail", org);
        // Keys are written without the prefix and renamed in the loop below: with prefix "info",
        // the row lands in entryentity_info and adminorg becomes info_adminorg.
        Object[] kv = {"adminorg", adminOrg, "number", adminOrg.get("number"), "name", new OrmLocaleValue(name),
                "parentorg", ref("haos_adminorgdetail", parent), "oriparentorg", adminOrg.get("parentorg"),
                "changescene", obj("haos_changescene", "id", changeType, "orgchangetype", ref("haos_orgchangetype", changeType)),
                "adminorgtype", adminOrg.get("adminorgtype"), "establishmentdate", adminOrg.get("establishmentdate"), "org", ref("bos_org", 1L)};
        DynamicObject row = bill.getDynamicObjectCollection("entryentity_" + prefix).addNew();
        for (int i = 0; i < kv.length; i += 2) {
            row.set(prefix + "_" + kv[i], kv[i + 1]);
        }
    }

    private static DynamicObject bill() {
        return obj(BILL, "id", 900L, "billno", "B900", "billtype", "1", "billstatus", "A", "effdt", EFF,
                "org", ref("bos_org", 1L), "creator", ref("bos_user", 1L));
    }

    private static DynamicObject current(String entity, long id) {
        return new HRBaseServiceHelper(entity).queryOne(id);
    }

    /** The org's versions (not its current record), by start date. */
    private static DynamicObject[] versions(long bo) {
        // Only non-current records count. his() stores each org as a current record (id = boid)
        // plus a 2020 version at id + 100, so before any change C has one version, 113.
        DynamicObject[] versions = new HRBaseServiceHelper("haos_adminorgdetail").loadDynamicObjectArray(new QFilter[]{
                new QFilter("boid", "=", bo), new QFilter("iscurrentversion", "=", false)});
        // Sorting by bsed puts a version from EFF after the 2020 one, so index 1 is the newest.
        Arrays.sort(versions, Comparator.comparing(dy -> dy.getDate("bsed")));
        return versions;
    }

    @Test
    void submitAndTakeEffectFromThePageChangesTheOrgsAsOfTheBillsDate() {
        // Org 15 is stored as temporary under B before the add row names it; the add has only the
        // stored row from row(), with no page row.
        AdminOrgOpService.getInstance().saveTemporary(new DynamicObject[]{obj("haos_adminorgdetail", "boid", E,
                "parentorg", ref("haos_adminorgdetail", B), "structnumber", "100000000015", "index", 1, "number", "N15",
                "adminorgtype", orgType(1040L), "bsed", EFF, "establishmentdate", EFF, "enable", "1")}, 0L);
        row(1010L, E, B, "Org15");
        DynamicObject bill = bill();
        pageRow(bill, "parent", 1020L, C, B, "Org13");
        pageRow(bill, "info", 1030L, B, A, "Org12 new");
        pageRow(bill, "disable", 1040L, F, A, "Org16");
        BillView view = new BillView(new BillModel(bill), new BillShowParameter());
        view.setParentView(new FormView(new BillModel(obj(BILL)), new FormShowParameter()));

        // Answering Yes to effect_confirm runs the page's path into submit and effect.
        new AdminOrgBatchBillConfirmCallBackService(view).confirmCallBack(
                new MessageBoxClosedEvent(view, "effect_confirm", MessageBoxResult.Yes, null));

        assertEquals(1, view.getNotifications("success").size());
        DynamicObject[] versions = versions(C);
        // C now has two versions: the one from 2020 and the one from EFF that carries the new
        // parent B.
        assertEquals(2, versions.length);
        assertEquals(EFF, versions[1].getDate("bsed"));
        assertEquals(B, versions[1].getLong("parentorg.id"));
        assertEquals(B, current("haos_adminorgdetail", E).getLong("parentorg.id"));
        assertEquals("Org12 new", current("haos_adminorgdetail", B).getString("name"));
        assertEquals("0", current("haos_adminorgdetail", F).getString("enable"));
        // D's struct record (id D + 1000 = 1014) now runs A!B!C!D because C moved under B, and C's
        // team record reads A!B!C.
        assertEquals("100000000011!100000000012!100000000013!100000000014",
                current("haos_adminorgstruct", D + 1000).getString("structlongnumber"));
        assertEquals("100000000011!100000000012!100000000013", current("haos_adminorgteam", C).getString("structlongnumber"));
        // billstatus moves from A, set in bill(), to C, and homs_batchorgentity holds four rows,
        // one of them stored by row().
        assertEquals("C", current(BILL, 900L).getString("billstatus"));
        assertEquals(4, all("homs_batchorgentity").length);
        // The parent change of C yields an orgchange message whose subids list 77, the sub-scene
        // the fixture places under scene 1020.
        assertTrue(Arrays.stream(all("haos_orgchangemsg")).anyMatch(m -> "orgchange".equals(m.getString("msgtype"))
                && m.getLong("adminorg") == C && "[77]".equals(m.getString("subids"))));
    }

    @Test
    void rowsThatBreakTheBatchChecksStopTheOperation() {
        row(1030L, D, C, "Org14");
        DynamicObject bill = bill();
        pageRow(bill, "info", 1030L, D, C, "Org14");
        // N12 is B's number in the fixture, so giving D that number clashes with B over the period
        // from EFF onward.
        bill.getDynamicObjectCollection("entryentity_info").get(0).set("info_number", "N12");
        OperationResult result = OperationServiceHelper.executeOperate("submiteffect", BILL, new DynamicObject[]{bill}, null);

        assertFalse(result.isSuccess());
        // The message includes D's name and the range starting at EFF. The second argument prints
        // every message when the assertion fails.
        assertTrue(result.getAllErrorOrValidateInfo().stream().anyMatch(info -> info.getMessage().contains("[Org14]：在[2025-06-01-至今]期间，行政组织编码已存在")),
                result.getAllErrorOrValidateInfo().toString());
        // A refused submiteffect stores neither the bill nor a new version of D.
        assertEquals(0, all(BILL).length);
        assertEquals(1, versions(D).length);
    }
}
