/*
 * Runs DeleteOrgBatchEntityTask over batch-page rows seeded through BatchPageFixture and checks
 * which rows and orgs remain. Each row belongs to bill 1 and carries a change type, an org, a
 * merge/split status and a modify time. addedOrg stores an org together with its structure row. In
 * these cases, old rows with status "0" and type 1010 are removed. An org those rows added
 * disappears only when no remaining row still refers to it.
 */
package kd.hr.homs.business.service.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.InMemoryStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.homs.business.service.batchservice.BatchPageFixture;

class BatchPageDeleteEntityTaskTest {
    /**
     * Reads the batch entity after the task has run, to list the ids of the rows that are left.
     */
    private final HRBaseServiceHelper entries = new HRBaseServiceHelper(BatchPageFixture.ENTITY);

    @BeforeEach
    void setUp() {
        BatchPageFixture.reset();
    }

    private void row(long id, long changeType, long orgId, String status, Date modified) {
        DynamicObject row = InMemoryStore.newObject(BatchPageFixture.ENTITY);
        row.set("id", id);
        row.set("billid", 1L);
        row.set("changetype", BatchPageFixture.ref("haos_changetype", changeType));
        row.set("adminorg", BatchPageFixture.ref(BatchPageFixture.ORG, orgId));
        row.set("mergesplitstatus", status);
        row.set("modifytime", modified);
        InMemoryStore.save(row);
    }

    private void addedOrg(long id) {
        // Each added org also gets a haos_adminorgstruct row, which the task removes along with
        // the org.
        BatchPageFixture.org(id, "new" + id, 0, 1040);
        DynamicObject struct = InMemoryStore.newObject("haos_adminorgstruct");
        struct.set("adminorg", BatchPageFixture.ref(BatchPageFixture.ORG, id));
        InMemoryStore.save(struct);
    }

    @Test
    void removesStaleRowsAndTheOrgsOnlyTheyAdded() {
        Date old = BatchPageFixture.d("2020-01-01");
        addedOrg(501);
        addedOrg(502);
        addedOrg(504);
        BatchPageFixture.org(503, "kept", 0, 1040);
        // Rows 1 and 2 are old with status "0" and are removed. Row 3 has status "2", row 4 has
        // type 1030 and status "1", and row 5 has just been modified, so those three stay.
        row(1, 1010L, 501, "0", old);
        row(2, 1010L, 502, "0", old);
        row(3, 1010L, 502, "2", old);
        row(4, 1030L, 503, "1", old);
        row(5, 1010L, 504, "0", new Date());

        // The task runs with the current request context and an empty parameter map.
        new DeleteOrgBatchEntityTask().execute(RequestContext.get(), new HashMap<>());

        List<Long> left = Arrays.stream(entries.query("id", null)).map(r -> r.getLong("id")).sorted().collect(Collectors.toList());
        // The remaining ids are sorted before comparison, because the query order is not fixed.
        assertEquals(Arrays.asList(3L, 5L), left);
        HRBaseServiceHelper orgs = new HRBaseServiceHelper(BatchPageFixture.ORG);
        assertNull(orgs.queryOne(501L));
        assertNotNull(orgs.queryOne(502L));
        assertNotNull(orgs.queryOne(503L));
        assertNotNull(orgs.queryOne(504L));
        // Of three structure rows, only org 501's goes; 502 is still referenced by row 3, and 504
        // by the fresh row 5.
        assertEquals(2, new HRBaseServiceHelper("haos_adminorgstruct").query("adminorg", null).length);
    }

    @Test
    void rowTooNewStays() {
        addedOrg(601);
        // A row modified one minute ago counts as too new, so neither it nor org 601 is removed.
        row(1, 1010L, 601, "0", new Date(System.currentTimeMillis() - 60_000L));
        new DeleteOrgBatchEntityTask().execute(RequestContext.get(), new HashMap<>());
        assertEquals(1, entries.query("id", null).length);
        assertNotNull(new HRBaseServiceHelper(BatchPageFixture.ORG).queryOne(601L));
    }
}
