// Stand-in for the HR base platform's property reading utility, written for this build.
package kd.hr.hbp.common.util;

import kd.bos.dataentity.entity.DynamicObject;

public class HRDyObjectPropUtil {
    /** The object's id, 0 for none. */
    public static long getId(DynamicObject dy) {
        return dy == null ? 0L : dy.getLong("id");
    }

    /** The object's id, null for none. */
    public static Long getIdLongObject(DynamicObject dy) {
        return dy == null || dy.getPkValue() == null ? null : dy.getLong("id");
    }

    public static String getName(DynamicObject dy) {
        return dy == null ? null : dy.getString("name");
    }
}
