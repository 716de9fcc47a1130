/*
 * Checks OrgChartServiceHelper's level counts over permitted orgs, and
 * CommonOrgChartServiceHelper's life cycle for saved chart schemes. The level counts are run under
 * several values of the "hugein.threshold" system property. The scheme calls go through a FormView
 * whose "customcontrolap1" control receives scheme messages. The struct project is read from the
 * page cache. tearDown clears the threshold so later tests run with the default.
 */
package kd.hr.homs.business.service.orgchart;

import static kd.hr.homs.business.service.orgchart.OrgChartFixture.DAY;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.bos.orm.query.QFilter;

class OrgChartCommonTest {
    private FormView view;
    private CustomControl schemePanel;

    @BeforeEach
    void setUp() {
        OrgChartFixture.reset();
        // Four orgs in a tree under Root with long numbers 01, 0101, 0102 and 010101; Sales and
        // Plant sit one level below Root.
        OrgChartFixture.org(1, "Root", 100, 0, 1, "01", 1, 1010);
        OrgChartFixture.org(2, "Sales", 100, 1, 2, "0101", 1, 1020);
        OrgChartFixture.org(3, "Plant", 100, 1, 2, "0102", 2, 1020);
        OrgChartFixture.org(4, "Shop", 100, 2, 3, "010101", 1, 1030);
        view = new FormView(null, new FormShowParameter());
        schemePanel = new CustomControl("customcontrolap1");
        view.addControl(schemePanel);
        view.addControl(new CustomControl("customcontrolap"));
        view.getPageCache().put("STRUCT_PROJECT_KEY", "1010");
    }

    @AfterEach
    void tearDown() {
        System.clearProperty("hugein.threshold");
    }

    /**
     * Counts tables named TMP_PK_ on the "hr" route; a count of 0 after the test shows no temp
     * table outlived its query.
     */
    private static long tempTables() {
        return DB.query(DBRoute.of("hr"), "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME LIKE 'TMP_PK_%'", null,
                rs -> rs.next() ? rs.getLong(1) : 0L);
    }

    @Test
    void permittedOrgIdsGoThroughTheTempTableFromTheThresholdOn() {
        List<Long> permitted = Arrays.asList(2L, 3L);
        // With two permitted ids, threshold 2 is reached and the ids go through a temp table; 1000
        // and 3 stay below it. The results must be equal either way.
        for (String threshold : new String[] {"1000", "3", "2"}) {
            System.setProperty("hugein.threshold", threshold);
            // Sales and Plant both lie on level 2, giving the level set {2} and a count of 2 orgs
            // on that level; the threshold is the failure message.
            assertEquals(Collections.singleton(2), OrgChartServiceHelper.calculateQueryLevelsByRootOrg(1, "01", DAY, permitted,
                    Collections.emptyList(), Collections.emptyList(), false, null, "1010"), threshold);
            assertEquals(Collections.singletonMap(2, 2L), OrgChartServiceHelper.getLevelAndOrgCountByRootOrg(1, "01", DAY, permitted,
                    Collections.emptyList(), Collections.emptyList(), null, "1010"), threshold);
        }
        assertEquals(0L, tempTables());
        // isSameDay is true only for the fixture day's own date string.
        assertTrue(CommonOrgChartServiceHelper.isSameDay("2024-06-01", DAY));
        assertFalse(CommonOrgChartServiceHelper.isSameDay("2024-06-02", DAY));
    }

    @Test
    void schemeSavedCheckedMadeDefaultAndDeletedThroughTheView() {
        JSONObject conditions = new JSONObject();
        conditions.put("datefield", "2024-06-01");
        conditions.put("currentOrgChartRootNodeId", "2");
        JSONObject event = new JSONObject();
        event.put("scheme", conditions);
        event.put("schemeName", "Sales view");
        Map<String, Object> scheme = new HashMap<>();
        scheme.put("schemeName", "Sales view");
        scheme.put("scheme", conditions);
        // The first save assigns an id into the passed map, sends the scheme to the panel and
        // stores a filter row linked by that id.
        CommonOrgChartServiceHelper.checkSchemeAndSendMessage(event, scheme, false, view, "homs_adminorgchart");
        String id = scheme.get("id").toString();
        Map<String, Object> sent = (Map<String, Object>) schemePanel.getSentData().get(0);
        assertEquals(id, ((FilterScheme) sent.get("showScheme")).getId());
        assertTrue(new HRBaseServiceHelper("homs_strprotofilter").isExists(new QFilter("scheme", "=", id)));

        // A copy without id but with the same name is taken as a new scheme and refused as a
        // duplicate name.
        Map<String, Object> again = new HashMap<>(scheme);
        again.remove("id");
        CommonOrgChartServiceHelper.checkSchemeAndSendMessage(event, again, false, view, "homs_adminorgchart");
        assertEquals(Collections.singletonList("方案名称重复，请检查。"), view.getNotifications("error"));

        // conditions is the object held by event, so this change is what orgTeamExist reads; root
        // 9 has no org.
        conditions.put("currentOrgChartRootNodeId", "9");
        assertFalse(CommonOrgChartServiceHelper.orgTeamExist(event, view));

        CommonOrgChartServiceHelper.setDefaultScheme("{\"schemeId\":\"" + id + "\",\"isDefault\":true}", view, "homs_adminorgchart");
        // After setDefaultScheme the default lookup for the chart, with struct project 1010,
        // returns the saved scheme.
        assertEquals(id, OrgChartServiceHelper.getDefaultSchemeWithFilter("homs_adminorgchart", "1", "1010").getId());
        // Deleting the scheme also removes its linked filter row, as the last assertion checks.
        CommonOrgChartServiceHelper.deleteScheme("{\"schemeId\":\"" + id + "\"}", view, "homs_adminorgchart");
        assertTrue(OrgChartServiceHelper.getScheme("homs_adminorgchart", "1", false).isEmpty());
        assertFalse(new HRBaseServiceHelper("homs_strprotofilter").isExists(new QFilter("scheme", "=", id)));
    }
}
