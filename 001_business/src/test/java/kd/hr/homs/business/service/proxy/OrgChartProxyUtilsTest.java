/*
 * Checks ProxyUtils' default left-tree node names and tree filter, and that an implementation
 * registered with PluginProxy on the matching extension point replaces the default. Setup signs a
 * user in and stores a belong-company org 900, a department-type org 2 and a company-type org 3,
 * each valid only on DAY. Teardown unregisters both points, so a registration made in one test
 * does not reach the next.
 */
package kd.hr.homs.business.service.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.extplugin.PluginProxy;
import kd.bos.orm.InMemoryStore;
import kd.bos.orm.query.QFilter;
import kd.hr.homs.business.service.orgchart.OrgChartServiceHelper;
import kd.hr.homs.business.service.proxy.test.LeftTreeNodeNameServiceImplTest;
import kd.hr.homs.business.service.proxy.test.TreeFilterServiceImplTest;
import kd.hr.homs.common.model.OrgChartTreeNode;

class OrgChartProxyUtilsTest {
    private static final String NAME_POINT = "kd.sdk.odc.homs.service.ILeftTreeNodeNameService";
    private static final String FILTER_POINT = "kd.sdk.odc.homs.service.ITreeFilterService";
    /**
     * Used as both bsed and bsled, so each seeded org version is valid on this single day only.
     */
    private static final Date DAY = Date.from(LocalDate.parse("2024-06-01").atStartOfDay(ZoneId.systemDefault()).toInstant());

    private static DynamicObject save(String entity, Object... kv) {
        DynamicObject o = InMemoryStore.newObject(entity);
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        InMemoryStore.save(o);
        return o;
    }

    @BeforeEach
    void setUp() {
        InMemoryStore.reset();
        RequestContext.signIn(1L, "alice");
        DynamicObject company = save("haos_adminorgdetail", "id", 900L, "boid", 900L, "name", "ACME");
        // Types 40 and 20 reference the standard types 1040 and 1020, which the name lookup
        // branches on.
        DynamicObject dept = save("haos_adminorgtype", "id", 40L, "adminorgtypestd", save("haos_adminorgtypestd", "id", 1040L));
        DynamicObject firm = save("haos_adminorgtype", "id", 20L, "adminorgtypestd", save("haos_adminorgtypestd", "id", 1020L));
        Object[][] orgs = {{2L, dept}, {3L, firm}};
        for (Object[] org : orgs) {
            // One current, enabled version per boid, each pointing at org 900 as its belong
            // company.
            save("haos_adminorgdetail", "boid", org[0], "adminorgtype", org[1], "belongcompany", company, "iscurrentversion", "0",
                    "datastatus", "1", "initstatus", "2", "enable", "1", "bsed", DAY, "bsled", DAY);
        }
    }

    @AfterEach
    void tearDown() {
        PluginProxy.unregister(NAME_POINT);
        PluginProxy.unregister(FILTER_POINT);
    }

    @Test
    void leftTreeNamesFromDefaultOrRegisteredExtension() {
        Map<Long, String> expected = new HashMap<>();
        expected.put(2L, "ACME");
        // Only the department-type org 2 gets a name, its company's; the company-type org 3 gets
        // none.
        assertEquals(expected, ProxyUtils.getLeftTreeNodeNames(new HashSet<>(Arrays.asList(2L, 3L)), DAY, "1010"));
        assertNull(ProxyUtils.getLeftTreeNodeName(3L, DAY, "1010"));
        // 86,400,000 ms is one day, so on the next day no version is valid and the map is empty.
        assertTrue(ProxyUtils.getLeftTreeNodeNames(Collections.singleton(2L), new Date(DAY.getTime() + 86_400_000L), "1010").isEmpty());

        OrgChartTreeNode node = new OrgChartTreeNode(null, "2", "Sales", false);
        node.setBoid("2");
        OrgChartServiceHelper.calculateName(Collections.singletonList(node), DAY, "1010", true);
        // The node's text becomes its own name followed by the company name in full-width
        // parentheses.
        assertEquals("Sales（ACME）", node.getText());

        PluginProxy.register(NAME_POINT, new LeftTreeNodeNameServiceImplTest());
        // Once registered, the extension answers even for org 3, which had no default name.
        assertEquals("modify by test", ProxyUtils.getLeftTreeNodeName(3L, DAY, "1010"));
    }

    @Test
    void treeFilterFromDefaultOrRegisteredExtension() {
        // With no extension registered, no custom filter is returned.
        assertNull(ProxyUtils.getCustomFilter("1010"));
        PluginProxy.register(FILTER_POINT, new TreeFilterServiceImplTest());
        QFilter filter = ProxyUtils.getCustomFilter("1010");
        DynamicObject excluded = InMemoryStore.newObject("haos_adminorgstructure");
        // The filter supplied by the test extension rejects this orgteam id and accepts id 7.
        excluded.set("orgteam", 1594228882138137600L);
        DynamicObject other = InMemoryStore.newObject("haos_adminorgstructure");
        other.set("orgteam", 7L);
        assertFalse(filter.matches(excluded));
        assertTrue(filter.matches(other));
    }
}
