/*
 * Checks that OrgBatchChgMsgSendHelper.sendMsg stores one org change message per entry row of each
 * bill passed. Each message carries the operation name and the bill's effective date. Entry rows
 * are found by billid, so only bills in the argument produce messages. A bill passed twice yields
 * its messages once.
 */
package kd.hr.homs.business.service.orgbatch;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.InMemoryStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.homs.business.service.batchservice.BatchPageFixture;

class BatchPageMsgSendTest {

    @BeforeEach
    void setUp() {
        BatchPageFixture.reset();
    }

    /**
     * Stores a bare entry row that links a bill to an org by billid, which is how sendMsg finds
     * the rows.
     */
    private void entry(long billId, long orgId) {
        DynamicObject row = InMemoryStore.newObject(BatchPageFixture.ENTITY);
        row.set("billid", billId);
        row.set("adminorg", BatchPageFixture.ref(BatchPageFixture.ORG, orgId));
        row.set("changetype", BatchPageFixture.ref("haos_changetype", 1030L));
        InMemoryStore.save(row);
    }

    @Test
    void oneMessagePerEntryOfTheBillsWithTheBillsEffectiveDate() {
        DynamicObject first = BatchPageFixture.bill(1, "C");
        DynamicObject second = BatchPageFixture.bill(2, "C");
        // Only the second bill gets a different effective date, and it is saved again so the
        // stored bill carries it.
        second.set("effdt", BatchPageFixture.d("2026-03-01"));
        InMemoryStore.save(second);
        // Bill 3 has an entry row for org 31 but is not passed, so org 31 must get no message.
        BatchPageFixture.bill(3, "C");
        entry(1, 11);
        entry(1, 12);
        entry(2, 21);
        entry(3, 31);

        // first appears twice; the count of 3 below shows its two entries are sent once each.
        OrgBatchChgMsgSendHelper.sendMsg(new DynamicObject[] {first, second, first}, "audit");

        DynamicObject[] msgs = new HRBaseServiceHelper("haos_orgchangemsg").query("adminorg,bsed,operation", null);
        // Collectors.toMap throws on a duplicate org key, so building the map also proves no org
        // got two messages.
        Map<Long, String> bsedByOrg = Arrays.stream(msgs).collect(Collectors.toMap(m -> m.getLong("adminorg"),
                m -> m.getString("operation") + "@" + m.getDate("bsed").getTime()));
        String firstDay = "audit@" + BatchPageFixture.d("2026-01-01").getTime();
        assertEquals(3, msgs.length);
        assertEquals(firstDay, bsedByOrg.get(11L));
        assertEquals(firstDay, bsedByOrg.get(12L));
        assertEquals("audit@" + BatchPageFixture.d("2026-03-01").getTime(), bsedByOrg.get(21L));
    }
}
