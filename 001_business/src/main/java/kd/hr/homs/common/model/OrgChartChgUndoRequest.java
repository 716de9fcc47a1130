package kd.hr.homs.common.model;

import java.util.List;

/** Arguments of an undo event from the bill's org chart: the orgs (with children) to undo. */
public class OrgChartChgUndoRequest {
    private List<ChgOrgInfoUndoDto> orgList;

    public List<ChgOrgInfoUndoDto> getOrgList() {
        return orgList;
    }

    public void setOrgList(List<ChgOrgInfoUndoDto> orgList) {
        this.orgList = orgList;
    }
}
