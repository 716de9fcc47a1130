// Stand-in for the host platform's permission utilities (kd.bos), written for this build.
package kd.bos.permission.cache.util;

public class PermCommonUtil {
    /** Apps are known by their number in this build, so the number is the app id. */
    public static String getAppIdFromSuspectedAppNum(String appNumber) {
        return appNumber;
    }
}
