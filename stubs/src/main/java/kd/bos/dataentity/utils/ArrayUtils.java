// Stand-in for the host platform's array utilities (kd.bos), written for this build.
package kd.bos.dataentity.utils;

public class ArrayUtils {
    public static boolean isEmpty(Object[] arr) {
        return arr == null || arr.length == 0;
    }
}
