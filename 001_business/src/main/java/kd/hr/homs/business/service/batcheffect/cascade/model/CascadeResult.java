/*
 * Reports the changed parts of one version: the parent class gets a one-entry map from the org bo
 * to a copy of the list, while this class keeps the list itself and the version's range.
 */
package kd.hr.homs.business.service.batcheffect.cascade.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.hr.haos.common.util.LocalDateRange;

/**
 * The parts of one admin org version (id = org bo, over the version's range) whose values changed
 * through the cascade.
 */
public class CascadeResult extends kd.hr.haos.common.model.cascade.CascadeResult {

    private final long id;
    private final LocalDateRange effectRange;
    private final List<CascadeModel> changedCascadeModelList;

    public CascadeResult(long id, LocalDateRange effectRange, List<CascadeModel> changedCascadeModelList) {
        // Because the parent gets a copy, later changes to the list passed in show through
        // getChangedCascadeModelList but not in the parent's map.
        super(Collections.singletonMap(id, new ArrayList<>(changedCascadeModelList)));
        this.id = id;
        this.effectRange = effectRange;
        this.changedCascadeModelList = changedCascadeModelList;
    }

    public long getId() {
        return id;
    }

    public LocalDateRange getEffectRange() {
        return effectRange;
    }

    public List<CascadeModel> getChangedCascadeModelList() {
        return changedCascadeModelList;
    }
}
