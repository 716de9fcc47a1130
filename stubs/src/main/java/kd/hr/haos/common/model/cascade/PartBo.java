// Stand-in for the admin-org module's cascade part model (kd.hr.haos), written for this build.
package kd.hr.haos.common.model.cascade;

import kd.hr.haos.common.util.LocalDateRange;

/** One cascading value of a version (vid) over a date range, that a child takes from its parent. */
public abstract class PartBo implements Cloneable {
    private long vid;
    private LocalDateRange effectRange;

    public abstract void followParent(FollowModel followModel);

    public abstract boolean canCombine(PartBo another);

    public abstract boolean isChanged(PartBo another);

    @Override
    protected PartBo clone() throws CloneNotSupportedException {
        return (PartBo) super.clone();
    }

    /** A shallow copy, for the cascade. */
    public final PartBo copyPart() {
        try {
            return clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public long getVid() {
        return vid;
    }

    public void setVid(long vid) {
        this.vid = vid;
    }

    public LocalDateRange getEffectRange() {
        return effectRange;
    }

    public void setEffectRange(LocalDateRange effectRange) {
        this.effectRange = effectRange;
    }
}
