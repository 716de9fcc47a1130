/*
 * Tests the position bill operations save, change and futuremodify on the bill entity, and
 * importrevise on the position entity itself, all run through OperationServiceHelper. Helpers
 * store position versions with their dates and data status, build bills that point at a version
 * through hisnewversion, run an operation and read back versions, bills, reporting relations and
 * change messages. As these tests expect, status "1" marks the version in force, "0" a pending
 * future version, "2" an ended one and "-2" a revoked one. The store is reset before each test.
 */
package kd.hr.homs.opplugin.web.position;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.InMemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** The position bill operations run through the host as registered in opplugins.properties. */
class PositionBillOpTest {
    private static final String BILL = "homs_positionbill";
    private static final String POS = "hbpm_positionhr";
    /**
     * Open end date used by every version that has no end.
     */
    private static final Date MAX = d("2999-12-31");

    @BeforeEach
    void reset() {
        InMemoryStore.reset();
    }

    private static Date d(String day) {
        // Midnight in the default zone; the assertions compare Date values with equals, so the
        // operations must store day starts in that zone.
        return Date.from(LocalDate.parse(day).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    private static Date today(int plusDays) {
        // Days relative to today, e.g. today(-1) is yesterday's midnight.
        return d(LocalDate.now().plusDays(plusDays).toString());
    }

    /** A stored version of position boid (number "P" + boid, work role boid * 10). */
    private static void version(long id, long boid, String name, Date bsed, Date bsled, String dataStatus) {
        DynamicObject v = InMemoryStore.newObject(POS);
        v.set("id", id);
        v.set("boid", boid);
        v.set("name", name);
        v.set("number", "P" + boid);
        v.set("enable", "1");
        // Work role is boid * 10, so position 1 has role 10, which the relation test looks up.
        v.set("workrole", boid * 10);
        v.set("bsed", bsed);
        v.set("bsled", bsled);
        v.set("datastatus", dataStatus);
        v.set("iscurrentversion", "0");
        InMemoryStore.save(v);
    }

    /**
     * hisnewversion is the id of the version the bill acts on, or 0 for a new position; billno is
     * "B-" plus the name.
     */
    private static DynamicObject bill(long hisNewVersion, String name, Date bsed) {
        DynamicObject bill = InMemoryStore.newObject(BILL);
        bill.set("billno", "B-" + name);
        bill.set("hisnewversion", hisNewVersion);
        bill.set("name", name);
        bill.set("bsed", bsed);
        return bill;
    }

    private static OperationResult run(String op, String entity, OperateOption option, DynamicObject... data) {
        return OperationServiceHelper.executeOperate(op, entity, data, option);
    }

    /**
     * Asserts exactly one match, so duplicates or missing records fail here.
     */
    private static DynamicObject one(String entity, String field, Object value) {
        List<DynamicObject> found = InMemoryStore.load(entity, new QFilter[] {new QFilter(field, "=", value)}, null);
        assertEquals(1, found.size());
        return found.get(0);
    }

    private static List<String> messages(OperationResult result) {
        return result.getAllErrorOrValidateInfo().stream().map(OperateErrorInfo::getMessage).collect(Collectors.toList());
    }

    /**
     * Change types in the order the store returns the messages.
     */
    private static List<String> sentChanges() {
        return InMemoryStore.load("hbpm_positionchgmsg", null, null).stream().map(m -> m.getString("changetype")).collect(Collectors.toList());
    }

    @Test
    void saveFillsDefaultsCreatesThePositionAndSendsTheChange() {
        // No start date is given; save is expected to set it to today, together with enable "1"
        // and status "1".
        DynamicObject bill = bill(0L, "Clerk", null);
        bill.set("number", "P9");
        bill.set("adminorg", 100L);
        assertTrue(run("save", BILL, null, bill).isSuccess());

        DynamicObject position = one(POS, "number", "P9");
        assertEquals(Arrays.asList("Clerk", "1", "1", today(0)), Arrays.asList(position.getString("name"),
                position.getString("enable"), position.getString("datastatus"), position.getDate("bsed")));
        // A new position's first version uses its own id as its boid.
        assertEquals(position.getLong("id"), position.getLong("boid"));
        assertEquals("B-Clerk", one(BILL, "number", "P9").getString("billno"));
        // The "add" message refers to the position by boid.
        assertEquals(position.getLong("boid"), one("hbpm_positionchgmsg", "changetype", "add").getLong("position"));
    }

    @Test
    void saveRefusesABillWithoutNameOrWithAUsedNumber() {
        // P1 is already used, and the bill also has no name.
        version(11L, 1L, "A", d("2020-01-01"), MAX, "1");
        DynamicObject bill = bill(0L, null, null);
        bill.set("number", "P1");
        bill.set("adminorg", 100L);
        OperationResult result = run("save", BILL, null, bill);

        assertFalse(result.isSuccess());
        // Both checks report, in order: missing name, then the used number "P1".
        assertEquals(Arrays.asList("请填写岗位名称。", "岗位编码“P1”已被使用。"), messages(result));
        // A refused save writes nothing: still only the seeded position and no bill.
        assertEquals(1, InMemoryStore.load(POS, null, null).size());
        assertTrue(InMemoryStore.load(BILL, null, null).isEmpty());
    }

    @Test
    void propertyChangeEndsTheVersionInForceAndAddsTheBillsVersion() {
        version(11L, 1L, "A", d("2020-01-01"), MAX, "1");
        // Changes version 11, in force since 2020, with effect from today.
        assertTrue(run("change", BILL, null, bill(11L, "B", today(0))).isSuccess());

        DynamicObject old = one(POS, "id", 11L);
        // The old version ends yesterday and becomes ended ("2"), so the two ranges meet without a
        // gap.
        assertEquals(Arrays.asList(today(-1), "2"), Arrays.asList(old.getDate("bsled"), old.getString("datastatus")));
        DynamicObject current = one(POS, "datastatus", "1");
        // The new version keeps boid 1 and number P1, takes the bill's name and runs from today to
        // MAX.
        assertEquals(Arrays.asList(1L, "B", "P1", today(0), MAX), Arrays.asList(current.getLong("boid"), current.getString("name"),
                current.getString("number"), current.getDate("bsed"), current.getDate("bsled")));
        assertEquals(Arrays.asList("change"), sentChanges());
    }

    @Test
    void aFutureVersionRefusesAPropertyChangeButNotARelationChange() {
        // Version 11 ends at today+9; pending version 12 starts at today+10.
        version(11L, 1L, "A", d("2020-01-01"), today(9), "1");
        version(12L, 1L, "B", today(10), MAX, "0");
        DynamicObject bill = bill(11L, "C", today(0));
        // A reporting-relation row with type 5 and parent 70.
        DynamicObject row = bill.getDynamicObjectCollection("entryentity").addNew();
        row.set("reportingtype", 5L);
        row.set("parent", 70L);

        OperationResult refused = run("change", BILL, null, bill);
        assertFalse(refused.isSuccess());
        // The refusal names the position by its in-force name "A".
        assertEquals(Arrays.asList("岗位“A”存在待生效的版本，不能变更。"), messages(refused));

        OperateOption relationChange = OperateOption.create();
        // The same bill, flagged as a relation change through the option, passes the
        // pending-version check.
        relationChange.setVariableValue("changetype", "relationchange");
        assertTrue(run("change", BILL, relationChange, bill).isSuccess());
        // A relation change adds no position version: still the two seeded ones.
        assertEquals(2, InMemoryStore.load(POS, null, null).size());
        // The relation is keyed by work role 10, i.e. position 1's boid * 10.
        DynamicObject relation = one("hbpm_reportingrelation", "role", 10L);
        assertEquals(Arrays.asList(70L, 5L), Arrays.asList(relation.getLong("parent"), relation.getLong("reportingtype")));
    }

    @Test
    void futureModifyRevokesThePendingVersionAndAppliesTheNewOne() {
        version(11L, 1L, "A", d("2020-01-01"), today(9), "1");
        version(12L, 1L, "B", today(10), MAX, "0");
        // Modifies pending version 12 and moves its start to today+20.
        assertTrue(run("futuremodify", BILL, null, bill(12L, "C", today(20))).isSuccess());

        assertEquals("-2", one(POS, "id", 12L).getString("datastatus"));
        // The version in force is extended to the day before the new start (today+19).
        assertEquals(today(19), one(POS, "id", 11L).getDate("bsled"));
        DynamicObject next = one(POS, "datastatus", "0");
        assertEquals(Arrays.asList("C", today(20), MAX), Arrays.asList(next.getString("name"), next.getDate("bsed"), next.getDate("bsled")));
        // The revoke message is sent before the change message.
        assertEquals(Arrays.asList("revoke", "change"), sentChanges());
    }

    @Test
    void futureModifyOfTwoBillsRevokesThePendingVersionOfEachPosition() {
        version(11L, 1L, "A", d("2020-01-01"), today(9), "1");
        version(12L, 1L, "B", today(10), MAX, "0");
        version(21L, 2L, "D", d("2020-01-01"), today(9), "1");
        version(22L, 2L, "E", today(10), MAX, "0");
        // Two bills in one call; each position's own pending version must be revoked, checked here
        // on the second position.
        assertTrue(run("futuremodify", BILL, null, bill(12L, "C", today(20)), bill(22L, "F", today(20))).isSuccess());

        assertEquals("-2", one(POS, "id", 22L).getString("datastatus"));
        assertEquals(today(19), one(POS, "id", 21L).getDate("bsled"));
    }

    @Test
    void reviseImportTakesDatesFromTheStoredVersionOrKeepsAnEarlierStart() {
        // Position 1 has an ended 2020 version and one in force from 2021; position 2 has one
        // version from 2021.
        version(11L, 1L, "A", d("2020-01-01"), d("2020-12-31"), "2");
        version(12L, 1L, "B", d("2021-01-01"), MAX, "1");
        version(21L, 2L, "C", d("2021-01-01"), MAX, "1");
        // Edits version 11: new name and number, start moved to 2020-03-01, first start
        // 2020-01-01.
        DynamicObject reset = InMemoryStore.loadById(POS, 11L);
        reset.set("name", "A1");
        reset.set("number", "X");
        reset.set("firstbsed", d("2020-01-01"));
        reset.set("bsed", d("2020-03-01"));
        // Version 21 gets a start (2020-06-01) earlier than both its first start and its stored
        // start.
        DynamicObject kept = InMemoryStore.loadById(POS, 21L);
        kept.set("name", "C1");
        kept.set("firstbsed", d("2021-06-01"));
        kept.set("bsed", d("2020-06-01"));
        assertTrue(run("importrevise", POS, null, reset, kept).isSuccess());

        DynamicObject a = one(POS, "id", 11L);
        // A's name is taken, but its number, status and dates come back from the stored version,
        // so the edited start 2020-03-01 is dropped.
        assertEquals(Arrays.asList("A1", "P1", "2", d("2020-01-01"), d("2020-12-31")), Arrays.asList(a.getString("name"),
                a.getString("number"), a.getString("datastatus"), a.getDate("bsed"), a.getDate("bsled")));
        DynamicObject b = one(POS, "id", 21L);
        // C keeps the name and the earlier start 2020-06-01 in place of the stored 2021-01-01; the
        // end stays MAX.
        assertEquals(Arrays.asList("C1", d("2020-06-01"), MAX), Arrays.asList(b.getString("name"), b.getDate("bsed"), b.getDate("bsled")));
    }
}
