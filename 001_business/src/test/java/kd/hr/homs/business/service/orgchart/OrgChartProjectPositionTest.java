/*
 * Tests the project team chart and the position relation chart helpers. project builds a team of
 * classification 1020 with its structure and project base info. position builds HR positions
 * linked by parent. chartStyle builds a chart style whose single card shows one field of one
 * entity. Each test builds its data, queries rows through HRBaseServiceHelper, passes them to the
 * helper under test and checks the tree, style id or show fields. setUp resets the store and
 * sign-in before every test, so no test sees another's records.
 */
package kd.hr.homs.business.service.orgchart;

import static kd.hr.homs.business.service.orgchart.OrgChartFixture.DAY;
import static kd.hr.homs.business.service.orgchart.OrgChartFixture.ref;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.InMemoryStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.homs.common.model.ChartOrgInfo;
import kd.hr.homs.common.model.OrgChartTreeNode;
import kd.hr.homs.common.model.SearchChartData;

class OrgChartProjectPositionTest {
    @BeforeEach
    void setUp() {
        OrgChartFixture.reset();
    }

    /** A chart style of the card dimension whose one card shows the field. */
    private static void chartStyle(long id, String number, long dimension, String entity, String field) {
        // The content id is id + 500 and the card id is id + 100, so the style ids used in these
        // tests give distinct content and card records.
        DynamicObject content = OrgChartFixture.rec("homs_cardcontent", "id", id + 500, "entityidentifier", entity, "fieldidentifier", field);
        // The card is built with newObject and save, not rec, so it has none of the status
        // defaults rec sets.
        DynamicObject card = InMemoryStore.newObject("homs_cardstyle");
        card.set("id", id + 100);
        card.set("carddimension", ref("homs_carddimension", dimension));
        card.getDynamicObjectCollection("cardentryentity").addNew().set("cardcontentid", content);
        InMemoryStore.save(card);
        // The style keeps the dimension as a plain long in carddimensionid, while the card holds
        // it as a reference.
        DynamicObject style = OrgChartFixture.rec("homs_chartstyle", "id", id, "number", number, "carddimensionid", dimension);
        style.getDynamicObjectCollection("chartstyleentry").addNew().set("cardstyle", card);
        // rec saved the style before its entry existed, so it is saved again to store it with the
        // entry.
        InMemoryStore.save(style);
    }

    private static void project(long boId, String name, long parent, long index) {
        // Project teams use classification 1020, bos_org 100 and numbers prefixed "PRJN". Unlike
        // OrgChartFixture.org, no structure project is set on the structure record.
        DynamicObject team = OrgChartFixture.rec("haos_adminorgteam", "id", boId, "boid", boId, "name", name, "number", "PRJN" + boId,
                "org", ref("bos_org", 100L), "otclassify", ref("haos_otclassify", 1020L));
        // A root gets level 1 with isleaf false; a child gets level 2 with isleaf true.
        OrgChartFixture.rec("haos_adminorgstructure", "orgteam", team, "parentorgteam", parent == 0 ? null : ref("haos_adminorgteam", parent),
                "structlongnumber", "P" + boId, "level", parent == 0 ? 1 : 2, "isleaf", parent != 0);
        // Base info names are the team name plus " team", and phase is always "Build". The chart
        // test reads both back as node text and as the phase show field.
        OrgChartFixture.rec("haos_projteambaseinfo", "boid", boId, "name", name + " team", "number", "T" + boId, "index", index, "phase", "Build");
    }

    @Test
    void projectTeamChart() {
        // Bridge is the root. Design has index 2 and Survey index 1.
        project(51, "Bridge", 0, 1);
        project(52, "Design", 51, 2);
        project(53, "Survey", 51, 1);
        // Two styles of dimension 1020, numbered "0" and "P2". With all-org permission the
        // assertion expects id 31 ("P2"), not 1003.
        chartStyle(1003, "0", 1020, "haos_projteambaseinfo", "phase");
        chartStyle(31, "P2", 1020, "haos_projteambaseinfo", "phase");
        // true grants all orgs, so the specific org list is empty.
        AuthorizedOrgResultWithSub all = new AuthorizedOrgResultWithSub(true, Collections.emptyList());
        String styleId = ProjectChartServiceHelper.getMatchChartStyleId(all, Collections.emptyList());
        assertEquals("31", styleId);

        // The classification filter and the base filter at DAY select the rows of all three
        // project teams.
        DynamicObjectCollection rows = new HRBaseServiceHelper("haos_adminorgstructure").queryOriginalCollection(
                OrgChartFixture.STRUCT_FIELDS, new QFilter[] {ProjectChartServiceHelper.getOtClassifyFilter(), OrgChartServiceHelper.getBaseCommonFilterWithDate(DAY)});
        Map<Long, ChartOrgInfo> info = ProjectChartServiceHelper.getOrgTeamOrgType(rows, DAY);
        // Bridge's row becomes the root. The other rows are wrapped and attached to their parents
        // by addChildNodes.
        OrgChartTreeNode root = ProjectChartServiceHelper.getRootTreeNode(
                rows.stream().filter(r -> r.getLong("orgteam.boid") == 51L).findFirst().get(), info, true);
        List<OrgChartTreeNode> nodes = rows.stream().filter(r -> r.getLong("orgteam.boid") != 51L)
                .map(r -> ProjectChartServiceHelper.wrapTreeNode(r, info)).collect(Collectors.toList());
        OrgChartServiceHelper.addChildNodes(root, nodes);
        assertEquals("Bridge team", root.getText());
        assertEquals("kdfont kdfont-xiangmutuandui4", root.getIcon());
        // Survey comes before Design, which follows index 1 before 2 rather than insertion order.
        assertEquals(Arrays.asList("Survey team", "Design team"), root.getChildren().stream().map(TreeNode::getText).collect(Collectors.toList()));
        // With team 52 permitted in org 100, the first permitted node found from the root is
        // Design.
        assertEquals("52", ProjectChartServiceHelper.findFirstPermOrgNode(root, Collections.singletonList(52L),
                Collections.singletonList("100"), false).getId());

        kd.hr.homs.common.model.ProjectSearchChartData search = new kd.hr.homs.common.model.ProjectSearchChartData();
        search.setDateField(DAY);
        ProjectChartServiceHelper.setShowFieldInfoToTreeNodes(nodes, OrgChartServiceHelper.getChartStyleById(styleId), search);
        // nodes.get(0) is whichever non-root row the query returned first; both teams have phase
        // "Build", so either gives this map.
        assertEquals(Collections.singletonMap("phase", "Build"), nodes.get(0).getShowFields());
    }

    @Test
    void projectTeamMembersAndRolesOnTheDate() {
        // Only Bridge gets project roles and members; Design has none.
        project(51, "Bridge", 0, 1);
        project(52, "Design", 51, 2);
        DynamicObject lead = OrgChartFixture.rec("hbpm_projectrole", "projectteam", ref("haos_adminorgteam", 51), "name", "Project lead", "ismainhead", true);
        DynamicObject engineer = OrgChartFixture.rec("hbpm_projectrole", "projectteam", ref("haos_adminorgteam", 51), "name", "Engineer", "ismainhead", false);
        // Dan's start date lies after DAY, so he is outside the chart date. The expected
        // totalpersoncount of 3 counts Ann, Bob and Cy.
        Object[][] members = {{"Ann", lead, "2020-01-01"}, {"Bob", engineer, "2020-01-01"}, {"Cy", engineer, "2020-01-01"}, {"Dan", engineer, "2025-01-01"}};
        for (Object[] m : members) {
            OrgChartFixture.rec("ptmm_projectmember", "projectteam", ref("haos_adminorgteam", 51), "projectrole", m[1],
                    "person", OrgChartFixture.rec("hrpi_person", "name", m[0]), "startdate", OrgChartFixture.d((String) m[2]), "enddate", OrgChartFixture.d("2999-12-31"));
        }
        java.util.Set<Long> teams = new java.util.HashSet<>(Arrays.asList(51L, 52L));
        Map<String, Map<String, Object>> fields = new java.util.HashMap<>();
        // Both calls fill the same fields map, keyed by team id as a string. The first call covers
        // person fields and the second covers project group fields. Each call gets a fresh empty
        // set.
        ProjectChartServiceHelper.getOrgTeamShowFields(teams, "person_api", new java.util.HashSet<>(), fields, DAY);
        ProjectChartServiceHelper.getOrgTeamShowFields(teams, "projectgroup_api", new java.util.HashSet<>(), fields, DAY);

        Map<String, Object> bridge = fields.get("51");
        // personname holds only Ann, the member whose role has ismainhead true. personprojectrole
        // is that role's name. projectrolecount is the string "2" for Bridge's two roles.
        assertEquals(Arrays.asList("Ann", 2, 3, "Project lead", "2"), Arrays.asList(bridge.get("personname"), bridge.get("personcount"),
                bridge.get("totalpersoncount"), bridge.get("personprojectrole"), bridge.get("projectrolecount")));
        Map<String, Object> design = fields.get("52");
        // A team without members still gets every key, with empty strings and zero counts. Here
        // projectrolecount is the integer 0, not a string.
        assertEquals(Arrays.asList("", 0, "", 0), Arrays.asList(design.get("personname"), design.get("personcount"),
                design.get("personprojectrole"), design.get("projectrolecount")));
    }

    private static void position(long boId, long parent, long workRole, long adminOrg) {
        // Every position belongs to bos_org 100. It links to its parent position and to an admin
        // org detail by id.
        OrgChartFixture.rec("hbpm_positionhr", "id", boId, "boid", boId, "name", "Pos" + boId, "number", "PS" + boId,
                "parent", parent == 0 ? null : ref("hbpm_positionhr", parent), "workrole", ref("hbjm_workrole", workRole),
                "org", ref("bos_org", 100L), "adminorg", ref("haos_adminorgdetail", adminOrg));
    }

    @Test
    void positionRelationChartShowsPermittedPositionsByParent() {
        // Tree: 61 has children 62 and 63, and 62 has child 64. Positions 61, 62 and 64 belong to
        // admin org 2; 63 belongs to admin org 3.
        position(61, 0, 71, 2);
        position(62, 61, 72, 2);
        position(63, 61, 73, 3);
        position(64, 62, 74, 2);
        // Style 81 has dimension 1110, and its card shows positioncount from position_helper.
        chartStyle(81, "R1", 1110, "position_helper", "positioncount");
        SearchChartData search = new SearchChartData();
        search.setOrgs(Collections.singletonList("100"));
        search.setDateField(DAY);
        search.setShowLevel("3");
        search.setCoopRelTypes(Collections.singletonList("1010"));
        search.setChartStyleId("81");
        DynamicObject rootDy = new HRBaseServiceHelper("hbpm_positionhr").queryOne("id,boid,name,number,parent,workrole", 61L);
        // Permission is limited to admin org 2. The expected children of 61 therefore contain only
        // 62, and 63 (admin org 3) is left out, while 64 still hangs under 62.
        OrgChartTreeNode root = PositionRelationServiceHelper.getRootTreeNode(rootDy, search,
                new AuthorizedOrgResult(false, Collections.singletonList(2L)));
        assertEquals(Collections.singletonList("62"), root.getChildren().stream().map(TreeNode::getId).collect(Collectors.toList()));
        assertEquals("64", root.getChildren().get(0).getChildren().get(0).getId());
        assertEquals(2, root.getShowFields().get("positioncount"));
        assertEquals("0", root.getIsUphole());

        // The second style shows personname. Ann's relation to position 61 covers DAY, so the root
        // picks her up.
        chartStyle(82, "R2", 1110, "person_api", "personname");
        OrgChartFixture.rec("hrpi_empposorgrel", "person", OrgChartFixture.rec("hrpi_person", "name", "Ann"), "position", ref("hbpm_positionhr", 61),
                "startdate", OrgChartFixture.d("2020-01-01"), "enddate", OrgChartFixture.d("2999-12-31"));
        search.setChartStyleId("82");
        // true with a null list grants all orgs.
        root = PositionRelationServiceHelper.getRootTreeNode(rootDy, search, new AuthorizedOrgResult(true, null));
        assertEquals(Arrays.asList("Ann", 1), Arrays.asList(root.getShowFields().get("personname"), root.getShowFields().get("personcount")));
    }
}
