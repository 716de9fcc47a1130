/*
 * Checks that AdminOrgReviseCompareService.compareExceptFourLayer lists the fields in which a
 * revised org version differs from the stored one. With the same parent and department type, the
 * list is empty; after the name and department type change, it holds departmenttype and then name.
 */
package kd.hr.homs.business.service.orgfast.revise;

import static kd.hr.homs.business.service.orgfast.revise.ReviseFixture.layer;
import static kd.hr.homs.business.service.orgfast.revise.ReviseFixture.org;
import static kd.hr.homs.business.service.orgfast.revise.ReviseFixture.ref;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

class ReviseCompareTest {

    @Test
    void revisedVersionIsComparedFieldByFieldWithTheStoredOne() {
        ReviseFixture.reset();
        org(1L, "Head", 0L, 1010L);
        DynamicObject stored = org(2L, "Sales", 1L, 1040L);
        // Layer 501 gives org 2 department type 1; the stored version itself has no such field
        // set, so the comparison reads the stored value from this layer.
        layer("haos_adminorgdepartment", 501L, 2L, "2020-01-01", "2999-12-31", "departmenttype", ref("haos_departmenttype", 1L));
        DynamicObject revised = ReviseFixture.reload(stored);
        // The parent is swapped for org 1's current row instead of the stored reference, and this
        // still counts as no change.
        revised.set("parentorg", ReviseFixture.current(1L));
        revised.set("departmenttype", ref("haos_departmenttype", 1L));
        assertEquals(0, new AdminOrgReviseCompareService(revised, stored).compareExceptFourLayer().size());

        revised.set("name", new LocaleString("Sales 2"));
        revised.set("departmenttype", ref("haos_departmenttype", 2L));
        assertEquals(Arrays.asList("departmenttype", "name"), new AdminOrgReviseCompareService(revised, stored).compareExceptFourLayer());
    }
}
