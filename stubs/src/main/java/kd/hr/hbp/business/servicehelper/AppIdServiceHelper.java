// Stand-in for the HR base platform's permission app lookup (kd.hr.hbp), written for this build.
package kd.hr.hbp.business.servicehelper;

/**
 * The app whose permissions govern an entity opened from an app: the stand-in has no third-party
 * apps, so it is the opening app itself.
 */
public class AppIdServiceHelper {

    public static String getPermAppId(String appId, String entityNumber) {
        return appId;
    }
}
