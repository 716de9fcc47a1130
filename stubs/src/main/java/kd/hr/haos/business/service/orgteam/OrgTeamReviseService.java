// Stand-in for the admin-org module's org team revise (kd.hr.haos), written for this build.
package kd.hr.haos.business.service.orgteam;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.haos.common.model.orgteam.BatchSynModel;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** Writes the org team versions of a revision into haos_adminorgteam. */
public class OrgTeamReviseService {
    private final BatchSynModel model;

    public OrgTeamReviseService(BatchSynModel model) {
        this.model = model;
    }

    public void revise() {
        if (model.getSaveList().isEmpty()) {
            return;
        }
        new HRBaseServiceHelper("haos_adminorgteam").save(model.getSaveList().toArray(new DynamicObject[0]));
    }
}
