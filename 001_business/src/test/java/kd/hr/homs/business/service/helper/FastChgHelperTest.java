/*
 * Checks AdminOrgFastChgHelper's gatekeeping for quick org changes, and how it scopes data by
 * permission. setUp signs in user 7 and grants the info-change perm item. It stores a root org and
 * a department below it as current versions, both in the user's data scope. The FormView collects
 * the tip notifications each refusal writes. checkInfoChgBefore is run against states changed one
 * at a time, and tips() checks the reasons it reports, in call order.
 */
package kd.hr.homs.business.service.helper;

import static kd.hr.homs.business.service.orgfast.FastChgFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.InMemoryStore;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

class FastChgHelperTest {

    private DynamicObject root;
    private DynamicObject dept;
    private FormView view;

    @BeforeEach
    void setUp() {
        reset();
        RequestContext.signIn(7L, "admin");
        // Clears grants left over from earlier tests before adding this test's own.
        PermissionServiceHelper.clear();
        PermissionServiceHelper.grantPermItem(7L, "homs_orgfastchginfo", "47150e89000000ac");
        root = org(1001L, "集团", null, "iscurrentversion", "1");
        dept = org(1002L, "研发部", root, "iscurrentversion", "1");
        permittedOrgs(1001L, 1002L);
        view = new FormView(null, new FormShowParameter());
    }

    private static void permittedOrgs(Long... boids) {
        PermissionServiceHelper.grantOrgs(7L, "homs_adminorgdetail", Arrays.asList(boids));
    }

    /**
     * Tips accumulate on the shared view across calls in one test, so a list of several tips
     * records each refusal in order.
     */
    private List<String> tips() {
        return view.getNotifications("tip");
    }

    @Test
    void infoChangeMayStartOnlyWithPermissionAndNoRunningTask() {
        // The tips are passed as the failure message so an unexpected refusal shows its reason.
        assertTrue(AdminOrgFastChgHelper.checkInfoChgBefore(view, 1002L, true), tips().toString());

        // A running task on the superior org blocks info changes on the department; the tip names
        // that org by name and number.
        runningTask(root);
        assertFalse(AdminOrgFastChgHelper.checkInfoChgBefore(view, 1002L, true));
        assertTrue(tips().get(0).startsWith("因上级组织[集团/N1001]变更同步更新本组织的信息"), tips().toString());
    }

    @Test
    void infoChangeIsRefusedWithoutThePermItemOrOutsideTheDataScope() {
        // First refusal: no perm item at all. After re-granting the item, the data scope covers
        // only the root, so 1002 is refused again, for scope.
        PermissionServiceHelper.clear();
        assertFalse(AdminOrgFastChgHelper.checkInfoChgBefore(view, 1002L, true));
        PermissionServiceHelper.grantPermItem(7L, "homs_orgfastchginfo", "47150e89000000ac");
        permittedOrgs(1001L);
        assertFalse(AdminOrgFastChgHelper.checkInfoChgBefore(view, 1002L, true));
        // One tip per refusal, in the order the checks ran.
        assertEquals(Arrays.asList("您没有变更信息的权限", "未分配数据范围"), tips());
    }

    @Test
    void aDisabledOrgOrAStaleVersionIsRefused() {
        // A source version id that differs from the stored org makes the loaded data look outdated
        // to the check.
        dept.set("sourcevid", 2002L);
        InMemoryStore.save(dept);
        assertFalse(AdminOrgFastChgHelper.checkInfoChgBefore(view, 1002L, true));
        dept.set("enable", "0");
        InMemoryStore.save(dept);
        // This call passes false and, with sourcevid still set, reports only the disabled-org tip.
        assertFalse(AdminOrgFastChgHelper.checkInfoChgBefore(view, 1002L, false));
        assertEquals(Arrays.asList("对不起，研发部已被更改，您需要重新刷新，基于该组织的最新信息操作", "组织已停用，不能进行信息项变更"), tips());
    }

    @Test
    void permittedOrgsWithSubInfoAreThoseGrantedOnTheBatchBill() {
        save("haos_adminorgstruct", "adminorg", 1002L, "structproject", 1010L, "structlongnumber", "N1001!N1002",
                "iscurrentversion", true);
        // Only 1002 is granted on the batch bill, although setUp permits both orgs on the org
        // detail; the result follows the batch bill grant.
        PermissionServiceHelper.grantOrgs(7L, "homs_orgbatchchgbill", Collections.singletonList(1002L));
        kd.hr.hbp.common.model.OrgSubInfo org = AdminOrgFastChgHelper.getAuthorizedAdminOrgWithSubInfo().getHasPermOrgsWithSub().get(0);
        // The sub-info entry pairs the org id with the long structure number saved just above.
        assertEquals(Arrays.asList(1002L, "N1001!N1002"), Arrays.asList(org.getOrgId(), org.getLongStructNumber()));
    }

    @Test
    void theChangeLogListIsLimitedToThePermittedOrgs() {
        // An empty list is passed for the "org" field, so its "in" condition is empty while
        // "adminorg" gets the permitted ids 1001 and 1002.
        AdminOrgFastChgHelper.showLogPage("homs_orgchglog", view, Collections.emptyList(), "adminorg", "org");

        ListShowParameter shown = (ListShowParameter) view.getShownForms().get(0);
        assertEquals("homs_orgchglog", shown.getBillFormId());
        assertEquals(1, shown.getListFilterParameter().getQFilters().size());
        // Both conditions are joined into one QFilter; comparing string forms checks field,
        // operator and values without relying on QFilter equality.
        assertEquals(String.valueOf(new kd.bos.orm.query.QFilter("adminorg", "in", Arrays.asList(1001L, 1002L))
                .and(new kd.bos.orm.query.QFilter("org", "in", Collections.emptyList()))),
                String.valueOf(shown.getListFilterParameter().getQFilters().get(0)));
    }
}
