/*
 * Runs fast org change rows through the batch check that the fast-change save uses, and asserts on
 * the localized messages it returns. Each test rebuilds the in-memory store with reset() and a
 * two-level tree, 集团 1001 over 研发部 1002. It then adds the one condition under test: a running
 * operate task, a disabled org, a clashing number, cooperation relations, a pending bill in the
 * haos database, structure entries or a late establishment date. The check helper wraps the row in
 * an OrgBatchBillCheckContext with check type orgFastChg, and maps each returned bean to its text
 * in the odc-homs-business resource.
 */
package kd.hr.homs.business.service.orgfast;

import static kd.hr.homs.business.service.orgfast.FastChgFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.InMemoryStore;
import kd.hr.homs.business.service.helper.AdminOrgFastChgHelper;
import kd.hr.homs.business.service.validcommon.OrgBatchBillCheckContext;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckCacheModel;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckDto;
import kd.hr.homs.business.service.validcommon.StructCycleOrgBean;

class FastChgCheckTest {

    /**
     * Root org 1001 with no parent; its long number N1001 is the prefix of every other org's long
     * number in these tests.
     */
    private DynamicObject root;
    /**
     * 研发部 1002 under root, with long number N1001!N1002; it is the subject of most change rows.
     */
    private DynamicObject dept;

    @BeforeEach
    void setUp() {
        // reset() must run before org(), because org() loads org type 1040 and the business unit
        // that reset() saves.
        reset();
        root = org(1001L, "集团", null);
        dept = org(1002L, "研发部", root);
    }

    /** The row checked as the fast-change save checks it (check type orgFastChg). */
    private static List<String> check(DynamicObject row, String changeType) {
        OrgBatchCheckCacheModel cacheModel = new OrgBatchCheckCacheModel();
        cacheModel.setCheckType("orgFastChg");
        cacheModel.setChangeType(changeType);
        // The effect date is taken from the row's effdt, so date-bound checks use the same date
        // the change row carries.
        cacheModel.setEffectDate(row.getDate("effdt"));
        return new OrgBatchBillCheckContext(row, cacheModel).handle().stream()
                .map(bean -> bean.getMessage("odc-homs-business")).collect(Collectors.toList());
    }

    @Test
    void infoChangeUnderAParentInChangeIsRefused() {
        // The task sits on root, whose long number N1001 is a prefix of dept's, so an info change
        // of dept is blocked by its parent's running change.
        runningTask(root);
        List<String> messages = check(change("homs_orgfastchginfo", 1030L, dept, d("2024-01-01")), "info");
        // Exactly one message is expected, and it names the parent as name/number.
        assertEquals(1, messages.size(), messages.toString());
        assertTrue(messages.get(0).startsWith("因上级组织[集团/N1001]变更同步更新本组织的信息"), messages.toString());
    }

    @Test
    void anOrgWithAnUnfinishedOperateTaskIsRefused() {
        RequestContext.signIn(7L, "admin");
        // Tasks are created through the helper for two orgs, and one of them is dept itself; only
        // the first message is asserted.
        for (DynamicObject org : new DynamicObject[]{org(1003L, "财务部", root), dept}) {
            InMemoryStore.save(AdminOrgFastChgHelper.createNewOperateTaskDy(org, 1L));
        }
        List<String> messages = check(change("homs_orgfastchginfo", 1030L, dept, d("2024-01-01")), "info");
        assertTrue(messages.get(0).startsWith("该组织正在执行变更"), messages.toString());
    }

    @Test
    void aTaskBelowTheOrgIsReported() {
        // 一组 1003 gets long number N1001!N1002!N1003, below dept, so a parent change of dept
        // reports the lower org by name and number.
        runningTask(org(1003L, "一组", dept));
        List<String> messages = check(change("homs_orgfastchgparent", 1020L, dept, d("2024-01-01")), "parent");
        assertTrue(messages.get(0).startsWith("因本组织变更需要同步处理下级组织的信息，但是这些下级组织在组织[一组/N1003]"), messages.toString());
    }

    @Test
    void aDisabledOrgOrANumberInUseIsRefused() {
        dept.set("enable", "0");
        DynamicObject row = change("homs_orgfastchginfo", 1030L, dept, d("2024-01-01"));
        // N1001 is root's number, so the renamed row collides from its effective date on, and this
        // is a second fault besides the disabled org.
        row.set("number", "N1001");
        List<String> messages = check(row, "info");
        assertTrue(messages.contains("研发部已停用，不允许变更信息"), messages.toString());
        assertTrue(messages.contains("2024-01-01至今行政组织编码[N1001]已存在，请修改"), messages.toString());
    }

    @Test
    void aCooperationOrgDisabledInAnyVersionIsRefused() {
        // Only the 财务部 row with id and boid 1003 is disabled. The cooperation line points at team
        // id 2003 with boid 1003, so the refusal can only come from matching on boid.
        org(1003L, "财务部", root, "enable", "0");
        // the entry refers to an earlier version of the org (id 2003, boid 1003)
        List<String> messages = check(infoRowCooperatingWith(2003L), "info");
        assertTrue(messages.contains("[业务协作]对应的协作组织[财务部]已停用，请修改"), messages.toString());
    }

    @Test
    void aPendingBillEntryWithoutCooperationLinesLeavesTheCooperationCheckRunning() {
        DBRoute haos = new DBRoute("haos");
        // A pending bill (status B) whose only entry, 市场部 1005, has no cooperation lines; the info
        // change must still pass with no messages.
        DB.update(haos, "insert into t_homs_orgchgbill (fid, fbillno, fbillstatus) values (?, ?, ?)", new Object[]{9002L, "B9002", "B"});
        DB.update(haos, "insert into t_homs_orgchgbillentry (fid, fentryid, fadminorgid, fadminorgboid, fparentid, fnumber, fname,"
                + " fchangetypeid, ftobedisableflag) values (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                new Object[]{9002L, 9102L, 1005L, 1005L, 1001L, "N1005", "市场部", 1030L, "0"});
        assertEquals(Collections.emptyList(), check(infoRowCooperatingWith(1003L), "info"));
    }

    @Test
    void anEffectiveRelationOfAnotherTypeMakesNoCooperationCycle() {
        // Relations 1004 to 1005 of type 1020 and 1003 to 1002 of type 1030. The change adds 1002
        // to 1003 of type 1020, so a cycle would close only if different types were chained, and
        // no message is expected.
        coopRel(1004L, 1020L, 1005L);
        coopRel(1003L, 1030L, 1002L);
        assertEquals(Collections.emptyList(), check(infoRowCooperatingWith(1003L), "info"));
    }

    /** An info change of 研发部 with one 业务协作 line to the 财务部 team record of the given id (boid 1003). */
    private DynamicObject infoRowCooperatingWith(long coopTeamId) {
        DynamicObject row = change("homs_orgfastchginfo", 1030L, dept, d("2024-01-01"));
        // addNew appends a line to the row's cooperation entry; type 1020 carries the name 业务协作
        // that the messages quote.
        DynamicObject coop = row.getDynamicObjectCollection("cooprelentryentity").addNew();
        coop.set("coopreltyp", save("haos_teamcoopreltype", "id", 1020L, "name", "业务协作"));
        coop.set("cooporgteam", save("haos_adminorgteam", "id", coopTeamId, "boid", 1003L, "name", "财务部"));
        return row;
    }

    /**
     * Saves an enabled relation row with current flag 0, valid 2020-01-01 to 2999-12-31, so it
     * covers the 2024-01-01 change date.
     */
    private static void coopRel(long org, long type, long coopOrg) {
        save("haos_orgteamcooprel", "org", org, "coopreltype", type, "cooporgteam", coopOrg, "enable", "1", "datastatus", "1",
                "initstatus", "2", "iscurrentversion", "0", "bsed", d("2020-01-01"), "bsled", d("2999-12-31"));
    }

    @Test
    void aStructureCycleWithAPendingBillIsReportedOncePerStructureRow() {
        DynamicObject row = change("homs_orgfastchginfo", 1030L, dept, d("2024-01-01"));
        // Both structure rows of the change make 财务部 1003 the parent of 1002, while pending bill
        // B1 below makes 1003 a child of 1002, which closes a cycle in each project.
        DynamicObject parent = org(1003L, "财务部", root);
        for (String name : new String[]{"项目一", "项目二"}) {
            DynamicObject entry = row.getDynamicObjectCollection("struct_project_entry").addNew();
            entry.set("struct_project", save("haos_structproject", "name", name));
            entry.set("struct_parent_org", parent);
        }
        StructCycleOrgBean pending = new StructCycleOrgBean();
        pending.setOrgId(1003L);
        pending.setParentId(1002L);
        pending.setBillNo("B1");
        OrgBatchCheckDto billOrg = new OrgBatchCheckDto();
        billOrg.setStructCycleOrgBeans(Collections.singletonList(pending));
        // The cache model is built by hand, with no check type, because the structure check
        // service is called directly, not through the batch context.
        OrgBatchCheckCacheModel cacheModel = new OrgBatchCheckCacheModel();
        cacheModel.setChangeType("info");
        cacheModel.setBillOrgList(Collections.singletonList(billOrg));

        List<String> messages = new FastOrgStructAffiliationCheckServiceImpl().check(row, cacheModel).stream()
                .map(bean -> bean.getMessage("odc-homs-business")).collect(Collectors.toList());
        // One message per structure row, in entry order, each naming its project and bill B1.
        assertEquals(Arrays.asList("在项目一中，不能选择在途单据[B1]中自己的下级组织为上级组织，请修改。",
                "在项目二中，不能选择在途单据[B1]中自己的下级组织为上级组织，请修改。"), messages);
    }

    @Test
    void aParentChangeBeforeTheParentWasEstablishedIsRefused() {
        DynamicObject row = change("homs_orgfastchgparent", 1020L, dept, d("2024-01-01"));
        // The new parent is established on 2024-06-01, after the 2024-01-01 effective date, so the
        // only message cites that date.
        row.set("parentorg", org(1004L, "新部门", root, "establishmentdate", d("2024-06-01")));
        assertEquals(Collections.singletonList("组织调整生效日期不能早于上级行政组织的成立日期2024-06-01，请修改"), check(row, "parent"));
    }
}
