package kd.hr.homs.business.service.batcheffect.cascade.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.haos.business.util.LocalDateRangeUtils;
import kd.hr.haos.common.model.cascade.PartBo;

/**
 * One cascading part of an admin org version (vid) over its date range, that can write its value
 * and range onto a row of its entity.
 */
public abstract class CascadeModel extends PartBo {

    /** Writes the cascaded value and this part's effect range onto the row. */
    public void dynamicObjectSetter(DynamicObject dynamicObject) {
        setValue(dynamicObject);
        LocalDateRangeUtils.setEffectRange(dynamicObject, getEffectRange());
    }

    protected abstract void setValue(DynamicObject dynamicObject);

    public CascadeModel copyModel() {
        try {
            return (CascadeModel) clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
