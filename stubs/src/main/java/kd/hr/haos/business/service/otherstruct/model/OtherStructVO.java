// Stand-in for the admin-org module's other structure change (kd.hr.haos), written for this build.
package kd.hr.haos.business.service.otherstruct.model;

/** One org's change in a structure project: add (1), parent change (2) or close (3), under a parent org. */
public class OtherStructVO {
    private long changeTypeId;
    private long orgId;
    private long parentId;

    public long getChangeTypeId() {
        return changeTypeId;
    }

    public void setChangeTypeId(long changeTypeId) {
        this.changeTypeId = changeTypeId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }
}
