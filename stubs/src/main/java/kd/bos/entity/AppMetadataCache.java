// Stand-in for the host platform's application metadata cache (kd.bos), written for this build.
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The installed applications, registered by whoever plays the host; an unknown number gives null. */
public class AppMetadataCache {
    private static final Map<String, AppInfo> APPS = new ConcurrentHashMap<>();

    public static void register(AppInfo appInfo) {
        APPS.put(appInfo.getNumber(), appInfo);
    }

    public static AppInfo getAppInfo(String appNumber) {
        return APPS.get(appNumber);
    }
}
