/*
 * Tests the fast org-change bills on an in-memory store. A parent change (homs_orgfastchgparent)
 * is saved synchronously, asynchronously through an operate task, and from the page under a
 * subordinate threshold; an add (homs_orgfastchgadd) is saved in disable mode. setUp builds a tree
 * of four orgs, with A at the root, B and C under it and D under C, each stored across the detail,
 * struct, sort-code, team, structure and business-file entities. BatchBillSubmitEffectOpTest
 * reuses the static helpers, the constants and this setUp.
 */
package kd.hr.homs.opplugin.web.orgfast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.bill.BillShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.bill.BillView;
import kd.bos.extplugin.PluginProxy;
import kd.bos.orm.InMemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.hr.haos.business.service.adminorg.AdminOrgOpService;
import kd.hr.homs.business.service.orgfast.async.AsyncEffectingReformHelper;
import kd.sdk.odc.homs.service.IAfterEffectAdminOrgService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class FastChgSaveOpTest {
    /**
     * The effective date of parentChange bills and of the add bill; messages print it as
     * 2025-06-01.
     */
    static final Date EFF = d("2025-06-01");
    /**
     * Business ids of the fixture orgs. The long numbers built from them are 1000000000 followed
     * by the id, for example 100000000013 for C.
     */
    static final long A = 11L, B = 12L, C = 13L, D = 14L;

    static Date d(String day) {
        // Midnight of the day in the JVM's default zone, so dates built here compare equal to
        // stored dates built the same way.
        return Date.from(LocalDate.parse(day).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /**
     * Builds an unsaved record of the entity from key/value pairs. Keys at even indexes must be
     * Strings, and an odd count of arguments throws ArrayIndexOutOfBoundsException on the last
     * key.
     */
    static DynamicObject obj(String entity, Object... kv) {
        DynamicObject o = InMemoryStore.newObject(entity);
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    static DynamicObject ref(String entity, long id) {
        // A bare reference that holds only the id, used for fields that point at another record.
        return obj(entity, "id", id);
    }

    /** The record, stored as the host holds it. */
    private static DynamicObject saved(DynamicObject o) {
        InMemoryStore.save(o);
        return o;
    }

    static DynamicObject orgType(long std) {
        // The type's id equals its standard's id and its name is "T" plus that id, so
        // orgType(1020) is named T1020, as the refusal messages print it. Each call saves the
        // record again.
        return saved(obj("haos_adminorgtype", "id", std, "name", "T" + std, "enable", "1",
                "adminorgtypestd", ref("haos_adminorgtypestd", std)));
    }

    /** The current record (id = boid) and the version from 2020 of a history entity. */
    private static void his(String entity, long id, Object... kv) {
        // Two records per entity: the current one at id, and a historical version at id + 100 with
        // iscurrentversion false, both with boid id.
        for (long vid : new long[]{id, id + 100}) {
            DynamicObject o = obj(entity, kv);
            // These fields are set after kv, so they override any value of the same name passed
            // in. Both records run from 2020-01-01 to 2999-12-31 with datastatus "1".
            for (Object[] f : new Object[][]{{"id", vid}, {"boid", id}, {"iscurrentversion", vid == id}, {"datastatus", "1"},
                    {"initstatus", "2"}, {"enable", "1"}, {"bsed", d("2020-01-01")}, {"bsled", d("2999-12-31")}}) {
                o.set((String) f[0], f[1]);
            }
            InMemoryStore.save(o);
        }
    }

    static void org(long bo, long parent, String longNumber, long typeStd) {
        // The root passes parent 0 and gets a null parentorg.
        DynamicObject parentRef = parent == 0L ? null : ref("haos_adminorgdetail", parent);
        // structnumber is the last segment of the long number, for example 100000000013 for
        // "100000000011!100000000013". The number is N plus the id and the name is Org plus the
        // id, so C is N13 and Org13.
        his("haos_adminorgdetail", bo, "number", "N" + bo, "name", new OrmLocaleValue("Org" + bo), "parentorg", parentRef, "index", 1,
                "structnumber", longNumber.substring(longNumber.lastIndexOf('!') + 1), "adminorgtype", orgType(typeStd),
                "belongcompany", ref("haos_adminorgdetail", A), "org", ref("bos_org", 1L), "structlongnumber", longNumber,
                "establishmentdate", d("2020-01-01"));
        // The struct, sort-code, structure and business-file records sit at bo + 1000, + 2000, +
        // 3000 and + 4000, so C's struct is 1013. level counts the segments, which gives 2 for C.
        his("haos_adminorgstruct", bo + 1000, "adminorg", ref("haos_adminorgdetail", bo), "parentorg", parentRef,
                "structproject", 1010L, "structlongnumber", longNumber, "level", longNumber.split("!").length);
        his("haos_orgsortcode", bo + 2000, "adminorg", ref("haos_adminorgdetail", bo), "sortcode", "00001");
        // The team and structure records are saved once, as current records only, without going
        // through his().
        InMemoryStore.save(obj("haos_adminorgteam", "id", bo, "boid", bo, "number", "1010_N" + bo, "iscurrentversion", true,
                "initstatus", "2", "datastatus", "1", "bsed", d("2020-01-01"), "bsled", d("2999-12-31")));
        InMemoryStore.save(obj("haos_adminorgstructure", "id", bo + 3000, "orgteam", bo, "structproject", 1010L,
                "iscurrentversion", true, "initstatus", "2", "structlongnumber", longNumber));
        InMemoryStore.save(obj("haos_orgbusinessfile", "id", bo + 4000, "adminorg", ref("haos_adminorgdetail", bo),
                "org", ref("bos_org", 1L), "enable", "1", "iscurrentversion", true, "initstatus", "2"));
    }

    @BeforeEach
    void setUp() {
        // Each test starts from an empty store with user 1 signed in.
        InMemoryStore.reset();
        RequestContext.signIn(1L, "admin");
        // Struct project 1010 has A as its root, and the struct records of org() name this
        // project.
        InMemoryStore.save(obj("haos_structproject", "id", 1010L, "number", "ADMIN", "rootorg", A));
        InMemoryStore.save(obj("haos_orgchangetype", "id", 1020L, "name", "调整上级", "enable", "1"));
        // Sub-scene 77 under scene 1020 is what parent-change messages report as subids [77].
        InMemoryStore.save(obj("haos_changescenesub", "id", 77L, "changescene", 1020L, "enable", "1"));
        for (long step = 1010L; step <= 1050L; step += 10) {
            InMemoryStore.save(obj("haos_orgoperatesteps", "id", step, "name", "S" + step));
        }
        // A is the root with type std 1010; B under A has 1020; C under A and D under C have 1040.
        // Every test changes this tree.
        org(A, 0L, "100000000011", 1010L);
        org(B, A, "100000000011!100000000012", 1020L);
        org(C, A, "100000000011!100000000013", 1040L);
        org(D, C, "100000000011!100000000013!100000000014", 1040L);
    }

    /** The effect's after-work runs on pools; it ends before the next test empties the store. */
    @AfterEach
    void awaitBackgroundWork() throws InterruptedException {
        assertTrue(ThreadPools.awaitIdle(20000));
    }

    /**
     * Builds an unsaved parent-change bill numbered F1 that moves org under parent, with change
     * type and scene 1020, effective EFF.
     */
    private static DynamicObject parentChange(long org, long parent) {
        DynamicObject adminOrg = new HRBaseServiceHelper("haos_adminorgdetail").queryOne(org);
        // Both orgs are read from the store, so the bill carries their current records and the
        // org's present name, number and type. The scene is saved again on each call.
        return obj("homs_orgfastchgparent", "billno", "F1", "billtype", "2", "adminorg", adminOrg, "parentorg", new HRBaseServiceHelper("haos_adminorgdetail").queryOne(parent),
                "changetype", ref("haos_orgchangetype", 1020L), "changescene",
                saved(obj("haos_changescene", "id", 1020L, "orgchangetype", ref("haos_orgchangetype", 1020L))),
                "adminorgtype", adminOrg.get("adminorgtype"), "name", adminOrg.get("name"), "number", adminOrg.get("number"),
                "index", 1, "effdt", EFF, "establishmentdate", d("2020-01-01"), "org", ref("bos_org", 1L),
                "creator", ref("bos_user", 1L));
    }

    static DynamicObject[] all(String entity) {
        // A null filter array loads every record of the entity.
        return new HRBaseServiceHelper(entity).loadDynamicObjectArray(null);
    }

    @Test
    void parentChangeTakesEffectAndSendsItsMessage() {
        DynamicObject bill = parentChange(C, B);
        OperationResult result = OperationServiceHelper.executeOperate("save", "homs_orgfastchgparent",
                new DynamicObject[]{bill}, null);

        // On failure, every error message is shown, joined by ";".
        assertTrue(result.isSuccess(), result.getAllErrorOrValidateInfo().stream().map(i -> i.getMessage()).collect(java.util.stream.Collectors.joining(";")));
        assertEquals(B, new HRBaseServiceHelper("haos_adminorgdetail").queryOne(C).getLong("parentorg.id"));
        // The saved bill's entryid leads to its homs_batchorgentity row, whose billid points back
        // to the bill.
        DynamicObject saved = new HRBaseServiceHelper("homs_orgfastchgparent").queryOne(bill.getLong("id"));
        DynamicObject entry = new HRBaseServiceHelper("homs_batchorgentity").queryOne(saved.getLong("entryid"));
        assertEquals(bill.getLong("id"), entry.getLong("billid"));
        assertEquals(C, all("homs_adminorgchgdetail")[0].getLong("adminorgboid"));
        // Exactly one message: of type orgchange, for C, with sub-scene 77.
        DynamicObject[] msgs = all("haos_orgchangemsg");
        assertEquals(1, msgs.length);
        assertEquals("orgchange", msgs[0].getString("msgtype"));
        assertEquals(C, msgs[0].getLong("adminorg"));
        assertEquals("[77]", msgs[0].getString("subids"));
    }

    /** The messages of a save that the checks refuse. */
    private static String refusal(DynamicObject bill) {
        // The operation is named after the bill's own entity, so one helper serves every bill
        // type.
        OperationResult result = OperationServiceHelper.executeOperate("save", bill.getDataEntityType().getName(),
                new DynamicObject[]{bill}, null);
        assertFalse(result.isSuccess());
        return result.getAllErrorOrValidateInfo().stream().map(i -> i.getMessage()).collect(java.util.stream.Collectors.joining(";"));
    }

    @Test
    void aChangeThatBreaksACheckIsRefusedWithItsMessage() {
        // Moving D under A with the name Org12, which B already has under A, is refused for the
        // name clash from EFF onward.
        DynamicObject clash = parentChange(D, A);
        clash.set("name", new OrmLocaleValue("Org12"));
        assertEquals("F1：在[2025-06-01-至今]期间,[Org11]下已存在简体中文名称[Org12]的行政组织，请修改", refusal(clash));
        // B has type T1020 and C has T1040. The rule allows only T1010 or T1020 as the parent of
        // T1020, so moving B under C is refused.
        assertEquals("F1：行政组织类型[T1020]的上级行政组织类型只能为[T1010]、[T1020]，在[2025-06-01-至今]期间不满足规则,请修改",
                refusal(parentChange(B, C)));
        DynamicObject outside = parentChange(D, B);
        // A change reason created in bos_org 2 while the bill belongs to org 1 is refused; only
        // the start of the message is checked.
        outside.set("changereason", saved(obj("haos_orgchangereason", "id", 1L, "name", "R", "createorg", ref("bos_org", 2L))));
        assertTrue(refusal(outside).startsWith("F1：变动原因[R]不在业务单元["));
        // Both of B's records, the current one and its 2020 version, get enable "0" before D is
        // moved under B.
        for (DynamicObject version : all("haos_adminorgdetail")) {
            if (version.getLong("boid") == B) {
                version.set("enable", "0");
                saved(version);
            }
        }
        assertTrue(refusal(parentChange(D, B)).startsWith("F1：上级行政组织已停用，请修改"));
        // None of the refused saves moved D, which stays under C.
        assertEquals(C, new HRBaseServiceHelper("haos_adminorgdetail").queryOne(D).getLong("parentorg.id"));
    }

    @Test
    void asyncSaveTakesEffectInATaskThatEndsDone() {
        OperateOption option = OperateOption.create();
        // With async_save, the effect's outcome is read from the operate task once that task ends.
        option.setVariableValue("async_save", "true");
        OperationResult result = OperationServiceHelper.executeOperate("save", "homs_orgfastchgparent",
                new DynamicObject[]{parentChange(C, B)}, option);

        assertTrue(result.isSuccess());
        DynamicObject task = finishedTask();
        // The task must end in "2", and its errormessage is printed when it does not.
        assertEquals("2", task.getString("savestatus"), task.getString("errormessage"));
        assertEquals(C, task.getLong("adminorgid.id"));
        assertEquals("Org13", task.getString("name"));
        // The task records C and its name Org13, and every step row ends with stepsstatus "2".
        assertTrue(task.getDynamicObjectCollection("entryentity").stream().allMatch(s -> "2".equals(s.getString("stepsstatus"))));
        assertEquals(B, new HRBaseServiceHelper("haos_adminorgdetail").queryOne(C).getLong("parentorg.id"));
        assertEquals(1, all("haos_orgchangemsg").length);
    }

    @Test
    void aStepThatThrowsRollsTheAsyncEffectBackAndMarksTheTask() {
        String point = "kd.hr.homs.business.service.orgfast.async.ext.aftereffect";
        // Registers an aftereffect extension that always throws, so that a step of the async run
        // fails.
        PluginProxy.register(point, (IAfterEffectAdminOrgService) (bill, entries, adminOrgList) -> {
            throw new IllegalStateException("extension failed");
        });
        OperateOption option = OperateOption.create();
        option.setVariableValue("async_save", "true");
        DynamicObject task;
        try {
            OperationServiceHelper.executeOperate("save", "homs_orgfastchgparent", new DynamicObject[]{parentChange(C, B)}, option);
            task = finishedTask();
        } finally {
            PluginProxy.unregister(point);
        }

        // The task ends in "3" and carries the exception's message.
        assertEquals("3", task.getString("savestatus"));
        assertEquals("extension failed", task.getString("errormessage"));
        // The effect is rolled back: C keeps parent A, still has only its 2020 version, and no
        // message is left.
        assertEquals(A, new HRBaseServiceHelper("haos_adminorgdetail").queryOne(C).getLong("parentorg.id"));
        assertEquals(1, new HRBaseServiceHelper("haos_adminorgdetail").loadDynamicObjectArray(
                new QFilter[]{new QFilter("boid", "=", C), new QFilter("iscurrentversion", "=", false)}).length);
        assertEquals(0, all("haos_orgchangemsg").length);
    }

    @Test
    void addInDisableModeTakesEffectWithoutAMessage() throws InterruptedException {
        // Change type 1010 is stored for the add, because the fixture stores only 1020.
        InMemoryStore.save(obj("haos_orgchangetype", "id", 1010L, "name", "新设组织", "enable", "1"));
        // Org 15 is first saved as temporary under B through AdminOrgOpService and then read back,
        // so the add bill carries its stored record.
        AdminOrgOpService.getInstance().saveTemporary(new DynamicObject[]{obj("haos_adminorgdetail", "boid", 15L,
                "parentorg", ref("haos_adminorgdetail", B), "structnumber", "100000000015", "index", 1, "number", "N15",
                "adminorgtype", orgType(1040L), "bsed", EFF, "establishmentdate", EFF, "enable", "1")}, 0L);
        DynamicObject added = new HRBaseServiceHelper("haos_adminorgdetail").queryOne(15L);
        DynamicObject bill = obj("homs_orgfastchgadd", "billno", "F2", "billtype", "2", "adminorg", added,
                "parentorg", added.get("parentorg"), "changetype", ref("haos_orgchangetype", 1010L), "changescene",
                saved(obj("haos_changescene", "id", 1010L, "orgchangetype", ref("haos_orgchangetype", 1010L))),
                "adminorgtype", added.get("adminorgtype"), "name", new OrmLocaleValue("Org15"), "number", "N15", "index", 1, "effdt", EFF,
                "establishmentdate", EFF, "org", ref("bos_org", 1L), "creator", ref("bos_user", 1L));
        OperateOption option = OperateOption.create();
        option.setVariableValue("isDisable", "true");
        OperationResult result = OperationServiceHelper.executeOperate("save", "homs_orgfastchgadd",
                new DynamicObject[]{bill}, option);

        assertTrue(result.isSuccess(), result.getAllErrorOrValidateInfo().stream().map(i -> i.getMessage())
                .collect(java.util.stream.Collectors.joining(";")));
        assertEquals(B, new HRBaseServiceHelper("haos_adminorgdetail").queryOne(15L).getLong("parentorg.id"));
        // After the save, 15 has datastatus "1" and parent B, and no change message is written.
        assertEquals("1", new HRBaseServiceHelper("haos_adminorgdetail").queryOne(15L).getString("datastatus"));
        assertEquals(0, all("haos_orgchangemsg").length);
        // The strategy record is checked only after the pools are idle.
        assertTrue(ThreadPools.awaitIdle(20000));
        DynamicObject strategy = all("haos_orgstrategy")[0];
        // Joins team, parent and enable: org 15 under 12 (B) with enable "0" reads 15>12:0.
        assertEquals("15>12:0", strategy.getLong("orgteam") + ">" + strategy.getLong("parent") + ":" + strategy.getString("enable"));
    }

    /** The page of the change as the fast-change page asks for its save, with the threshold of subordinates. */
    private static BillView saveFromPage(DynamicObject bill, String threshold) {
        // The threshold is the stored value of the config param effectSubordinateThreshHold, saved
        // before the page asks.
        InMemoryStore.save(obj("haos_odcconfigparam", "number", "effectSubordinateThreshHold", "value", threshold));
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(bill.getDataEntityType().getName());
        BillView view = new BillView(new BillModel(bill), parameter);
        // showConfirm either saves at once or opens a confirmation, depending on the threshold, as
        // the two tests below show.
        AsyncEffectingReformHelper.showConfirm("save_donothing", view, view.getModel(), new AbstractFormPlugin() {
        }, bill);
        return view;
    }

    @Test
    void withSubordinatesUpToTheThresholdThePageSavesAtOnce() {
        // D is C's only subordinate, so a threshold of 1 lets the page save at once: there is no
        // confirmation, C moves under B, a form for C is shown and the page closes.
        BillView view = saveFromPage(parentChange(C, B), "1");

        assertTrue(view.getConfirms().isEmpty());
        assertEquals(B, new HRBaseServiceHelper("haos_adminorgdetail").queryOne(C).getLong("parentorg.id"));
        assertEquals(C, ((BillShowParameter) view.getShownForms().get(0)).getPkId());
        assertTrue(view.isClosed());
    }

    @Test
    void withMoreSubordinatesThePageAsksForTheAsyncSave() {
        // With threshold 0, C's one subordinate is over the limit, so the page opens save_confirm
        // and saves nothing: C keeps parent A and no batch rows exist.
        BillView view = saveFromPage(parentChange(C, B), "0");

        assertEquals("save_confirm", view.getConfirms().get(0).listener.getCallBackId());
        assertEquals(A, new HRBaseServiceHelper("haos_adminorgdetail").queryOne(C).getLong("parentorg.id"));
        assertEquals(0, all("homs_batchorgentity").length);
    }

    /** The operate task of the async effect once it has ended (savestatus 2 or 3), waiting up to 20 s. */
    private static DynamicObject finishedTask() {
        // 200 tries 100 ms apart give up to 20 s. A task counts only when it is the only one in
        // the store and its savestatus is "2" or "3".
        for (int i = 0; i < 200; i++) {
            DynamicObject[] tasks = all("homs_orgoperatetask");
            if (tasks.length == 1 && ("2".equals(tasks[0].getString("savestatus")) || "3".equals(tasks[0].getString("savestatus")))) {
                return tasks[0];
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as an IllegalStateException instead of being
                // swallowed.
                throw new IllegalStateException(e);
            }
        }
        throw new AssertionError("the async effect did not end");
    }

    @Test
    void aParentInChangeStopsTheSave() {
        // A stored task on A with savestatus "1" and A's long number, which is a prefix of C's,
        // makes the save of a change of C fail, and C stays under A.
        InMemoryStore.save(obj("homs_orgoperatetask", "adminorgid", ref("haos_adminorgdetail", A), "structlongnumber", "100000000011",
                "savestatus", "1"));
        OperationResult result = OperationServiceHelper.executeOperate("save", "homs_orgfastchgparent",
                new DynamicObject[]{parentChange(C, B)}, null);

        assertFalse(result.isSuccess());
        assertEquals(A, new HRBaseServiceHelper("haos_adminorgdetail").queryOne(C).getLong("parentorg.id"));
    }
}
