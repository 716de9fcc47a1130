/*
 * Pairs one struct_project_entry row with the org boid it belongs to and the change type BillData
 * chose for it, and reads the project and the requested parent from that row.
 */
package kd.hr.homs.business.service.batcheffect.bo;

import kd.bos.dataentity.entity.DynamicObject;

public class StructEntryData {
    public DynamicObject structEntry ;
    public long orgBo ;
    /**
     * Holds the ChangeTransactionConstants value ADD, PARENT or DISABLE when built by BillData.
     */
    public long changeType ;
    public StructEntryData(DynamicObject structEntry,long orgBo,long changeType) {
        this.structEntry = structEntry;
        this.orgBo = orgBo;
        this.changeType = changeType;
    }

    public DynamicObject getStructEntry() {
        return structEntry;
    }

    public long getOrgBo() {
        return orgBo;
    }

    public DynamicObject getStructProject() {
        return structEntry.getDynamicObject("struct_project");
    }

    public long getStructProjectId() {
        return getStructProject().getLong("id");
    }

    /**
     * Zero when the row leaves the parent blank, a case BillData only keeps for closing.
     */
    public long getStructProjectParentId() {
        return structEntry.getLong("struct_parent_org.boid");
    }

    public long getChangeType() {
        return changeType;
    }
}
