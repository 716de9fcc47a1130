// Stand-in for the admin-org module's root change data (kd.hr.haos), written for this build.
package kd.hr.haos.common.model;

/** The old root org and the new root org of a root change. */
public class ChangeRootData {
    private final long oldRootId;
    private final long newRootId;

    public ChangeRootData(long oldRootId, long newRootId) {
        this.oldRootId = oldRootId;
        this.newRootId = newRootId;
    }

    public long getOldRootId() {
        return oldRootId;
    }

    public long getNewRootId() {
        return newRootId;
    }
}
