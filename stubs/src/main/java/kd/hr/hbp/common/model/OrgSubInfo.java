// Stand-in for the HR base platform's permitted-org entry (kd.hr.hbp), written for this build.
package kd.hr.hbp.common.model;

import java.io.Serializable;

public class OrgSubInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long orgId;
    private boolean containsSub;
    private String longStructNumber;
    private Long structProjectId;

    public OrgSubInfo() {
    }

    public OrgSubInfo(Long orgId, boolean containsSub, String longStructNumber, Long structProjectId) {
        this.orgId = orgId;
        this.containsSub = containsSub;
        this.longStructNumber = longStructNumber;
        this.structProjectId = structProjectId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public boolean isContainsSub() {
        return containsSub;
    }

    public String getLongStructNumber() {
        return longStructNumber;
    }

    public Long getStructProjectId() {
        return structProjectId;
    }
}
