// Stand-in for the admin-org module's business file service (kd.hr.haos), written for this build.
package kd.hr.haos.business.service.adminorg.businessfile;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class AdminOrgBusinessFileService {

    /** A new business file (haos_orgbusinessfile) of the org, under its business unit, enabled. */
    public static DynamicObject createAddNewBusinessFile(DynamicObject adminOrg) {
        DynamicObject file = new HRBaseServiceHelper("haos_orgbusinessfile").generateEmptyDynamicObject();
        file.set("adminorg", adminOrg.getLong("boid"));
        file.set("org", adminOrg.get("org"));
        file.set("number", adminOrg.get("number"));
        file.set("name", adminOrg.get("name"));
        file.set("enable", "1");
        return file;
    }
}
