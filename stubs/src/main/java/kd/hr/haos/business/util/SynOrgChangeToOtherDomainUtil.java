// Stand-in for the admin-org module's sync to other domains (kd.hr.haos), written for this build: no other domain is part of it.
package kd.hr.haos.business.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public final class SynOrgChangeToOtherDomainUtil {
    private SynOrgChangeToOtherDomainUtil() {
    }

    public static void synOrgChange(List<DynamicObject> orgList) {
        // No other domain (payroll, attendance...) is loaded in this build: nothing to hand the change to.
    }
}
