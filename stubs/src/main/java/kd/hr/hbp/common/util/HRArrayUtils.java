// Stand-in for the HR base platform's array utilities, written for this build.
package kd.hr.hbp.common.util;

public class HRArrayUtils {
    public static boolean isEmpty(Object[] arr) {
        return arr == null || arr.length == 0;
    }
}
