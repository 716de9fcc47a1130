// Stand-in for the admin-org module's coop relation bean (kd.hr.haos), written for this build.
package kd.hr.haos.business.service.adminorg.bean;

/** An org's coop relation of one type with an org team. */
public class TeamCoopRelBO {
    private final long orgId;
    private final long coopRelTypeId;
    private final long coopOrgTeamId;

    public TeamCoopRelBO(long orgId, long coopRelTypeId, long coopOrgTeamId) {
        this.orgId = orgId;
        this.coopRelTypeId = coopRelTypeId;
        this.coopOrgTeamId = coopOrgTeamId;
    }

    public long getOrgId() {
        return orgId;
    }

    public long getCoopRelTypeId() {
        return coopRelTypeId;
    }

    public long getCoopOrgTeamId() {
        return coopOrgTeamId;
    }
}
