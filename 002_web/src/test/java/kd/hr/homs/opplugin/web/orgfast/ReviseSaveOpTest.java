/*
 * Tests that the revise page's save turns an edited admin org version into a replacement version,
 * and checks the store afterwards. setUp signs in user 1 and builds a small tree: Head (bo 1) at
 * the root, with Sales (2) and Ops (3) under it. Each org gets a version record with id boId +
 * 1000, a current record with id boId, and a team record. Each test edits a version through
 * page(), runs "save" on the page entity with OperationServiceHelper, and reads back versions(),
 * the current record or the related parts. The tests cover logs, change messages, the extension
 * point, rollback, name clashes and the revise lock.
 */
package kd.hr.homs.opplugin.web.orgfast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dlock.DLock;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.orm.InMemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.dataentity.OperateOption;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.haos.common.constants.changetransaction.ChangeTransactionConstants;
import kd.sdk.odc.homs.service.IOrgReviseServiceExtend;

/** Revising an admin org version through the revise page's save, run by the host. */
class ReviseSaveOpTest {
    private static final String ORG = "haos_adminorgdetail";
    private static final String PAGE = "homs_adminorgdetailrevise";
    /**
     * Key under which PluginProxy holds an IOrgReviseServiceExtend; the first test puts a
     * collector there to see which objects revise hands to extensions.
     */
    private static final String EXT_POINT = "kd.hr.homs.business.service.orgfast.revise.OrgReviseService.revise";

    @BeforeEach
    void setUp() {
        // Store and grants are reset before every test, so records written by one test never reach
        // the next.
        InMemoryStore.reset();
        PermissionServiceHelper.clear();
        RequestContext.signIn(1L, "alice");
        // Grants user 1 the permission item on the org entity; the item string is used exactly as
        // given.
        PermissionServiceHelper.grantPermItem(1L, "homs_adminorgdetail", "37LU0YWHT9+2");
        // Parent 0 means no parent, so Head is the root; Sales and Ops are siblings under it,
        // which the name-clash test relies on.
        saveOrg(1L, "Head", 0L);
        saveOrg(2L, "Sales", 1L);
        saveOrg(3L, "Ops", 1L);
    }

    /** A version of an org's structure, sort code or affiliation over the org's whole range. */
    private static void savePart(String entity, long boId, long orgBoId, String field, Object value) {
        // Copies dates and status flags from the org's version record (id orgBoId + 1000, e.g.
        // 1002 for Sales), so the part spans the same range as the org.
        DynamicObject part = InMemoryStore.loadById(ORG, orgBoId + 1000).copy();
        DynamicObject row = InMemoryStore.newObject(entity);
        for (String copied : new String[]{"bsed", "bsled", "datastatus", "iscurrentversion", "initstatus", "enable"}) {
            row.set(copied, part.get(copied));
        }
        // A part's id is boId * 10; for example savePart(..., 502, 2, ...) gives id 5020 and boid
        // 502.
        row.set("id", boId * 10);
        row.set("boid", boId);
        // Cooperation-relation entities point at the org through "org" and all others through
        // "adminorg"; part() filters on both.
        row.set(entity.endsWith("cooprel") ? "org" : "adminorg", orgBoId);
        row.set(field, value);
        InMemoryStore.save(row);
    }

    private static void saveOrg(long boId, String name, long parentBoId) {
        DynamicObject v = InMemoryStore.newObject(ORG);
        // The version id is boId + 1000, so Sales' version is 1002, the id the tests pass to
        // page().
        v.set("id", boId + 1000);
        v.set("boid", boId);
        v.set("name", new LocaleString(name));
        v.set("number", "N" + boId);
        // Dates are midnight in the default zone, running from 2020-01-01 to 2999-12-31.
        v.set("bsed", Date.from(LocalDate.of(2020, 1, 1).atStartOfDay(ZoneId.systemDefault()).toInstant()));
        v.set("bsled", Date.from(LocalDate.of(2999, 12, 31).atStartOfDay(ZoneId.systemDefault()).toInstant()));
        v.set("establishmentdate", v.get("bsed"));
        v.set("datastatus", "1");
        v.set("iscurrentversion", "0");
        v.set("initstatus", "2");
        v.set("enable", "1");
        v.set("structnumber", String.valueOf(boId));
        v.set("index", (int) boId);
        DynamicObject type = InMemoryStore.newObject("haos_adminorgtype");
        type.set("id", 10401L);
        DynamicObject std = InMemoryStore.newObject("haos_adminorgtypestd");
        std.set("id", 1040L);
        type.set("adminorgtypestd", std);
        v.set("adminorgtype", type);
        // The parent is a bare reference holding only the parent's id; a root gets null.
        DynamicObject parent = InMemoryStore.newObject(ORG);
        parent.set("id", parentBoId);
        v.set("parentorg", parentBoId == 0 ? null : parent);
        // The current record copies the version but takes id boId, is flagged current and points
        // back through sourcevid (e.g. 2 → 1002); loadById(ORG, 2L) in the tests reads this
        // record.
        DynamicObject current = v.copy();
        current.set("id", boId);
        current.set("iscurrentversion", "1");
        current.set("sourcevid", boId + 1000);
        // Team record with the org's id; the rollback test deletes Sales' team to make revise
        // fail.
        DynamicObject team = InMemoryStore.newObject("haos_adminorgteam");
        team.set("id", boId);
        team.set("boid", boId);
        team.set("iscurrentversion", "1");
        team.set("initstatus", "2");
        InMemoryStore.save(v, current, team);
    }

    /** The revise page's data: the stored version with the user's edits. */
    private static DynamicObject page(long vid, String newName) {
        // vid is a version id such as 1002, so the page starts from the history version and not
        // from the current record.
        DynamicObject stored = InMemoryStore.loadById(ORG, vid);
        DynamicObject page = InMemoryStore.newObject(PAGE);
        // Copies each property of the stored type by name, so the page entity must accept every
        // one of those names.
        stored.getDataEntityType().getProperties().forEach(p -> page.set(p.getName(), stored.get(p.getName())));
        page.set("name", new LocaleString(newName));
        return page;
    }

    /**
     * History versions of one org that are not deleted ("-2"); after a successful revise the tests
     * expect exactly one, showing that the old version was replaced rather than kept beside the
     * new one.
     */
    private static List<DynamicObject> versions(long boId) {
        return InMemoryStore.load(ORG, new QFilter[]{new QFilter("boid", "=", boId), new QFilter("iscurrentversion", "=", "0"),
                new QFilter("datastatus", "!=", "-2")}, null);
    }

    @Test
    void revisionIsAppliedAsNewVersionWithItsLog() {
        OperateOption option = OperateOption.create();
        List<DynamicObject> extended = new java.util.ArrayList<>();
        // The method reference turns the list into the extension, so whatever revise passes to the
        // point is collected in extended.
        PluginProxy.register(EXT_POINT, (IOrgReviseServiceExtend) extended::addAll);
        OperationResult result;
        try {
            result = OperationServiceHelper.executeOperate("save", PAGE, new DynamicObject[]{page(1002L, "Sales 2")}, option);
        } finally {
            // Unregistered in finally so that a failed save does not leave the collector active
            // for later tests.
            PluginProxy.unregister(EXT_POINT);
        }

        assertTrue(result.isSuccess());
        List<DynamicObject> versions = versions(2L);
        assertEquals(1, versions.size());
        assertEquals("Sales 2", versions.get(0).getLocaleString("name").getLocaleValue());
        // The save reports the new version's id through the option variable newOrgIdStr as a
        // decimal string.
        assertEquals(String.valueOf(versions.get(0).getLong("id")), option.getVariableValue("newOrgIdStr"));
        assertEquals(versions.get(0).getLong("id"), extended.get(0).getLong("id"));
        // The current record (id 2) is renamed too, not only the history version.
        assertEquals("Sales 2", InMemoryStore.loadById(ORG, 2L).getLocaleString("name").getLocaleValue());
        List<DynamicObject> logs = InMemoryStore.load("homs_reviseorglog", new QFilter[]{new QFilter("adminorgbo", "=", 2L)}, null);
        assertEquals(1, logs.size());
        // The revise log has one entry per revised field; here only "name" changed.
        assertEquals("name", logs.get(0).getDynamicObjectCollection("entryentity").get(0).getString("revisefieldname"));
        List<DynamicObject> msgs = InMemoryStore.load("haos_orgchangemsg", null, null);
        // subids is stored as the string form of a one-element list holding the name-change scene.
        assertEquals(String.valueOf(Collections.singletonList(ChangeTransactionConstants.SCENE_SUB_NAME)), msgs.get(0).getString("subids"));
    }

    @Test
    void revisedVersionCanBeRevisedAgain() {
        OperateOption option = OperateOption.create();
        assertTrue(OperationServiceHelper.executeOperate("save", PAGE, new DynamicObject[]{page(1002L, "Sales 2")}, option).isSuccess());
        // Starts the second revise from the id reported by the first, so a version written by
        // revise must itself be revisable.
        DynamicObject again = page(Long.parseLong(option.getVariableValue("newOrgIdStr")), "Sales 2");
        again.set("number", "N2B");

        // A null option is accepted here.
        OperationResult result = OperationServiceHelper.executeOperate("save", PAGE, new DynamicObject[]{again}, null);
        // On failure the assertion message shows every error the save reported.
        assertTrue(result.isSuccess(), String.valueOf(result.getAllErrorOrValidateInfo()));
        assertEquals("N2B", InMemoryStore.loadById(ORG, 2L).getString("number"));
    }

    @Test
    void reviseThatFailsAfterWritingLeavesNothingWritten() {
        // Without Sales' team record the save throws partway; the assertions below expect nothing
        // it wrote to remain.
        InMemoryStore.deleteByIds("haos_adminorgteam", 2L);

        assertThrows(RuntimeException.class, () -> OperationServiceHelper.executeOperate("save", PAGE, new DynamicObject[]{page(1002L, "Sales 2")}, null));
        // Still exactly one version, still id 1002 and still named Sales, so both version and
        // current record were left as they were.
        assertEquals(1002L, versions(2L).get(0).getLong("id"));
        assertEquals(1, versions(2L).size());
        assertEquals("Sales", InMemoryStore.loadById(ORG, 2L).getLocaleString("name").getLocaleValue());
    }

    @Test
    void newParentIsCarriedDownTheSubtree() {
        // Team (bo 4) under Sales gives the tree 1→2→4 and 1→3.
        saveOrg(4L, "Team", 2L);
        // Long numbers are "!"-joined boid paths from the root; sort codes are the same paths with
        // five-digit zero-padded parts.
        String[] longNumbers = {"1", "1!2", "1!3", "1!2!4"};
        String[] sortCodes = {"00001", "00001!00002", "00001!00003", "00001!00002!00004"};
        for (long bo = 1; bo <= 4; bo++) {
            // Struct parts get boids 501–504 and sort codes 601–604, each covering its org's
            // range.
            savePart("haos_adminorgstruct", 500 + bo, bo, "structlongnumber", longNumbers[(int) bo - 1]);
            savePart("haos_orgsortcode", 600 + bo, bo, "sortcode", sortCodes[(int) bo - 1]);
        }
        // Only Sales has a cooperation relation; its type value is used as it stands.
        savePart("haos_orgteamcooprel", 702L, 2L, "coopreltype", 1010L);
        DynamicObject page = page(1002L, "Sales");
        // Moves Sales from Head to Ops.
        page.set("parentorg", InMemoryStore.loadById(ORG, 3L));

        assertTrue(OperationServiceHelper.executeOperate("save", PAGE, new DynamicObject[]{page}, null).isSuccess());
        assertEquals(3L, versions(2L).get(0).getLong("parentorg.id"));
        // Team's path goes from 1!2!4 to 1!3!2!4: the move is carried down to descendants, not
        // only to Sales.
        assertEquals("1!3!2!4", part("haos_adminorgstruct", 4L).getString("structlongnumber"));
        // Sales now sits at depth 3 (Head 1, Ops 2, Sales 3).
        assertEquals(3, part("haos_adminorgstruct", 2L).getInt("level"));
        assertEquals("00001!00003!00002!00004", part("haos_orgsortcode", 4L).getString("sortcode"));
        // The cooperation relation now names the new parent Ops.
        assertEquals(3L, part("haos_orgteamcooprel", 2L).getLong("cooporgteam.id"));
    }

    private static DynamicObject part(String entity, long orgBoId) {
        // Matches either reference field, so one helper serves struct, sort-code and
        // cooperation-relation parts.
        List<DynamicObject> parts = InMemoryStore.load(entity, new QFilter[]{new QFilter("adminorg", "=", orgBoId).or(new QFilter("org", "=", orgBoId)),
                new QFilter("iscurrentversion", "=", "0"), new QFilter("datastatus", "!=", "-2")}, null);
        // Exactly one live part per org, so the move replaced the part instead of adding a second
        // one.
        assertEquals(1, parts.size());
        return parts.get(0);
    }

    @Test
    void nameTakenUnderTheSameParentIsRefused() {
        // "Ops" is already taken by Sales' sibling under Head.
        OperationResult result = OperationServiceHelper.executeOperate("save", PAGE, new DynamicObject[]{page(1002L, "Ops")}, null);

        assertFalse(result.isSuccess());
        // The refusal message quotes the clashing name; the version keeps its old name.
        assertTrue(result.getAllErrorOrValidateInfo().get(0).getMessage().contains("Ops"));
        assertEquals("Sales", versions(2L).get(0).getLocaleString("name").getLocaleValue());
    }

    @Test
    void orgLockedByAnotherRevisionIsRefusedWithTheHoldersName() throws InterruptedException {
        // held tells the main thread that the lock is taken; done tells the holder to let it go.
        CountDownLatch held = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(1);
        Thread holder = new Thread(() -> {
            // Lock key made of the prefix and version id 1002, which the save is expected to find
            // already held.
            DLock lock = DLock.createReentrant("revise:lock:1002");
            lock.tryLock();
            // The holder's user name is stored under the same version id so that the refusal can
            // name who holds the lock.
            AppCache.get("homs").put("operatorUser:1002", "bob");
            held.countDown();
            try {
                // Keeps the lock until the main thread has finished its checks.
                done.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            lock.unlock();
        });
        holder.start();
        // The save runs only once the lock is known to be held.
        held.await();
        try {
            KDBizException e = assertThrows(KDBizException.class, () -> OperationServiceHelper.executeOperate("save", PAGE,
                    new DynamicObject[]{page(1002L, "Sales 2")}, null));
            assertTrue(e.getMessage().contains("bob"), e.getMessage());
            assertEquals("Sales", versions(2L).get(0).getLocaleString("name").getLocaleValue());
        } finally {
            // Released and joined in finally, so the holder thread ends even when an assertion
            // fails.
            done.countDown();
            holder.join();
        }
    }
}
