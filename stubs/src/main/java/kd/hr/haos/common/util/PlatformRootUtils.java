// Stand-in for the admin-org module's platform root helper (kd.hr.haos), written for this build.
package kd.hr.haos.common.util;

public class PlatformRootUtils {
    /** Id of the platform's root admin org. */
    public static long getLongRootIdOfPlatform() {
        return 100000L;
    }
}
