/*
 * Rebuilds an org version's sort code from its parent's piece; two pieces compare and combine by
 * sort code alone.
 */
package kd.hr.homs.business.service.batcheffect.cascade.model;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.haos.common.model.cascade.FollowModel;
import kd.hr.haos.common.model.cascade.PartBo;

/**
 * The sort code of an admin org version: the parent's sort code plus "!" and the org's index
 * padded to five digits.
 */
public class SortCodeCascadeModel extends CascadeModel {

    private String sortCode;

    @Override
    public void followParent(FollowModel followModel) {
        SortCodeCascadeModel parent = (SortCodeCascadeModel) followModel.getParent();
        // Example: a parent sort code "00001" and index 3 give "00001!00003". The index must be
        // stored as an Integer, and an index of 100000 or more prints six or more digits.
        sortCode = parent.sortCode + "!" + String.format("%05d", (Integer) followModel.getParamMap().get("index"));
    }

    @Override
    public boolean canCombine(PartBo another) {
        return !isChanged(another);
    }

    @Override
    public boolean isChanged(PartBo another) {
        return !Objects.equals(sortCode, ((SortCodeCascadeModel) another).sortCode);
    }

    @Override
    protected void setValue(DynamicObject dynamicObject) {
        dynamicObject.set("sortcode", sortCode);
    }

    public void setSortCode(String sortCode) {
        this.sortCode = sortCode;
    }
}
