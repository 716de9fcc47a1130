// Stand-in for the host platform's object utilities (kd.bos), written for this build.
package kd.bos.dataentity.utils;

public class ObjectUtils {
    /** Null, an empty string, collection, map or array. */
    public static boolean isEmpty(Object o) {
        return kd.hr.hbp.common.util.HRObjectUtils.isEmpty(o);
    }
}
