package kd.hr.homs.common.model;

import java.util.List;

/** Arguments of a change event from the bill's org chart: the orgs picked. */
public class OrgChartChgRequest {
    private List<ChgOrgInfoDto> orgList;

    public List<ChgOrgInfoDto> getOrgList() {
        return orgList;
    }

    public void setOrgList(List<ChgOrgInfoDto> orgList) {
        this.orgList = orgList;
    }
}
