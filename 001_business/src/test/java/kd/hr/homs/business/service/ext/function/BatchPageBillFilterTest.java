/*
 * Checks how the org picker opened from a batch change bill is narrowed, first by an extension
 * registered under POINT and then by the orgs the user may see on the bill. Each test builds three
 * orgs and an open grant in setUp. It registers an extension or replaces the grant, then reads
 * back the names the picker's filters select through offered. tearDown unregisters the extension
 * point so a registration cannot leak into the tests that run without one.
 */
package kd.hr.homs.business.service.ext.function;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.extplugin.PluginProxy;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.homs.business.service.batchservice.BatchPageFixture;
import kd.hr.homs.business.service.helper.AdminOrgBatchChgHelper;

class BatchPageBillFilterTest {
    private static final String POINT = "kd.sdk.odc.homs.service.IBatchBillFilterService";

    @BeforeEach
    void setUp() {
        BatchPageFixture.reset();
        BatchPageFixture.org(1, "A00", 0, 1010);
        BatchPageFixture.org(2, "B01", 1, 1040);
        BatchPageFixture.org(3, "C00", 1, 1040);
        // A null org list grants every org on the bill, which is why the test without an extension
        // sees all three.
        PermissionServiceHelper.grantOrgs(1L, BatchPageFixture.BILL, null);
    }

    @AfterEach
    void tearDown() {
        // Runs after every test, including those that never registered, so the unregister must
        // tolerate an absent registration.
        PluginProxy.unregister(POINT);
    }

    /** The names of the orgs that the picker opened for the operation offers. */
    private List<String> offered(String operation) {
        // Bill id 0 gives an unsaved bill in the fixture's view.
        BillView view = BatchPageFixture.view(BatchPageFixture.bill(0, "A"), "homs");
        AdminOrgBatchChgHelper.openViewForm(view, operation, "plugin", null);
        ListShowParameter picker = (ListShowParameter) view.getShownForms().get(0);
        // The close callback must carry the operation as its action id, so the choice can be
        // routed back to that operation.
        assertEquals(operation, picker.getCloseCallBack().getActionId());
        QFilter[] filters = picker.getListFilterParameter().getQFilters().toArray(new QFilter[0]);
        // Runs the picker's own QFilters against the org entity, so the result is what the user
        // would actually be offered; sorting removes any dependence on store order.
        return Arrays.stream(new HRBaseServiceHelper(BatchPageFixture.ORG).query("name", filters))
                .map(org -> org.getString("name")).sorted().collect(Collectors.toList());
    }

    @Test
    void registeredExtensionNarrowsTheOrgPicker() {
        PluginProxy.register(POINT, new DefaultBachBillFilterService());
        // The expected lists are what DefaultBachBillFilterService yields per operation: "parent"
        // drops B01, "infochg" keeps all three and "disable" offers nothing.
        assertEquals(Arrays.asList("A00", "C00"), offered("parent"));
        assertEquals(Arrays.asList("A00", "B01", "C00"), offered("infochg"));
        assertEquals(Arrays.asList(), offered("disable"));
    }

    @Test
    void withoutExtensionEveryEnabledOrgOfTheHrOrgIsOffered() {
        assertEquals(Arrays.asList("A00", "B01", "C00"), offered("parent"));
    }

    @Test
    void onlyTheUsersPermittedOrgsAreOffered() {
        // clear drops the open grant from setUp first; otherwise the narrower grant below would
        // not be the only one in force.
        PermissionServiceHelper.clear();
        PermissionServiceHelper.grantOrgs(1L, BatchPageFixture.BILL, Arrays.asList(1L, 3L));
        assertEquals(Arrays.asList("A00", "C00"), offered("infochg"));
    }
}
