package kd.hr.homs.business.service.batcheffect.bo;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The master, structure and sort code rows of one admin org version; cascade data may hold only
 * one of them.
 */
public class AdminOrgData {

    public DynamicObject orgDy;
    public DynamicObject structDy;
    public DynamicObject sortCodeDy;

    public AdminOrgData(DynamicObject orgDy, DynamicObject structDy, DynamicObject sortCodeDy) {
        this.orgDy = orgDy;
        this.structDy = structDy;
        this.sortCodeDy = sortCodeDy;
    }

    /** The org bo: the master row's boid, else the org the structure or sort code row belongs to. */
    public long getOrgBoId() {
        if (orgDy != null) {
            return orgDy.getLong("boid");
        }
        if (structDy != null) {
            return structDy.getLong("adminorg.id");
        }
        if (sortCodeDy != null) {
            return sortCodeDy.getLong("adminorg.id");
        }
        throw new IllegalStateException("admin org data without rows");
    }
}
