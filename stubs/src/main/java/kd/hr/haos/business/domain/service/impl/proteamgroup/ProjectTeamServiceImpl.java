// Stand-in for the admin-org module's project team service (kd.hr.haos), written for this build.
package kd.hr.haos.business.domain.service.impl.proteamgroup;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.service.projectgroup.IProjectTeamService;
import kd.hr.haos.common.model.prj.ProjectTeamOrgChangeModel;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class ProjectTeamServiceImpl implements IProjectTeamService {
    private static final ProjectTeamServiceImpl INSTANCE = new ProjectTeamServiceImpl();

    public static ProjectTeamServiceImpl getInstance() {
        return INSTANCE;
    }

    /** The project teams (haos_projectteam) of each changed admin org move to its business unit. */
    @Override
    public void changeByAdminOrgChangeOrg(List<ProjectTeamOrgChangeModel> changeModels) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_projectteam");
        for (ProjectTeamOrgChangeModel model : changeModels) {
            DynamicObject[] teams = helper.loadDynamicObjectArray(new QFilter[]{new QFilter("adminorg", "=", model.getAdminOrgBo())});
            for (DynamicObject team : teams) {
                team.set("org", model.getBuId());
            }
            helper.save(teams);
        }
    }
}
