/*
 * Tests building and enriching the admin org chart tree. setUp builds Root (1) with children Sales
 * (2, org 100) and Plant (3, org 200), and Shop (4) under Sales. It queries the structure rows
 * with the default filter at DAY, reads each team's org info, makes Root the root node and
 * attaches the wrapped remaining rows by parent. The tests then check text, order and levels,
 * child counts, card show fields, cooperation partners hung under an org, permission-based counts
 * and first node, and how query levels are chosen from the org counts per level.
 */
package kd.hr.homs.business.service.orgchart;

import static kd.hr.homs.business.service.orgchart.OrgChartFixture.DAY;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.homs.common.model.CardStyle;
import kd.hr.homs.common.model.CardStyleField;
import kd.hr.homs.common.model.ChartOrgInfo;
import kd.hr.homs.common.model.ChartStyle;
import kd.hr.homs.common.model.OrgChartTreeNode;
import kd.hr.homs.common.model.SearchChartData;

class OrgChartTreeTest {
    /**
     * Rebuilt by setUp before every test, so changes to show fields don't carry over between
     * tests.
     */
    private OrgChartTreeNode root;
    private List<OrgChartTreeNode> nodes;

    @BeforeEach
    void setUp() {
        OrgChartFixture.reset();
        OrgChartFixture.org(1, "Root", 100, 0, 1, "01", 1, 1010);
        // Sales has sort index 2 and Plant index 1, which is why Plant is expected first among
        // Root's children.
        OrgChartFixture.org(2, "Sales", 100, 1, 2, "0101", 2, 1020);
        OrgChartFixture.org(3, "Plant", 200, 1, 2, "0102", 1, 1020);
        OrgChartFixture.org(4, "Shop", 100, 2, 3, "010101", 1, 1030);
        QFilter filter = OrgChartServiceHelper.getDefaultFilter(DAY);
        DynamicObjectCollection rows = new HRBaseServiceHelper("haos_adminorgstructure")
                .queryOriginalCollection(OrgChartFixture.STRUCT_FIELDS, new QFilter[] {filter});
        Map<Long, ChartOrgInfo> types = OrgChartServiceHelper.getOrgTeamOrgType(rows, DAY);
        // Reads the root row by id 1 under the same filter used for the other rows.
        DynamicObject rootRow = OrgChartServiceHelper.getRootDynByRootId(filter, 1L);
        root = OrgChartServiceHelper.getRootTreeNode(rootRow, types, true);
        nodes = rows.stream().filter(r -> r.getLong("orgteam.boid") != 1L)
                .map(r -> OrgChartServiceHelper.wrapTreeNode(r, types)).collect(Collectors.toList());
        OrgChartServiceHelper.addChildNodes(root, nodes);
    }

    @Test
    void chartOfStructureOnDate() {
        // Node text comes from the detail name, hence the " (detail)" suffix.
        assertEquals("Root (detail)", root.getText());
        assertEquals(Arrays.asList("Plant (detail)", "Sales (detail)"), texts(root.getChildren()));
        TreeNode sales = root.getTreeNode("2");
        assertEquals(Collections.singletonList("Shop (detail)"), texts(sales.getChildren()));
        assertEquals("1020", ((OrgChartTreeNode) sales).getOrgType());
        // Three levels: Root, then Sales and Plant, then Shop.
        assertEquals(3, OrgChartServiceHelper.calculateLevel(root));

        // Root has 2 children and Sales has 1. Shop has none and is expected to be absent from the
        // map rather than mapped to 0.
        assertEquals(map("1", 2L, "2", 1L), OrgChartServiceHelper.queryOrgChildCount(DAY, new HashSet<>(Arrays.asList(1L, 2L, 4L)),
                Collections.singletonList(1010L), "1010"));

        CardStyleField number = field("haos_adminorgdetail", "number");
        CardStyle card = new CardStyle();
        card.setCarddimensionId("1010");
        card.setCardStyleFields(Arrays.asList(number, field("calculate_api", "orgcount")));
        ChartStyle style = new ChartStyle();
        style.setCardStyles(Collections.singletonList(card));
        SearchChartData search = new SearchChartData();
        search.setDateField(DAY);
        // Each node gets the classification that is also passed to the call below.
        nodes.forEach(n -> n.setOtclassify("1010"));
        OrgChartServiceHelper.setShowFieldInfoToTreeNodes(nodes, style, root, search, "1010", Collections.emptyList());
        // Sales shows its detail number N2 and an org count of 1, for Shop.
        assertEquals(map("number", "N2", "orgcount", 1L), ((OrgChartTreeNode) sales).getShowFields());

        Map<String, java.util.Set<String>> fields = new java.util.HashMap<>();
        fields.put("haos_adminorgstructure", new HashSet<>(Collections.singleton("structlongnumber")));
        fields.put("calculate_api", Collections.singleton("orgcount"));
        OrgChartServiceHelper.setTreeNodeShowFieldsNew(fields, nodes, root, search, "1010");
        // structlongnumber replaces number; show fields from the earlier call are not kept.
        assertEquals(map("structlongnumber", "0101", "orgcount", 1L), ((OrgChartTreeNode) sales).getShowFields());

        fields.remove("haos_adminorgstructure");
        // With the structure entity removed, only the calculated orgcount remains.
        OrgChartServiceHelper.setTreeNodeShowFieldsNew(fields, nodes, root, search, "1010");
        assertEquals(map("orgcount", 1L), ((OrgChartTreeNode) sales).getShowFields());
    }

    @Test
    void collaborationPartnersHangUnderTheOrg() {
        List<OrgChartTreeNode> added = hangPartnersUnderPlant(new long[] {3L, 4L});
        OrgChartTreeNode plant = (OrgChartTreeNode) root.getTreeNode("3");
        // The one added node hangs under Plant (3).
        assertEquals(Collections.singletonList("3"), added.stream().map(TreeNode::getParentid).collect(Collectors.toList()));
        assertEquals("4", plant.getChildren().get(0).getId());
        // Text "Shop" is the team name, not the detail name used by structure nodes.
        assertEquals("Shop", plant.getChildren().get(0).getText());
    }

    @Test
    void partnersListingEachOtherHangOnceUnderTheOrg() {
        // Relations are stored in both directions, yet only Shop is added, not Plant under itself.
        List<OrgChartTreeNode> added = hangPartnersUnderPlant(new long[] {3L, 4L}, new long[] {4L, 3L});
        assertEquals(Collections.singletonList("4"), added.stream().map(TreeNode::getId).collect(Collectors.toList()));
    }

    /** Stores the cooperation relations (org, partner) and hangs the partners found from Plant under its node. */
    private List<OrgChartTreeNode> hangPartnersUnderPlant(long[]... relations) {
        for (long[] rel : relations) {
            // Every relation uses cooperation type 1020, the type passed to getAllCoopRelInfos
            // below.
            OrgChartFixture.rec("haos_orgteamcooprel", "org", OrgChartFixture.ref("haos_adminorgteam", rel[0]),
                    "coopreltype", OrgChartFixture.ref("haos_teamcoopreltype", 1020L), "cooporgteam", OrgChartFixture.ref("haos_adminorgteam", rel[1]));
        }
        // Maps each org id to the partner ids of its relations valid at DAY.
        Map<Long, java.util.Set<Long>> all = new java.util.HashMap<>();
        OrgChartServiceHelper.getAllCoopRelInfos(Collections.singletonList("1020"), DAY).forEach(rel ->
                all.computeIfAbsent(rel.getLong("org.id"), k -> new HashSet<>()).add(rel.getLong("cooporgteam.id")));
        Map<Long, java.util.Set<Long>> links = new java.util.HashMap<>();
        // Fills links with the partners reachable from Plant (3), passing an empty list.
        OrgChartServiceHelper.findCoopOrgIds(all, links, new java.util.ArrayList<>(), 3L);
        Map<Long, DynamicObject> rows = new java.util.HashMap<>();
        // A null filter reads every structure row; rows are keyed by team id for lookup when nodes
        // are built.
        new HRBaseServiceHelper("haos_adminorgstructure").queryOriginalCollection(OrgChartFixture.STRUCT_FIELDS, null)
                .forEach(r -> rows.put(r.getLong("orgteam.id"), r));
        List<OrgChartTreeNode> added = new java.util.ArrayList<>();
        OrgChartServiceHelper.buildCoopRelOrgTreeNode(links, Collections.emptyMap(), rows, (OrgChartTreeNode) root.getTreeNode("3"), added);
        return added;
    }

    @Test
    void orgCountAndFirstNodeFollowPermission() {
        // Only Plant (3) is permitted. Root's count is therefore 1, and Sales gets no entry
        // because Shop is not permitted.
        assertEquals(map("1", 1L), OrgChartServiceHelper.queryOrgChildCountWithPerm(DAY, new HashSet<>(Arrays.asList(1L, 2L)),
                Collections.singletonList(1010L), "1010", Collections.singletonList(3L)));
        List<String> orgs = Collections.singletonList("100");
        // Shop (4) is permitted and in org 100, so it is the node expected.
        assertEquals("4", OrgChartServiceHelper.findFirstPermOrgNode(root, Collections.singletonList(4L), orgs, false).getId());
        // With no permitted teams and the flag true, the root is expected.
        assertEquals("1", OrgChartServiceHelper.findFirstPermOrgNode(root, Collections.emptyList(), orgs, true).getId());
        // Plant is permitted but belongs to org 200, outside the searched org 100, so no node is
        // expected.
        assertNull(OrgChartServiceHelper.findFirstPermOrgNode(root, Collections.singletonList(3L), orgs, false));
    }

    @Test
    void personAndPositionFieldsComeFromTheOrgsRelationsAndPositionsOnTheDate() {
        DynamicObject ann = OrgChartFixture.rec("hrpi_person", "id", 901L, "name", "Ann");
        DynamicObject bob = OrgChartFixture.rec("hrpi_person", "id", 902L, "name", "Bob");
        // Ann is primary in Sales. Bob is non-primary in Sales and primary in Shop, but his Shop
        // relation starts after DAY.
        Object[][] relations = {{ann, 2L, "1", "2020-01-01"}, {bob, 2L, "0", "2020-01-01"}, {bob, 4L, "1", "2025-01-01"}};
        for (Object[] r : relations) {
            OrgChartFixture.rec("hrpi_empposorgrel", "person", r[0], "adminorg", OrgChartFixture.ref("haos_adminorgdetail", (Long) r[1]),
                    "isprimary", r[2], "startdate", OrgChartFixture.d((String) r[3]), "enddate", OrgChartFixture.d("2999-12-31"));
        }
        // Sales has an enabled leader and an enabled clerk. Shop's only position is a disabled
        // leader.
        Object[][] positions = {{"Head of sales", 2L, true, "1"}, {"Clerk", 2L, false, "1"}, {"Old head", 4L, true, "0"}};
        for (Object[] p : positions) {
            OrgChartFixture.rec("hbpm_positionhr", "name", p[0], "adminorg", OrgChartFixture.ref("haos_adminorgdetail", (Long) p[1]),
                    "isleader", p[2], "enable", p[3]);
        }
        Map<String, java.util.Set<String>> fields = new java.util.HashMap<>();
        fields.put("person_api", new HashSet<>(Arrays.asList("personname", "personcount")));
        fields.put("position_api", new HashSet<>(Arrays.asList("positionname", "positioncount")));
        SearchChartData search = new SearchChartData();
        search.setDateField(DAY);
        OrgChartServiceHelper.setTreeNodeShowFieldsNew(fields, nodes, root, search, "1010");

        Map<String, Object> sales = ((OrgChartTreeNode) root.getTreeNode("2")).getShowFields();
        // Names are joined with ";" in no fixed order, so they are compared as a set. The expected
        // personcount is 1.
        assertEquals(new HashSet<>(Arrays.asList("Ann", "Bob")), new HashSet<>(Arrays.asList(((String) sales.get("personname")).split(";"))));
        assertEquals(1, sales.get("personcount"));
        // Only the leader's name is expected, while positioncount counts both Sales positions.
        assertEquals("Head of sales", sales.get("positionname"));
        assertEquals(2, sales.get("positioncount"));
        Map<String, Object> shop = ((OrgChartTreeNode) root.getTreeNode("4")).getShowFields();
        // Shop's relation starts after DAY and its position is disabled, so empty names and zero
        // counts are expected.
        assertEquals(Arrays.asList("", 0, "", 0), Arrays.asList(shop.get("personname"), shop.get("personcount"),
                shop.get("positionname"), shop.get("positioncount")));
    }

    @Test
    void parentListedAfterItsChildIsNoLeaf() {
        // Arguments are parent id, id and text, then a flag that is true only for the root.
        OrgChartTreeNode root = new OrgChartTreeNode(null, "1", "Root", true);
        OrgChartTreeNode shop = new OrgChartTreeNode("3", "4", "Shop", false);
        OrgChartTreeNode sales = new OrgChartTreeNode("2", "3", "Sales", false);
        OrgChartTreeNode region = new OrgChartTreeNode("1", "2", "Region", false);
        // Each child is listed before its parent (Shop before Sales, Sales before Region). Shop is
        // still expected under Sales, and both parents are expected to stop being leaves.
        OrgChartServiceHelper.addChildNodes(root, Arrays.asList(shop, sales, region));
        assertEquals(shop, sales.getChildren().get(0));
        assertFalse(sales.isLeaf());
        assertFalse(region.isLeaf());
        assertTrue(shop.isLeaf());
    }

    @Test
    void levelsBelowRootStayWithinThreeThousandOrgs() {
        // Clears the structure table so only the bulk rows below count.
        OrgChartFixture.sql("DELETE FROM T_HAOS_ORGTEAMSTRUCT");
        int[][] levels = {{2, 1200}, {3, 1500}, {4, 800}, {5, 100}};
        for (int[] level : levels) {
            // SYSTEM_RANGE yields X from 1 to the count; each row gets id X, parent 1, the given
            // level and long number '01' followed by X.
            OrgChartFixture.sql("INSERT INTO T_HAOS_ORGTEAMSTRUCT SELECT X, X, 1, ?, '01' || X, 1010, '2', '0', '1', '1', ?, ? "
                    + "FROM SYSTEM_RANGE(1, ?)", level[0], OrgChartFixture.d("2020-01-01"), OrgChartFixture.d("2999-12-31"), level[1]);
        }
        List<Long> none = Collections.emptyList();
        // From the root at level 1: levels 2 and 3 hold 1200 + 1500 = 2700 orgs. Adding level 4
        // would reach 3500, and only {2, 3} is expected.
        assertEquals(new HashSet<>(Arrays.asList(2, 3)), OrgChartServiceHelper.calculateQueryLevelsByRootOrg(1, "01", DAY,
                none, Collections.emptyList(), none, false, null, "1010"));
        assertEquals(1500L, OrgChartServiceHelper.getLevelAndOrgCountByRootOrg(1, "01", DAY, none, Collections.emptyList(), none,
                null, "1010").get(3));
        // Starting at level 3 with the flag true, levels 4 and 5 (800 + 100 = 900 orgs) are
        // expected.
        assertEquals(new HashSet<>(Arrays.asList(4, 5)), OrgChartServiceHelper.calculateQueryLevelsByRootOrg(3, "01", DAY,
                none, Collections.emptyList(), none, true, null, "1010"));
    }

    /**
     * Builds a card field with only its entity and field identifiers set.
     */
    private static CardStyleField field(String entity, String name) {
        CardStyleField f = new CardStyleField();
        f.setEntityidentifier(entity);
        f.setFieldidentifier(name);
        return f;
    }

    private static List<String> texts(List<TreeNode> children) {
        return children.stream().map(TreeNode::getText).collect(Collectors.toList());
    }

    /**
     * Builds a map from alternating key and value arguments, read the same way as the pairs in
     * OrgChartFixture.rec.
     */
    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new java.util.HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }
}
