/*
 * Rebuilds an org version's structure long number and level from the parent's piece; a piece
 * counts as changed, and cannot be combined, when either of the two values differs.
 */
package kd.hr.homs.business.service.batcheffect.cascade.model;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.haos.common.model.cascade.FollowModel;
import kd.hr.haos.common.model.cascade.PartBo;

/**
 * The structure long number and level of an admin org version: the parent's long number plus
 * "!" and the org's own struct number, one level below the parent.
 */
public class StructCascadeModel extends CascadeModel {

    private String structLongNumber;
    private int level;

    @Override
    public void followParent(FollowModel followModel) {
        StructCascadeModel parent = (StructCascadeModel) followModel.getParent();
        // Example: a parent "A!B" at level 2 and struct number "C" give "A!B!C" at level 3. A
        // missing struct number is appended as the text "null" by string concatenation.
        structLongNumber = parent.structLongNumber + "!" + followModel.getParamMap().get("structnumber");
        level = parent.level + 1;
    }

    @Override
    public boolean canCombine(PartBo another) {
        return !isChanged(another);
    }

    @Override
    public boolean isChanged(PartBo another) {
        StructCascadeModel other = (StructCascadeModel) another;
        return !Objects.equals(structLongNumber, other.structLongNumber) || level != other.level;
    }

    @Override
    protected void setValue(DynamicObject dynamicObject) {
        // Both fields are written together, so a row's level stays in step with its long number.
        dynamicObject.set("structlongnumber", structLongNumber);
        dynamicObject.set("level", level);
    }

    public void setStructLongNumber(String structLongNumber) {
        this.structLongNumber = structLongNumber;
    }

    public void setLevel(int level) {
        this.level = level;
    }
}
