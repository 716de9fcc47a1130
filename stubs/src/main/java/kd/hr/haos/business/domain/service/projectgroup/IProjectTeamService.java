// Stand-in for the admin-org module's project team service (kd.hr.haos), written for this build.
package kd.hr.haos.business.domain.service.projectgroup;

import java.util.List;

import kd.hr.haos.common.model.prj.ProjectTeamOrgChangeModel;

public interface IProjectTeamService {
    void changeByAdminOrgChangeOrg(List<ProjectTeamOrgChangeModel> changeModels);
}
