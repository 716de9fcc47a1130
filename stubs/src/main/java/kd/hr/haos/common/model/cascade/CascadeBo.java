// Stand-in for the admin-org module's cascade business object (kd.hr.haos), written for this build.
package kd.hr.haos.common.model.cascade;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.hr.haos.common.util.LocalDateRange;

/** One version of a business object (bo) under its parent bo, with its lists of cascading parts. */
public abstract class CascadeBo implements Cloneable {
    private long bo;
    private long parentBo;
    private LocalDateRange effectRange;

    public abstract List<Function<CascadeBo, List<? extends PartBo>>> getPartCascadeBoFunctionList();

    /** Values of this version that its parts read when following the parent. */
    public Map<String, Object> getParamMap() {
        return Collections.emptyMap();
    }

    @Override
    public CascadeBo clone() throws CloneNotSupportedException {
        return (CascadeBo) super.clone();
    }

    public long getBo() {
        return bo;
    }

    public void setBo(long bo) {
        this.bo = bo;
    }

    public long getParentBo() {
        return parentBo;
    }

    public void setParentBo(long parentBo) {
        this.parentBo = parentBo;
    }

    public LocalDateRange getEffectRange() {
        return effectRange;
    }

    public void setEffectRange(LocalDateRange effectRange) {
        this.effectRange = effectRange;
    }
}
