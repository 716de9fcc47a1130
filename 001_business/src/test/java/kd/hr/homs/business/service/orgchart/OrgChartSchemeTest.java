/*
 * Tests how org chart filter schemes are defaulted, saved, read back and checked. setUp builds
 * Root (1) and Sales (2) in bos_org 100 and grants user 1 org 100 on homs_orgchart. It also adds
 * admin org types 1010 and 1020, a cooperation relation type bound to classification 1010, and
 * chart style 1001. saveScheme stores a scheme through the filter container and links it to
 * structure project 1010. param builds the query parameters to save. The check tests compare the
 * text that checkScheme and checkSchemeNew return for a scheme's references.
 */
package kd.hr.homs.business.service.orgchart;

import static kd.hr.homs.business.service.orgchart.OrgChartFixture.DAY;
import static kd.hr.homs.business.service.orgchart.OrgChartFixture.ref;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.filter.FilterContainer;
import kd.bos.orm.InMemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.homs.common.model.OrgChartQueryParam;
import kd.hr.homs.common.model.SearchChartData;

class OrgChartSchemeTest {
    /**
     * Permission over all teams, so no team list is needed.
     */
    private final AuthorizedOrgResultWithSub allTeams = new AuthorizedOrgResultWithSub(true, Collections.emptyList());
    /**
     * false means only the listed org 100 is permitted.
     */
    private final HasPermOrgResult org100 = new HasPermOrgResult(false, Collections.singletonList(100L));

    @BeforeEach
    void setUp() {
        OrgChartFixture.reset();
        // Root is of admin org type 1010; Sales is of type 1020 and sits under Root.
        OrgChartFixture.org(1, "Root", 100, 0, 1, "01", 1, 1010);
        OrgChartFixture.org(2, "Sales", 100, 1, 2, "0101", 1, 1020);
        PermissionServiceHelper.grantOrgs(1L, "homs_orgchart", Collections.singletonList(100L));
        OrgChartFixture.rec("haos_adminorgtype", "id", 1010L, "name", "Group");
        OrgChartFixture.rec("haos_adminorgtype", "id", 1020L, "name", "Company");
        DynamicObject coop = OrgChartFixture.rec("haos_teamcoopreltype", "id", 1010L, "name", "Reports to");
        // Binds the cooperation type to classification 1010 through its orgteamtype entry; the
        // record is saved again to store the entry.
        coop.getDynamicObjectCollection("orgteamtype").addNew().set("fbasedataid", ref("haos_otclassify", 1010L));
        InMemoryStore.save(coop);
        OrgChartFixture.rec("homs_chartstyle", "id", 1001L, "number", "S1");
    }

    /** Saves the user's scheme for the form and links it to structure project 1010, as the chart form does. */
    private static String saveScheme(OrgChartQueryParam param) {
        // Reads the filter container of form homs_adminorgchart, passing null as the first
        // argument.
        FilterContainer container = OrgChartServiceHelper.getFilterContainer(null, "homs_adminorgchart");
        Map<String, Object> map = new HashMap<>();
        map.put("schemeName", "Mine");
        map.put("scheme", param);
        container.saveScheme(map);
        // The id that saveScheme placed into the map is used to make this scheme the default and
        // to link it below.
        container.setDefaultScheme(map.get("id").toString(), true);
        // The link row ties the scheme to user 1 and structure project 1010, which the lookups
        // below pass as "1010".
        OrgChartFixture.rec("homs_strprotofilter", "scheme", map.get("id").toString(), "structproject", 1010L, "user", 1L);
        return map.get("id").toString();
    }

    /**
     * Org 100, cooperation type 1010, classification 1010, chart style 1001 and show level 2 are
     * fixed. Only the date, the root node id and the admin org types vary.
     */
    private static OrgChartQueryParam param(String date, String root, String... adminOrgTypes) {
        OrgChartQueryParam p = new OrgChartQueryParam();
        p.setQueryDate(date);
        p.setOrgs(Collections.singletonList("100"));
        p.setAdminOrgTypes(Arrays.asList(adminOrgTypes));
        p.setCoopRelTypes(Collections.singletonList("1010"));
        p.setTeamotclassify(Collections.singletonList("1010"));
        p.setChartStyleId("1001");
        p.setShowLevel("2");
        p.setCurrentOrgChartRootNodeId(root);
        return p;
    }

    @Test
    void defaultsAndSavedScheme() {
        // The defaults expect the org granted in setUp (100) and both stored admin org types.
        SearchChartData defaults = OrgChartServiceHelper.getDefaultSearchChartData(DAY);
        assertEquals(Collections.singletonList("100"), defaults.getOrgs());
        assertEquals(Arrays.asList("1010", "1020"), defaults.getAdminOrgTypes());
        // The default filter at DAY matches both structure rows, Root and Sales.
        assertEquals(2, new HRBaseServiceHelper("haos_adminorgstructure").query(
                new QFilter[] {OrgChartServiceHelper.getDefaultFilter(DAY)}).length);

        String id = saveScheme(param("2024-06-01", "1", "1020"));
        List<FilterScheme> schemes = OrgChartServiceHelper.getSchemeWithFilter("homs_adminorgchart", "1", false, "1010");
        assertEquals(Collections.singletonList(id), Arrays.asList(schemes.get(0).getId()));
        FilterScheme scheme = OrgChartServiceHelper.getDefaultSchemeWithFilter("homs_adminorgchart", "1", "1010");
        // The saved parameters are read back and turned into search data; the date string becomes
        // DAY.
        OrgChartQueryParam saved = OrgChartServiceHelper.analyzeScheme(scheme);
        SearchChartData search = OrgChartServiceHelper.getSchemeSearchChartData(saved);
        assertEquals(DAY, search.getDateField());
        assertEquals(Collections.singletonList("1020"), search.getAdminOrgTypes());
        // The scheme filter keeps type 1020, so adding boid 2 finds exactly the Sales row.
        assertEquals(1, new HRBaseServiceHelper("haos_adminorgstructure").query(new QFilter[] {
                OrgChartServiceHelper.getSchemeFilter(saved), new QFilter("orgteam.boid", "=", 2L)}).length);
        // Personal style 77 exists, so both checks expect an empty string: nothing the scheme
        // refers to is missing.
        OrgChartFixture.rec("homs_personalstyle", "id", 77L);
        search.setPersonalStyleId("77");
        assertEquals("", OrgChartServiceHelper.checkScheme(search, "1", allTeams, org100, "1010"));
        assertEquals("", OrgChartServiceHelper.checkSchemeNew(search, "1", allTeams, org100, "1010"));
    }

    @Test
    void checkReportsWhatTheSchemeRefersToAndNoLongerExists() {
        // This scheme refers to root 9, type 1030, chart style 77, org 200 and cooperation type
        // 2020, none of which setUp stores or grants.
        SearchChartData search = OrgChartServiceHelper.getSchemeSearchChartData(param("2024-06-01", "9", "1020", "1030"));
        search.setChartStyleId("77");
        search.setOrgs(Arrays.asList("100", "200"));
        search.setCoopRelTypes(Collections.singletonList("2020"));
        // Each reported item ends with the list separator. The expected checkSchemeNew text equals
        // the checkScheme text without its leading label.
        assertEquals("结构图样式、查询组织、行政组织类型、组织体系管理组织、汇报及协作关系、",
                OrgChartServiceHelper.checkScheme(search, "9", allTeams, org100, "1010"));
        assertEquals("查询组织、行政组织类型、组织体系管理组织、汇报及协作关系、",
                OrgChartServiceHelper.checkSchemeNew(search, "9", allTeams, org100, "1010"));
    }

    @Test
    void rootOutsideThePermittedTeamsIsReported() {
        SearchChartData search = OrgChartServiceHelper.getSchemeSearchChartData(param("2024-06-01", "1", "1020"));
        // Only team 2 (Sales, long number 0101, with subordinates) is permitted.
        AuthorizedOrgResultWithSub onlySales = new AuthorizedOrgResultWithSub(false,
                Collections.singletonList(new kd.hr.hbp.common.model.OrgSubInfo(2L, true, "0101", 1010L)));
        // Root 1 is outside the permitted teams, so one label is expected; with root 2 nothing is
        // reported.
        assertEquals("查询组织、", OrgChartServiceHelper.checkSchemeNew(search, "1", onlySales, org100, "1010"));
        assertEquals("", OrgChartServiceHelper.checkSchemeNew(search, "2", onlySales, org100, "1010"));
    }
}
