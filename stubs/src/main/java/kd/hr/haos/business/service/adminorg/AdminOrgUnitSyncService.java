// Stand-in for the admin-org module's org unit sync (kd.hr.haos), written for this build.
package kd.hr.haos.business.service.adminorg;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** Keeps the host's org units (bos_org, id = admin org boid) in step with the admin orgs. */
public class AdminOrgUnitSyncService {
    private static final AdminOrgUnitSyncService INSTANCE = new AdminOrgUnitSyncService();

    public static AdminOrgUnitSyncService getInstance() {
        return INSTANCE;
    }

    /** Writes number and name of each changed admin org onto its org unit. */
    public void syncOrgChgUnit(DynamicObject[] adminOrgs) {
        sync(adminOrgs, null);
    }

    /** Creates or updates the units of added and disabled orgs, enabled as their org. */
    public void syncOrgUnit(DynamicObject[] adminOrgs) {
        sync(adminOrgs, "");
    }

    public void syncOrgAddDisableUnit(DynamicObject[] adminOrgs) {
        sync(adminOrgs, "0");
    }

    public void syncOrgChangeDisableUnit(DynamicObject[] adminOrgs) {
        sync(adminOrgs, "0");
    }

    public void syncOrgChangeEnableUnit(DynamicObject[] adminOrgs) {
        sync(adminOrgs, "1");
    }

    public void syncEnableBaseOrg(DynamicObject[] adminOrgs) {
        sync(adminOrgs, "1");
    }

    /** enable: null keeps the unit's status, "" takes the org's, else that value. */
    private void sync(DynamicObject[] adminOrgs, String enable) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("bos_org");
        for (DynamicObject adminOrg : adminOrgs) {
            long boId = adminOrg.getLong("boid");
            DynamicObject unit = helper.loadDynamicObject(new QFilter[]{new QFilter("id", "=", boId)});
            if (unit == null) {
                unit = helper.generateEmptyDynamicObject();
                unit.set("id", boId);
            }
            unit.set("number", adminOrg.get("number"));
            unit.set("name", adminOrg.get("name"));
            if (enable != null) {
                unit.set("enable", enable.isEmpty() ? adminOrg.get("enable") : enable);
            }
            helper.save(new DynamicObject[]{unit});
        }
    }
}
