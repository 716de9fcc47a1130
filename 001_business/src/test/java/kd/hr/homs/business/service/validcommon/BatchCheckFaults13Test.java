package kd.hr.homs.business.service.validcommon;

import static kd.hr.homs.business.service.validcommon.BatchCheckFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.InMemoryStore;

/** Single-row and batch checks: faults found in the second review. */
class BatchCheckFaults13Test {
    private DynamicObject rd;
    private DynamicObject bill;

    @BeforeEach
    void world() {
        reset();
        rd = org(2001L, "研发中心", org(BU, "集团总部", null, 1010L), 1040L);
        bill = bill(9001L);
    }

    private static void structLine(DynamicObject row, DynamicObject project, DynamicObject parent) {
        DynamicObject kept = InMemoryStore.loadById("homs_batchorgentity", row.getLong("id"));
        DynamicObject line = kept.getDynamicObjectCollection("struct_project_entry").addNew();
        line.set("struct_project", project);
        line.set("struct_parent_org", parent);
        InMemoryStore.save(kept);
    }

    @Test
    void rowWithTwoStructureLinesReportsAnOwnBillCycleOnce() {
        DynamicObject a = org(2005L, "甲部", rd, 1040L);
        DynamicObject b = org(2006L, "乙部", rd, 1040L);
        DynamicObject ra = row(bill, "info", a, "甲部", rd);
        DynamicObject rb = row(bill, "info", b, "乙部", rd);
        saved(bill);
        DynamicObject one = save("haos_structproject", "id", 7001L, "name", "项目一", "effdt", d("2020-01-01"));
        DynamicObject two = save("haos_structproject", "id", 7002L, "name", "项目二", "effdt", d("2020-01-01"));
        structLine(ra, one, b);
        structLine(ra, two, rd);
        structLine(rb, one, a);
        List<String> messages = checkRow(bill, ra, "info");
        assertEquals(1, count(messages, "在项目一中，不能选择本单中自己的下级组织为上级组织"), messages.toString());
    }
}
