/*
 * Runs batch change bills against the EffectFixture orgs A to D and checks the history they leave.
 * A changed org's version closes the day before the effective date and a new one opens;
 * subordinates pick up new struct paths and companies; future versions and temporary struct rows
 * are taken into account; company changes are collected for the bill; and extension hooks can add
 * versions or cascaded values. Setup rebuilds the fixture before every test, and every bill reuses
 * id 900.
 */
package kd.hr.homs.business.service.batcheffect;

import static kd.hr.homs.business.service.batcheffect.EffectFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.extplugin.PluginProxy;
import kd.bos.orm.InMemoryStore;
import kd.hr.haos.business.service.adminorg.AdminOrgOpService;
import kd.hr.haos.common.model.cascade.PartBo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.homs.business.service.ext.function.CascadeExtendHelper;
import kd.hr.homs.business.service.ext.function.CascadeParamModel;
import kd.hr.homs.business.service.ext.function.model.AdOrgExtendPartBoImp;
import kd.sdk.odc.homs.service.IAfterEffectAdminOrgService;

class EffectBatchBillTest {

    @BeforeEach
    void setUp() {
        EffectFixture.reset();
    }

    @Test
    void parentChangeBillTakesEffectAndReachesSubordinates() throws InterruptedException {
        // Moves C, a department of std 1040, from parent A to B, effective EFF 2025-06-01.
        BatchEffectController controller = BatchEffectController.createBatchEffectController(bill(1020L, C, B, A, 1040L));
        controller.effectBill();
        controller.afterEffectBill();
        HRBaseServiceHelper units = new HRBaseServiceHelper("bos_org");
        // C's bos_org unit can appear after the calls return, so the test polls up to 50 times at
        // 100 ms, about five seconds, before asserting.
        for (int i = 0; i < 50 && units.queryOne(C) == null; i++) {
            Thread.sleep(100);
        }

        DynamicObject[] versions = versions("haos_adminorgdetail", "boid", C);
        assertEquals(2, versions.length);
        // The old version ends 2025-05-31, the day before EFF, and keeps parent A.
        assertEquals(d("2025-05-31"), versions[0].getDate("bsled"));
        assertEquals(A, versions[0].getLong("parentorg.id"));
        assertEquals(EFF, versions[1].getDate("bsed"));
        assertEquals(B, versions[1].getLong("parentorg.id"));
        assertEquals(B, new HRBaseServiceHelper("haos_adminorgdetail").queryOne(C).getLong("parentorg.id"));
        DynamicObject[] subStructs = versions("haos_adminorgstruct", "adminorg", D);
        // D's path goes from 100000000011!100000000013!100000000014 to the same path with B's
        // number 100000000012 put in after the root, as C now sits under B.
        assertEquals("100000000011!100000000013!100000000014", subStructs[0].getString("structlongnumber"));
        assertEquals("100000000011!100000000012!100000000013!100000000014", subStructs[1].getString("structlongnumber"));
        // C, a department, now lies under company B, so D's new version belongs to B instead of A.
        assertEquals(B, versions("haos_adminorgdetail", "boid", D)[1].getLong("belongcompany.id"));
        DynamicObject entry = new HRBaseServiceHelper("homs_batchorgentity").loadDynamicObjectArray(null)[0];
        // The bill entry points at C's new version, the second by start date.
        assertEquals(versions[1].getLong("id"), entry.getLong("afterbaseinfoid"));
        // The fixture saves the bill with status B; after the effect it reads C.
        assertEquals("C", new HRBaseServiceHelper("homs_orgbatchchgbill").queryOne(900L).getString("billstatus"));
        assertEquals("Org13", units.queryOne(C).getString("name"));
    }

    @Test
    void temporaryStructVersionOfASubordinateStaysOutOfTheCascade() {
        // A temporary struct version of D (id 5014, boid 1014, status -1) starting 2026-01-01 is
        // stored before the bill runs.
        InMemoryStore.save(obj("haos_adminorgstruct", "id", 5014L, "boid", 1014L, "adminorg", ref("haos_adminorgdetail", D),
                "parentorg", ref("haos_adminorgdetail", C), "structproject", 1010L, "level", 3,
                "structlongnumber", "100000000011!100000000013!100000000014", "iscurrentversion", false, "datastatus", "-1",
                "initstatus", "2", "enable", "1", "bsed", d("2026-01-01"), "bsled", d("2999-12-31")));
        BatchEffectController.createBatchEffectController(bill(1020L, C, B, A, 1040L)).effectBill();

        // queryOne(1014) reads D's current struct record, id 1014, not the temporary row; the
        // cascade must still move it to EFF.
        assertEquals(EFF, new HRBaseServiceHelper("haos_adminorgstruct").queryOne(1014L).getDate("bsed"));
    }

    @Test
    void orgUnderARootWithAShortNumberMovesToAnotherParent() {
        // Orgs 15 and 16 have short long numbers, N15 and N15!N16, outside the fixture's pattern.
        org(15L, 0L, "N15", 2, 1010L, 15L);
        org(16L, 15L, "N15!N16", 1, 1040L, 15L);
        BatchEffectController.createBatchEffectController(bill(1020L, 16L, B, 15L, 1040L)).effectBill();

        // The new path is B's long number followed by 16's own struct number N16.
        assertEquals("100000000011!100000000012!N16", versions("haos_adminorgstruct", "adminorg", 16L)[1].getString("structlongnumber"));
    }

    @Test
    void disableClosesTheVersionTheDayBefore() {
        // Change type 1040 on D with the parent kept as C, which disables D.
        BatchEffectController.createBatchEffectController(bill(1040L, D, C, C, 1040L)).effectBill();

        DynamicObject[] versions = versions("haos_adminorgdetail", "boid", D);
        assertEquals(2, versions.length);
        // The enabled version is closed on 2025-05-31 and a disabled one opens on EFF; the current
        // record turns disabled too.
        assertEquals(d("2025-05-31"), versions[0].getDate("bsled"));
        assertEquals("1", versions[0].getString("enable"));
        assertEquals(EFF, versions[1].getDate("bsed"));
        assertEquals("0", versions[1].getString("enable"));
        assertEquals("0", new HRBaseServiceHelper("haos_adminorgdetail").queryOne(D).getString("enable"));
    }

    @Test
    void billBeforeAFutureVersionCascadesIntoIt() {
        Date future = d(LocalDate.now().plusMonths(3).toString());
        // Disables D on a day three months from now, so that version sorts after the one the
        // second bill creates at EFF.
        BatchEffectController.createBatchEffectController(bill(1040L, D, C, C, 1040L, d("2020-01-01"), future)).effectBill();
        // The second bill replaces the first one's entry and moves C under B at EFF.
        BatchEffectController.createBatchEffectController(bill(1020L, C, B, A, 1040L)).effectBill();

        DynamicObject[] versions = versions("haos_adminorgdetail", "boid", D);
        assertEquals(3, versions.length);
        assertEquals(future, versions[2].getDate("bsed"));
        // The cascade reaches D's future version too: it takes company B and the path through B.
        assertEquals(B, versions[2].getLong("belongcompany.id"));
        assertEquals("100000000011!100000000012!100000000013!100000000014",
                versions("haos_adminorgstruct", "adminorg", D)[2].getString("structlongnumber"));
    }

    @Test
    void futureParentChangeLeavesTodaysTeamAlone() {
        Date future = d(LocalDate.now().plusMonths(3).toString());
        BatchEffectController.createBatchEffectController(bill(1020L, C, B, A, 1040L, d("2020-01-01"), future)).effectBill();

        // A move dated in the future leaves the current org team parent at A.
        assertEquals(A, new HRBaseServiceHelper("haos_adminorgteam").queryOne(C).getLong("parentorg.id"));
    }

    @Test
    void companyChangesOfATypeChangeAreListedUnderTheBill() {
        // Change type 1030 on C with org type std 1020, which turns C into a company.
        BatchEffectController controller = BatchEffectController.createBatchEffectController(bill(1030L, C, A, A, 1020L));
        controller.effectBill();

        List<DynamicObject> changes = controller.getCompanyChangeOrgList();
        // Sorting by boid puts C (13) before its subordinate D (14).
        changes.sort(Comparator.comparing(dy -> dy.getLong("adminorgboid")));
        assertEquals(2, changes.size());
        assertEquals(C, changes.get(0).getLong("adminorgboid"));
        assertEquals("2", changes.get(0).getString("companychangetype"));
        // C itself is listed with company change type 2, D with type 1 and C as its new company.
        assertEquals("1", changes.get(1).getString("companychangetype"));
        assertEquals(C, changes.get(1).getLong("aftercompanyid"));
        for (DynamicObject change : changes) {
            // Every change row carries the bill id 900.
            assertEquals(900L, change.getLong("billid"));
        }
    }

    @Test
    void addedOrgEstablishedBeforeItsParentIsSplitAtTheParentStart() {
        long e = 15L;
        // Saves a temporary org 15 under B established 2019-01-01, earlier than B's only version,
        // which starts 2020-01-01.
        AdminOrgOpService.getInstance().saveTemporary(new DynamicObject[]{obj("haos_adminorgdetail", "boid", e,
                "parentorg", ref("haos_adminorgdetail", B), "structnumber", "100000000015", "index", 1, "number", "N15",
                "adminorgtype", orgType(1040L), "bsed", d("2019-01-01"), "establishmentdate", d("2019-01-01"), "enable", "1")}, 0L);
        BatchEffectController.createBatchEffectController(bill(1010L, e, B, 0L, 1040L, d("2019-01-01"))).effectBill();

        DynamicObject[] versions = versions("haos_adminorgdetail", "boid", e);
        assertEquals(2, versions.length);
        assertEquals(d("2019-01-01"), versions[0].getDate("bsed"));
        // Before B's start the new org has no parent (id 0) from 2019-01-01 to 2019-12-31; B
        // becomes its parent from 2020-01-01.
        assertEquals(d("2019-12-31"), versions[0].getDate("bsled"));
        assertEquals(0L, versions[0].getLong("parentorg.id"));
        assertEquals(d("2020-01-01"), versions[1].getDate("bsed"));
        assertEquals(B, versions[1].getLong("parentorg.id"));
    }

    @Test
    void versionsAddedByTheAfterEffectExtensionAreSaved() {
        String point = "kd.hr.homs.business.service.orgfast.async.ext.aftereffect";
        // The hook appends B's current record, renamed and dated EFF, to the list the effect
        // saves; B is only the target parent of the bill, so its second version comes from the
        // hook.
        PluginProxy.register(point, (IAfterEffectAdminOrgService) (bill, entries, adminOrgList) -> {
            DynamicObject renamed = new HRBaseServiceHelper("haos_adminorgdetail").queryOne(B);
            renamed.set("name", "Renamed");
            renamed.set("bsed", EFF);
            adminOrgList.add(renamed);
        });
        try {
            BatchEffectController.createBatchEffectController(bill(1020L, C, B, A, 1040L)).effectBill();
        } finally {
            PluginProxy.unregister(point);
        }

        DynamicObject[] versions = versions("haos_adminorgdetail", "boid", B);
        assertEquals(2, versions.length);
        assertEquals("Org12", versions[0].getString("name"));
        assertEquals("Renamed", versions[1].getString("name"));
        assertEquals(EFF, versions[1].getDate("bsed"));
    }

    @Test
    void cascadeExtensionSampleReportsTheChildTakingItsParentValues() {
        DynamicObject parent = obj("haos_adminorgdetail", "id", 101L, "boid", 1L, "name", "A", "index", 5,
                "bsed", d("2020-01-01"), "bsled", d("2999-12-31"));
        DynamicObject child = obj("haos_adminorgdetail", "id", 102L, "boid", 2L, "parentorg", ref("haos_adminorgdetail", 1L),
                "name", "B", "index", 9, "bsed", d("2020-01-01"), "bsled", d("2999-12-31"));
        CascadeParamModel model = new CascadeParamModel();
        // The sample part type decides which values count as cascaded from parent to child.
        model.setAdOrgPartBoSupplier(AdOrgExtendPartBoImp::new);

        Map<Long, List<PartBo>> changed = CascadeExtendHelper.execute(Arrays.asList(parent, child), model).getBoVsPartCascadeBo();
        // Only the child, boid 2, is reported as changed.
        assertEquals(Collections.singleton(2L), changed.keySet());
        AdOrgExtendPartBoImp part = (AdOrgExtendPartBoImp) changed.get(2L).get(0);
        // The sample joins parent and child names with an underscore, A and B giving A_B, and
        // carries the parent's index 5 rather than the child's 9.
        assertEquals("A_B", part.getStringField());
        assertEquals(5L, part.getLongField());
    }
}
