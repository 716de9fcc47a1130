package kd.hr.homs.common.model;

import java.util.List;

/** An org whose changes in the bill are to be undone, with its child orgs as the chart sends them. */
public class ChgOrgInfoUndoDto {
    private Long orgid;
    private List<ChgOrgInfoUndoDto> children;

    public Long getOrgid() {
        return orgid;
    }

    public void setOrgid(Long orgid) {
        this.orgid = orgid;
    }

    public List<ChgOrgInfoUndoDto> getChildren() {
        return children;
    }

    public void setChildren(List<ChgOrgInfoUndoDto> children) {
        this.children = children;
    }
}
