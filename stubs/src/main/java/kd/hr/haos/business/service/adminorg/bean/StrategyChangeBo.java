// Stand-in for the admin-org module's staffing strategy change model (kd.hr.haos), written for this build.
package kd.hr.haos.business.service.adminorg.bean;

public class StrategyChangeBo {

    private long orgTeamId;
    private long parentOrgTeamId;
    private boolean parentChange;
    private boolean orgTypeChange;
    private long oldOrgTypeId;
    private long orgTypeId;

    public long getOrgTeamId() { return orgTeamId; }
    public void setOrgTeamId(long orgTeamId) { this.orgTeamId = orgTeamId; }
    public long getParentOrgTeamId() { return parentOrgTeamId; }
    public void setParentOrgTeamId(long parentOrgTeamId) { this.parentOrgTeamId = parentOrgTeamId; }
    public boolean isParentChange() { return parentChange; }
    public void setParentChange(boolean parentChange) { this.parentChange = parentChange; }
    public boolean isOrgTypeChange() { return orgTypeChange; }
    public void setOrgTypeChange(boolean orgTypeChange) { this.orgTypeChange = orgTypeChange; }
    public long getOldOrgTypeId() { return oldOrgTypeId; }
    public void setOldOrgTypeId(long oldOrgTypeId) { this.oldOrgTypeId = oldOrgTypeId; }
    public long getOrgTypeId() { return orgTypeId; }
    public void setOrgTypeId(long orgTypeId) { this.orgTypeId = orgTypeId; }
}
