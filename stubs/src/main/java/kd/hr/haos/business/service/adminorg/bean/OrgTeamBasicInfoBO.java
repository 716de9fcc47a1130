// Stand-in for the admin-org module's org team basic info (kd.hr.haos), written for this build.
package kd.hr.haos.business.service.adminorg.bean;

/** How org teams of a structure project are made: project, team classify, number prefix, type and source fields. */
public class OrgTeamBasicInfoBO {
    private final Long structProjectId;
    private final Long otClassifyId;
    private final Long numberPrefix;

    public OrgTeamBasicInfoBO(Long structProjectId, Long otClassifyId, Long numberPrefix, Long teamTypeId,
                              String orgIdProp, String parentProp) {
        this.structProjectId = structProjectId;
        this.otClassifyId = otClassifyId;
        this.numberPrefix = numberPrefix;
    }

    public Long getStructProjectId() {
        return structProjectId;
    }

    public Long getOtClassifyId() {
        return otClassifyId;
    }

    public Long getNumberPrefix() {
        return numberPrefix;
    }
}
