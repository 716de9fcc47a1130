/*
 * Checks that OrgBatchBillSaveHelper writes each bill entry as a row of the batch change entity,
 * keyed by billid. Merge entries expand into one row per source org plus one for the target. Info
 * entries give one row carrying the new name. Rows already stored for the bill are replaced, not
 * kept.
 */
package kd.hr.homs.business.service.orgbatch;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.InMemoryStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.homs.business.service.batchservice.BatchPageFixture;

class BatchPageBillSaveTest {

    @BeforeEach
    void setUp() {
        BatchPageFixture.reset();
        BatchPageFixture.org(1, "Root", 0, 1010);
        BatchPageFixture.org(2, "Sales", 1, 1040);
        BatchPageFixture.org(3, "Plant", 1, 1040);
        BatchPageFixture.org(6, "Merged", 1, 1040);
    }

    /**
     * Loads the stored org by id, as the bill's base data fields expect a full org object.
     */
    private static DynamicObject stored(long id) {
        return new HRBaseServiceHelper(BatchPageFixture.ORG).loadSingle(id);
    }

    @Test
    void entryRowsOfTheBillAreWrittenToTheStore() {
        // A row of bill 5 stored before the save, with aftermergeorgid 9; it must not survive the
        // save.
        DynamicObject old = BatchPageFixture.entry(5, 1070L, 9, 1);
        old.set("aftermergeorgid", 9L);
        InMemoryStore.save(old);
        DynamicObject bill = BatchPageFixture.bill(5, "A");
        DynamicObject merge = bill.getDynamicObjectCollection("entryentity_merge").addNew();
        // Two sources, Sales (2) and Plant (3), merge into Merged (6).
        merge.getDynamicObjectCollection("to_merge_org").addNew().set("fbasedataid", stored(2));
        merge.getDynamicObjectCollection("to_merge_org").addNew().set("fbasedataid", stored(3));
        merge.set("merge_target_org", stored(6));
        DynamicObject info = bill.getDynamicObjectCollection("entryentity_info").addNew();
        info.set("info_adminorg", stored(2));
        info.set("info_name", "Sales new");
        info.set("info_changetype", BatchPageFixture.ref("haos_changetype", 1030L));
        info.set("info_adminorgtype", stored(2).getDynamicObject("adminorgtype"));

        OrgBatchBillSaveHelper.getInstance().orgBatchBillSave(bill);

        DynamicObject[] rows = new HRBaseServiceHelper(BatchPageFixture.ENTITY).query(
                "changetype,beforemergeorgid,aftermergeorgid,adminorg,name,mergesplitstatus", new QFilter("billid", "=", 5L).toArray());
        // Renders each row as changetype:before>after@adminorg name status; unset ids come out as
        // 0, and sorting removes order dependence.
        List<String> got = Arrays.stream(rows).map(r -> r.getLong("changetype") + ":" + r.getLong("beforemergeorgid") + ">"
                + r.getLong("aftermergeorgid") + "@" + r.getLong("adminorg") + " " + r.getString("name") + " " + r.getString("mergesplitstatus"))
                .sorted().collect(Collectors.toList());
        // The merge gives 2>6 and 3>6 for the sources and 0>6@6 for the target; no row ends in >9,
        // proving the old row was removed.
        assertEquals(Arrays.asList("1030:0>0@2 Sales new 2", "1070:0>6@6 Merged 2", "1070:2>6@2 Sales 2", "1070:3>6@3 Plant 2"), got);
    }
}
