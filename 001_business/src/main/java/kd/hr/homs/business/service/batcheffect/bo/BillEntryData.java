/*
 * Holder that BillData fills: org rows split by change type, the adminorg.boid sets of four of
 * those lists, and the struct project rows to add, change or close.
 */
package kd.hr.homs.business.service.batcheffect.bo;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public class BillEntryData {
    public List<DynamicObject> addEntry;
    public List<DynamicObject> changeInfoEntry;
    public List<DynamicObject> changeParentEntry;
    public List<DynamicObject> disableEntry;
    public List<DynamicObject> mergeEntry;
    public List<DynamicObject> splitEntry;

    /**
     * No boid sets exist for merge and split rows.
     */
    public Set<Long> addSet;
    public Set<Long> infoSet;
    public Set<Long> parentSet;
    public Set<Long> disableSet;
    
    /**
     * 组织架构项目
     */
    public List<StructEntryData> structAddEntry;
    public List<StructEntryData> structChgEntry;
    public List<StructEntryData> structDeleteEntry;

}
