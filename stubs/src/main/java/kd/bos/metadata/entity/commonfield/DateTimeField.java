// Stand-in for the host platform's designer date field (kd.bos), written for this build.
package kd.bos.metadata.entity.commonfield;

import kd.bos.metadata.entity.EntityItem;

public class DateTimeField extends EntityItem {
    /** 1: date only; otherwise date and time. */
    private int regionType = 1;

    public int getRegionType() {
        return regionType;
    }

    public void setRegionType(int regionType) {
        this.regionType = regionType;
    }
}
