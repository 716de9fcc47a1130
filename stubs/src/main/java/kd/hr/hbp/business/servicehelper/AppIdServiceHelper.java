// Stand-in for the HR base platform's permission app lookup (kd.hr.hbp), written for this build.
package kd.hr.hbp.business.servicehelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The app whose permissions govern an entity opened from an app: the one the host mapped for that
 * pair, otherwise the opening app itself.
 */
public class AppIdServiceHelper {
    private static final Map<String, String> PERM_APPS = new ConcurrentHashMap<>();

    public static void registerPermAppId(String appId, String entityNumber, String permAppId) {
        PERM_APPS.put(appId + "|" + entityNumber, permAppId);
    }

    public static String getPermAppId(String appId, String entityNumber) {
        return PERM_APPS.getOrDefault(appId + "|" + entityNumber, appId);
    }
}
