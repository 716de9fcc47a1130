package kd.hr.homs.common.model;

/** An org to check before a chart operation: id, name shown and enable status ("0" disabled). */
public class OrgChartCheckVO {
    private final Long orgId;
    private final String orgName;
    private final String enable;

    public OrgChartCheckVO(Long orgId, String orgName, String enable) {
        this.orgId = orgId;
        this.orgName = orgName;
        this.enable = enable;
    }

    public Long getOrgId() {
        return orgId;
    }

    public String getOrgName() {
        return orgName;
    }

    public String getEnable() {
        return enable;
    }
}
