// Stand-in for the admin-org module's query helper (kd.hr.haos), written for this build.
package kd.hr.haos.business.servicehelper;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AdminOrgQueryServiceHelper {
    private static final Set<String> CLICK_VIEW = ConcurrentHashMap.newKeySet();

    /** Host's part: lets users click to see the plain value of a desensitised field. */
    public static void allowClickView(String entityNumber, String fieldName) {
        CLICK_VIEW.add(entityNumber + "." + fieldName);
    }

    public static boolean checkClickView(String entityNumber, String fieldName) {
        return CLICK_VIEW.contains(entityNumber + "." + fieldName);
    }
}
