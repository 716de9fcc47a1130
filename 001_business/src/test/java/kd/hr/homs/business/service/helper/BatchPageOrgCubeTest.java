/*
 * Checks that AdminOrgMagicHelper.refreshOrgCubeView turns a bill's info changes into an org tree
 * sent to the custom control "customcontrolap". The tree hangs under the nearest common ancestor
 * of the changed orgs. Orgs are stored by version, each with a structure row whose "!"-separated
 * long number gives its path. The helper reads that path to find the root, and writes the root's
 * version id into the page cache. The tests add entry rows to "entryentity_info" before
 * refreshing, so the refresh sees the bill model's current rows.
 */
package kd.hr.homs.business.service.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.InMemoryStore;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.homs.business.service.batchservice.BatchPageFixture;
import kd.hr.homs.common.model.OrgCubeTreeNode;

class BatchPageOrgCubeTest {

    @BeforeEach
    void setUp() {
        BatchPageFixture.reset();
        PermissionServiceHelper.grantOrgs(1L, BatchPageFixture.BILL, null);
        // Version 11 of org 1 is the top of the structure; its parent boId 100000 has no stored
        // version.
        version(1, 11, "Root", 100000L, "S1", "S1");
        version(2, 12, "Sales", 1L, "S2", "S1!S2");
    }

    /** A version (valid from 2000 on) of org boId, with its structure row under the admin org structure. */
    private static void version(long boId, long vid, String name, long parentBoId, String structNumber, String longNumber) {
        DynamicObject org = InMemoryStore.newObject(BatchPageFixture.ORG);
        org.set("id", vid);
        org.set("boid", boId);
        org.set("name", new LocaleString(name));
        org.set("structnumber", structNumber);
        org.set("parentorg", BatchPageFixture.ref(BatchPageFixture.ORG, parentBoId));
        DynamicObject struct = InMemoryStore.newObject("haos_adminorgstruct");
        struct.set("adminorg", BatchPageFixture.ref(BatchPageFixture.ORG, boId));
        struct.set("structlongnumber", longNumber);
        struct.set("structproject", BatchPageFixture.ref("haos_structproject", 1010L));
        // Both rows get the same validity window and status fields, so queries that filter on
        // current or enabled data treat the org and its structure alike.
        for (DynamicObject row : new DynamicObject[] {org, struct}) {
            row.set("iscurrentversion", "0");
            row.set("bsed", BatchPageFixture.d("2000-01-01"));
            row.set("bsled", BatchPageFixture.d("2999-12-31"));
            row.set("datastatus", "1");
            row.set("enable", "1");
            row.set("initstatus", "2");
            InMemoryStore.save(row);
        }
    }

    @Test
    void chartShowsTheBillsChangesUnderTheirCommonRoot() {
        BillView view = BatchPageFixture.view(BatchPageFixture.bill(5, "A"), "homs");
        DynamicObject info = view.getModel().getEntryEntity("entryentity_info").addNew();
        // The changed org is loaded by version id 12, which is Sales with long number S1!S2.
        info.set("info_adminorg", new HRBaseServiceHelper(BatchPageFixture.ORG).loadSingle(12L));
        info.set("info_name", "Sales new");
        // The new parent refers to version 11, the Root, so Sales keeps its place under Root.
        info.set("info_parentorg", BatchPageFixture.ref(BatchPageFixture.ORG, 11));
        info.set("info_changetype", BatchPageFixture.ref("haos_changetype", 1030L));

        AdminOrgMagicHelper.refreshOrgCubeView(view, "init", "init");

        // The first message sent to the control is a map whose "data" is the root node and whose
        // "showLevel" is the depth to display.
        Map<?, ?> sent = (Map<?, ?>) ((CustomControl) view.getControl("customcontrolap")).getSentData().get(0);
        OrgCubeTreeNode root = (OrgCubeTreeNode) sent.get("data");
        assertEquals("Root", root.getText());
        assertEquals(1, root.getChildren().size());
        OrgCubeTreeNode changed = root.getChildren().get(0);
        // The changed node shows the new name, and keeps the stored name as old name so the chart
        // can show both.
        assertEquals("Sales new", changed.getText());
        assertEquals("Sales", changed.getOldName());
        assertEquals("info", changed.getChangeType());
        // Two levels cover Root and its one changed child.
        assertEquals(2, sent.get("showLevel"));
        // The page cache holds the root as its version id in string form, not as its boId.
        assertEquals("11", view.getPageCache().get("rootNodeId"));
    }

    @Test
    void changesUnderTwoSiblingsHangUnderTheirCommonParent() {
        version(3, 13, "Plant", 11L, "S3", "S1!S3");
        version(4, 14, "Shop", 12L, "S4", "S1!S2!S4");
        version(5, 15, "Line", 13L, "S5", "S1!S3!S5");
        BillView view = BatchPageFixture.view(BatchPageFixture.bill(5, "A"), "homs");
        // Changes Shop (S1!S2!S4) and Line (S1!S3!S5); their paths share only S1, so the common
        // root is again Root.
        for (long vid : new long[] {14L, 15L}) {
            DynamicObject info = view.getModel().getEntryEntity("entryentity_info").addNew();
            info.set("info_adminorg", new HRBaseServiceHelper(BatchPageFixture.ORG).loadSingle(vid));
            info.set("info_name", "New " + vid);
            // vid - 2 picks 12 for 14 and 13 for 15, the versions of Sales and Plant.
            info.set("info_parentorg", BatchPageFixture.ref(BatchPageFixture.ORG, vid - 2));
            info.set("info_changetype", BatchPageFixture.ref("haos_changetype", 1030L));
        }

        AdminOrgMagicHelper.refreshOrgCubeView(view, "init", "init");

        OrgCubeTreeNode root = (OrgCubeTreeNode) ((Map<?, ?>) ((CustomControl) view.getControl("customcontrolap")).getSentData().get(0)).get("data");
        assertEquals("Root", root.getText());
        // Root gets two children because the two changed orgs sit on different branches below it.
        assertEquals(2, root.getChildren().size());
        assertEquals("11", view.getPageCache().get("rootNodeId"));
    }
}
