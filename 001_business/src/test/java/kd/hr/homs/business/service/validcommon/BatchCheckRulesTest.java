/*
 * Each test starts from world(): a group root, a department rd under it, and bill 9001 with one
 * add row, 产品部, which must pass. A test then adds a failing row or data, and assertOnly checks
 * that no message names the passing row and that exactly one message holds all the failing parts.
 * Tests that clear the add tab add an info, parent or disable row named 产品部 instead, so there is
 * still a passing row. structLine edits the stored row records, so it runs only after saved.
 */
package kd.hr.homs.business.service.validcommon;

import static kd.hr.homs.business.service.validcommon.BatchCheckFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Timestamp;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.InMemoryStore;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/** Each check family on a bill with a row that passes and a row that fails. */
class BatchCheckRulesTest {
    private DynamicObject root;
    private DynamicObject rd;
    private DynamicObject bill;

    /**
     * Runs reset before each test, so the store and parameters are not shared between tests.
     */
    @BeforeEach
    void world() {
        reset();
        root = org(BU, "集团总部", null, 1010L);
        rd = org(2001L, "研发中心", root, 1040L);
        bill = bill(9001L);
        row(bill, "add", 3001L, "产品部", rd);
    }

    /**
     * Both counts are checked on the same message list; failing parts must all sit in a single
     * message.
     */
    private void assertOnly(List<String> messages, String... failing) {
        assertEquals(0, count(messages, "产品部"), messages.toString());
        assertEquals(1, count(messages, failing), messages.toString());
    }

    @Test
    void namesForbidSeparatorsAndDuplicatesInTheBill() {
        // The underscore in the name is the separator the name check refuses.
        row(bill, "add", 3002L, "市场_部", rd);
        // Two rows named 设计部 in one bill; the whole-bill run is only asserted for the separator
        // message.
        DynamicObject dup = row(bill, "add", 3003L, "设计部", rd);
        row(bill, "add", 3004L, "设计部", rd);
        List<String> messages = check(saved(bill));
        assertOnly(messages, "[市场_部]：行政组织[简体中文]名称不允许有特殊的分隔符");

        // Checked alone, the duplicate row is reported against the other 设计部 row in the bill.
        assertEquals(1, count(checkRow(bill, dup, "add"), "[研发中心]下已存在简体中文名称[设计部]"));
        // Checked alone, the first add row, 产品部, finds no clash.
        assertEquals(0, count(checkRow(bill, bill.getDynamicObjectCollection("entryentity_add").get(0), "add"), "已存在"));
    }

    @Test
    void parentToBeDisabledIsRefusedUnlessTheParameterAllowsIt() {
        // The parent's tobedisableflag is true, so adding under it is refused by default.
        DynamicObject closing = org(2010L, "待停中心", root, 1040L, "tobedisableflag", true);
        row(bill, "add", 3002L, "质量部", closing);
        assertOnly(check(saved(bill)), "[质量部]：上级行政组织[待停中心]为待停用组织，不能在该组织下新增组织");

        // With the app parameter set for BU, the same stored rows are checked again without
        // saving; 质量部 then has no message.
        SystemParamServiceHelper.setAppParameter("homs-app", BU, "allowtobedisablechg", true);
        assertEquals(0, count(check(bill), "质量部"));
    }

    @Test
    void parentThatIsALiveSubordinateMakesACycle() {
        DynamicObject team = org(2005L, "调度部", rd, 1040L);
        DynamicObject sub = org(2007L, "调度一组", team, 1040L);
        // A live cooperation relation of type 1010 records sub as a subordinate of team.
        save("haos_orgteamcooprel", "org", sub, "cooporgteam", team, "coopreltype", 1010L, "enable", "1",
                "datastatus", "1", "initstatus", "2", "iscurrentversion", "0", "bsed", d("2020-01-01"), "bsled", d("2999-12-31"));
        bill.getDynamicObjectCollection("entryentity_add").clear();
        row(bill, "parent", org(2006L, "产品部", rd, 1040L), "产品部", org(2008L, "市场中心", root, 1040L));
        // Moving team under sub, its own subordinate, closes a cycle; the 产品部 row moves to 市场中心
        // and passes.
        row(bill, "parent", team, "调度部", sub);
        assertOnly(check(saved(bill)), "[调度部]：不能选择", "下级行政组织为上级行政组织");
    }

    @Test
    void structureParentsMayNotFormACycleInTheBill() {
        // 丙部 comes first and has no cycle, so its line is also searched in open bills (there are none).
        DynamicObject c = row(bill, "info", org(2004L, "丙部", rd, 1040L), "丙部", rd);
        DynamicObject a = org(2005L, "甲部", rd, 1040L);
        DynamicObject b = org(2006L, "乙部", rd, 1040L);
        DynamicObject ra = row(bill, "info", a, "甲部", rd);
        DynamicObject rb = row(bill, "info", b, "乙部", rd);
        saved(bill);
        DynamicObject project = save("haos_structproject", "id", 7001L, "name", "项目一", "effdt", d("2020-01-01"));
        // 丙部 is under rd in the project, with no cycle.
        structLine(c, project, rd);
        // 甲部 is under 乙部 and 乙部 is under 甲部 in the same project, so both rows form one cycle, and
        // exactly one message names 甲部.
        structLine(ra, project, b);
        structLine(rb, project, a);
        assertOnly(check(bill), "[甲部]：在项目一中，不能选择本单中自己的下级组织为上级组织");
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
        // ra has two lines: under 乙部 in project one and under rd in project two; only project one
        // holds the cycle with rb, and it is reported once.
        structLine(ra, one, b);
        structLine(ra, two, rd);
        structLine(rb, one, a);
        List<String> messages = checkRow(bill, ra, "info");
        assertEquals(1, count(messages, "在项目一中，不能选择本单中自己的下级组织为上级组织"), messages.toString());
    }

    @Test
    void newOrgWithoutAdminOrgDoesNotBreakTheRowCheck() {
        // A new org has no adminorg yet; its structure line must not stop the check of the other
        // row.
        DynamicObject added = row(bill, "add", null, "新设部", rd);
        DynamicObject rc = row(bill, "info", org(2004L, "丙部", rd, 1040L), "丙部", rd);
        saved(bill);
        DynamicObject project = save("haos_structproject", "id", 7001L, "name", "项目一", "effdt", d("2020-01-01"));
        structLine(added, project, rd);
        structLine(rc, project, rd);
        assertEquals(0, count(checkRow(bill, rc, "info"), "丙部"));
    }

    @Test
    void structureLineWithoutProjectDoesNotBreakTheBillCheck() {
        DynamicObject rc = row(bill, "info", org(2004L, "丙部", rd, 1040L), "丙部", rd);
        saved(bill);
        // A structure line with a null project must give no message in either the whole-bill or
        // the single-row check.
        structLine(rc, null, rd);
        assertEquals(0, count(check(bill), "丙部"));
        assertEquals(0, count(checkRow(bill, rc, "info"), "丙部"));
    }

    /** The row as kept by the bill's edit page (status "0"), with a structure project line under the parent. */
    private static void structLine(DynamicObject row, DynamicObject project, DynamicObject parent) {
        // Loads the stored copy by the tab row's id, so saved must have run; status "0" marks it
        // as kept by the edit page.
        DynamicObject kept = InMemoryStore.loadById("homs_batchorgentity", row.getLong("id"));
        kept.set("mergesplitstatus", "0");
        DynamicObject line = kept.getDynamicObjectCollection("struct_project_entry").addNew();
        line.set("struct_project", project);
        line.set("struct_parent_org", parent);
        InMemoryStore.save(kept);
    }

    @Test
    void groupMayNotSitUnderADepartment() {
        // Type 1010 is a group placed under rd, which has department type 1040.
        row(bill, "add", 3002L, "华东集团", rd, "adminorgtype", ref("haos_adminorgtype", 1010L));
        assertOnly(check(saved(bill)), "华东集团", "行政组织类型[集团]的上级行政组织类型只能为[集团]、[区域]");
    }

    @Test
    void groupAddedUnderADepartmentInAnOpenBillIsReported() {
        DynamicObject team = org(2005L, "调度部", rd, 1040L);
        DynamicObject open = bill(9002L);
        // Status "B" keeps bill 9002 open; its row adds a group under 调度部.
        open.set("billstatus", "B");
        row(open, "add", 3009L, "华南集团", team, "adminorgtype", ref("haos_adminorgtype", 1010L));
        saved(open);
        // Changing 调度部 in this bill is reported because of the open bill's row under it.
        row(bill, "info", team, "调度部", rd);
        assertOnly(check(saved(bill)), "[调度部]", "目前有在途单[B9002]数据不满足");
    }

    @Test
    void effectDateMayNotPrecedeEstablishment() {
        // The establishment date 2024-06-01 is after the effect date 2024-01-01.
        row(bill, "add", 3002L, "质量部", rd, "establishmentdate", d("2024-06-01"));
        assertOnly(check(saved(bill)), "[质量部]：组织调整生效日期不能早于本行政组织的成立日期2024-06-01");
    }

    @Test
    void orgWithAnUnfinishedTaskIsRefused() {
        bill.getDynamicObjectCollection("entryentity_add").clear();
        DynamicObject busy = org(2005L, "调度部", rd, 1040L);
        // A task with savestatus "1" on 调度部 marks it as still changing.
        save("homs_orgoperatetask", "adminorgid", busy, "savestatus", "1", "structlongnumber", busy.getString("structlongnumber"));
        row(bill, "info", org(2006L, "产品部", rd, 1040L), "产品部", rd);
        row(bill, "info", busy, "调度部", rd);
        assertOnly(check(saved(bill)), "该组织正在执行变更");
    }

    @Test
    void orgInAnotherOpenBillIsNotFeasible() {
        bill.getDynamicObjectCollection("entryentity_add").clear();
        DynamicObject team = org(2005L, "调度部", rd, 1040L);
        row(bill, "info", org(2006L, "产品部", rd, 1040L), "产品部", rd);
        row(bill, "info", team, "调度部", rd);
        // Writes open bill B9002 straight into its tables, with an entry for org 2005 and change
        // type 1020, the second type reset saves.
        DBRoute haos = new DBRoute("haos");
        DB.update(haos, "insert into t_homs_orgchgbill (fid, fbillno, fbillstatus, feffdt) values (?, ?, ?, ?)",
                new Object[]{9002L, "B9002", "B", new Timestamp(EFFDT.getTime())});
        DB.update(haos, "insert into t_homs_orgchgbillentry (fid, fentryid, fadminorgid, fadminorgboid, fparentid, fnumber,"
                + " fname, fchangetypeid, ftobedisableflag) values (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                new Object[]{9002L, 9102L, 2005L, 2005L, 2008L, "N2005", "调度部", 1020L, "0"});
        assertOnly(check(saved(bill)), "[调度部]：已存在单据[B9002]的[调整上级]中，不允许同时对组织进行多种变动操作");
    }

    @Test
    void rootMayOnlyBeAGroupOrACompany() {
        // The root row has no parent and keeps the default type 1040, which the root rule refuses.
        row(bill, "info", root, "集团总部", null);
        assertOnly(check(saved(bill)), "根组织的行政组织类型只能为[集团]、[公司]");
    }

    @Test
    void numberInForceOnAnotherOrgIsRefused() {
        // N2001 is the number that org() gave rd, and it is in force over the whole period.
        row(bill, "add", 3002L, "质量部", rd, "number", "N2001");
        assertOnly(check(saved(bill)), "[质量部]：在[2024-01-01-至今]期间，行政组织编码已存在");
    }

    @Test
    void orgWithEnabledSubordinatesMayNotBeDisabled() {
        bill.getDynamicObjectCollection("entryentity_add").clear();
        DynamicObject team = org(2005L, "调度部", rd, 1040L);
        // An enabled child under 调度部 blocks disabling 调度部.
        org(2007L, "调度一组", team, 1040L);
        row(bill, "disable", org(2006L, "产品部", rd, 1040L), "产品部", rd);
        row(bill, "disable", team, "调度部", rd);
        assertOnly(check(saved(bill)), "[调度部]：[2024-01-01 - 至今]存在启用的下级行政组织[调度一组]");

        // Two add rows under 调度部 in the same bill; after saving again, both names appear in one
        // message.
        row(bill, "add", 3008L, "分析组", team);
        row(bill, "add", 3009L, "设计组", team);
        assertEquals(1, count(check(saved(bill)), "[调度部]：在本单中存在启用中的下级行政组织[分析组],[设计组] 不允许停用"));
    }

    @Test
    void baseDataMustBeUsableByTheBusinessUnit() {
        // createorg 200000 is a unit other than BU, so this org type is outside the unit's range.
        DynamicObject foreign = orgType(1090L, "外部部门", 1040L, 200000L);
        row(bill, "add", 3002L, "质量部", rd, "adminorgtype", foreign);
        assertOnly(check(saved(bill)), "行政组织类型[外部部门]不在业务单元[总部]的可用范围内");
    }

    @Test
    void orgWithAnEnabledPositionMayNotBeDisabled() {
        bill.getDynamicObjectCollection("entryentity_add").clear();
        DynamicObject team = org(2005L, "调度部", rd, 1040L);
        DynamicObject product = org(2006L, "产品部", rd, 1040L);
        row(bill, "disable", product, "产品部", rd);
        row(bill, "disable", team, "调度部", rd);
        // Only 调度部 has an enabled position; the position of 产品部 is disabled, so that row passes.
        save("hbpm_positionhr", "name", "调度员", "adminorg", team, "enable", "1", "datastatus", "1", "bsed", d("2020-01-01"), "bsled", d("2999-12-31"));
        save("hbpm_positionhr", "name", "产品经理", "adminorg", product, "enable", "0", "datastatus", "1", "bsed", d("2020-01-01"), "bsled", d("2999-12-31"));
        // With allowenabledposition false for BU, an enabled position blocks the disable.
        SystemParamServiceHelper.setAppParameter("homs-app", BU, "allowenabledposition", false);
        assertOnly(check(saved(bill)), "[调度部]：存在启用中的岗位，不允许停用");
    }
}
