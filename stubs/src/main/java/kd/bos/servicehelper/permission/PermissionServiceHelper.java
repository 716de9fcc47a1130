// Stand-in for the host platform's permission service (kd.bos), written for this build.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.permission.api.HasPermOrgResult;

/**
 * Permissions are kept in process and granted by whoever plays the host; anything not granted is
 * refused (no perm item, no org).
 */
public class PermissionServiceHelper {
    private static final Set<String> PERM_ITEMS = ConcurrentHashMap.newKeySet();
    private static final Map<String, Collection<Long>> ORG_PERMS = new ConcurrentHashMap<>();
    private static final Set<String> ALL_ORG_PERMS = ConcurrentHashMap.newKeySet();

    public static void grantPermItem(long userId, String entityNumber, String permItemId) {
        PERM_ITEMS.add(userId + "|" + entityNumber + "|" + permItemId);
    }

    /** Grants the orgs for the entity; null grants every org. */
    public static void grantOrgs(long userId, String entityNumber, Collection<Long> orgIds) {
        String key = userId + "|" + entityNumber;
        if (orgIds == null) {
            ALL_ORG_PERMS.add(key);
        } else {
            ORG_PERMS.computeIfAbsent(key, k -> ConcurrentHashMap.newKeySet()).addAll(orgIds);
        }
    }

    public static void clear() {
        PERM_ITEMS.clear();
        ORG_PERMS.clear();
        ALL_ORG_PERMS.clear();
    }

    /**
     * orgViewId and appId are ignored, so one granted perm item holds in every org view and app,
     * while the platform checks the permission within the given org view and app.
     */
    public static boolean checkPermission(long userId, String orgViewId, String appId, String entityNumber, String permItemId) {
        return PERM_ITEMS.contains(userId + "|" + entityNumber + "|" + permItemId);
    }

    public static boolean hasSpecificPerm(long userId, String orgViewId, String appId, String entityNumber, String permItemId) {
        return checkPermission(userId, orgViewId, appId, entityNumber, permItemId);
    }

    public static boolean checkPermission(long userId, String appId, String entityNumber, String permItemId) {
        return checkPermission(userId, null, appId, entityNumber, permItemId);
    }

    public static boolean hasSpecificPerm(long userId, String appId, String entityNumber, String permItemId) {
        return checkPermission(userId, null, appId, entityNumber, permItemId);
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String entityNumber) {
        String key = userId + "|" + entityNumber;
        return new HasPermOrgResult(ALL_ORG_PERMS.contains(key), new ArrayList<>(ORG_PERMS.getOrDefault(key, new ArrayList<>())));
    }
}
