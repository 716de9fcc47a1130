/*
 * Checks how a change of admin-org type is recognised from an old and a new standard type id, and
 * what the matching four-layer reviser writes into an OrgReviseModel. Each test seeds the shared
 * ReviseFixture store. It then builds the revised org and gives it its new type, wraps it in a
 * model, and gets a reviser through AdminOrgTypeRecognized and FourLayerReviseFactory. Finally it
 * reads the company or department rows that the reviser produced from the model's result maps. The
 * fixture is reset before every test, so each one starts from the head org alone.
 */
package kd.hr.homs.business.service.orgfast.revise;

import static kd.hr.homs.business.service.orgfast.revise.ReviseFixture.layer;
import static kd.hr.homs.business.service.orgfast.revise.ReviseFixture.org;
import static kd.hr.homs.business.service.orgfast.revise.ReviseFixture.ref;
import static kd.hr.homs.business.service.orgfast.revise.ReviseFixture.version;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.homs.business.service.orgfast.revise.fourlayer.CTDFourLayerRevise;
import kd.hr.homs.business.service.orgfast.revise.fourlayer.FourLayerReviseFactory;
import kd.hr.homs.business.service.orgfast.revise.fourlayer.GTGFourLayerRevise;
import kd.hr.homs.business.service.orgfast.revise.fourlayer.ZTCFourLayerRevise;
import kd.hr.homs.business.service.orgfast.revise.model.OrgReviseModel;

/** Type changes between group, company, zone and department, and the four-layer records they move. */
class ReviseTypeChangeTest {

    @BeforeEach
    void setUp() {
        // The reset must run first, so that rows saved by an earlier test cannot appear in this
        // test's stores.
        ReviseFixture.reset();
        // Org 1 is the parent that every org created in these tests hangs under.
        org(1L, "Head", 0L, 1010L);
    }

    @Test
    void standardTypesPairIntoChangesAndEachChangeHasItsReviser() {
        assertEquals(AdminTypeChange.COMPANY_TO_DEPARTMENT, AdminOrgTypeRecognized.recognized(1020L, 1040L));
        assertEquals(AdminTypeChange.ZONE_TO_GROUP, AdminOrgTypeRecognized.recognized(1030L, 1010L));
        // A source type id of 0 matches no pair, so recognized returns null rather than a change.
        assertNull(AdminOrgTypeRecognized.recognized(0L, 1020L));
        assertTrue(FourLayerReviseFactory.getFourLayerRevise(AdminTypeChange.COMPANY_TO_DEPARTMENT) instanceof CTDFourLayerRevise);
        assertTrue(FourLayerReviseFactory.getFourLayerRevise(AdminTypeChange.GROUP_TO_GROUP) instanceof GTGFourLayerRevise);
        assertTrue(FourLayerReviseFactory.getFourLayerRevise(AdminTypeChange.ZONE_TO_COMPANY) instanceof ZTCFourLayerRevise);
        // Looping over every enum constant makes the test fail as soon as a new AdminTypeChange
        // has no reviser in the factory, and the constant's name becomes the failure message.
        for (AdminTypeChange change : AdminTypeChange.values()) {
            assertTrue(FourLayerReviseFactory.getFourLayerRevise(change) != null, change.name());
        }
    }

    @Test
    void zoneBecomingACompanyGetsAnEnabledCompanyRecord() {
        DynamicObject revised = org(2L, "Region", 1L, 1030L);
        revised.set("adminorgtype", ReviseFixture.type(1020L));
        revised.set("companytype", ref("haos_companytype", 7L));
        OrgReviseModel model = new OrgReviseModel(revised);
        // The reviser is picked from the same pair the org is moved through: the stored type 1030
        // and the new type 1020.
        FourLayerReviseFactory.getFourLayerRevise(AdminOrgTypeRecognized.recognized(1030L, 1020L)).revise(model);
        // A newly created company row is read from the result first map, while rows that already
        // existed are read through getResultMap or getResultDy in the other tests.
        List<DynamicObject> companies = model.getResultFirstMap().get("haos_adminorgcompany");
        assertEquals(1, companies.size());
        assertEquals(2L, companies.get(0).getLong("adminorg"));
        assertEquals("1", companies.get(0).getString("enable"));
        assertEquals(7L, companies.get(0).getLong("companytype.id"));
        assertEquals("Region", companies.get(0).getString("companyname"));
    }

    @Test
    void zoneBecomingADepartmentLaterKeepsTheEarlierDepartmentPieceDisabled() {
        // Org 2's version starts a year after the disabled department piece seeded on the next
        // line, so the revise has to deal with history that lies before its own start.
        DynamicObject revised = version(2L, 1002L, "Region", 1L, 1030L, "2021-01-01", "2999-12-31", true);
        // A stored department row 501 for org 2 that is disabled and open-ended.
        layer("haos_adminorgdepartment", 501L, 2L, "2020-01-01", "2999-12-31", "enable", "0");
        revised.set("adminorgtype", ReviseFixture.type(1040L));
        OrgReviseModel model = new OrgReviseModel(revised);
        FourLayerReviseFactory.getFourLayerRevise(AdminOrgTypeRecognized.recognized(1030L, 1040L)).revise(model);
        List<DynamicObject> departments = model.getResultMap().get("haos_adminorgdepartment");
        // Two rows are expected: the stored piece and one that covers the revision start.
        assertEquals(2, departments.size());
        for (DynamicObject dept : departments) {
            // Pieces that begin before the revision start keep enable "0", and pieces from the
            // revision start on are enabled, so the earlier disabled history is left as it was.
            assertEquals(dept.getDate("bsed").before(ReviseFixture.d("2021-01-01")) ? "0" : "1", dept.getString("enable"));
        }
    }

    @Test
    void companyBecomingADepartmentDisablesItsCompanyRecord() {
        DynamicObject revised = org(2L, "Branch", 1L, 1020L);
        // Stored company row 601 for org 2 with company type 7; the revise must disable this row,
        // not drop it.
        layer("haos_adminorgcompany", 601L, 2L, "2020-01-01", "2999-12-31", "companytype", ref("haos_companytype", 7L));
        revised.set("adminorgtype", ReviseFixture.type(1040L));
        OrgReviseModel model = new OrgReviseModel(revised);
        FourLayerReviseFactory.getFourLayerRevise(AdminOrgTypeRecognized.recognized(1020L, 1040L)).revise(model);
        DynamicObject company = model.getResultDy("haos_adminorgcompany", 601L);
        assertEquals("0", company.getString("enable"));
        // Besides enable "0", the company type reference is cleared, and exactly one new
        // department row appears in the first map.
        assertNull(company.get("companytype"));
        assertEquals(1, model.getResultFirstMap().get("haos_adminorgdepartment").size());
    }
}
