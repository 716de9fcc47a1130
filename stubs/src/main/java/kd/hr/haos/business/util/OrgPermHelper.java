// Stand-in for the admin-org module's org permission helper (kd.hr.haos), written for this build.
package kd.hr.haos.business.util;

import kd.bos.context.RequestContext;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class OrgPermHelper {
    /** The orgs the current user was granted for the entity. */
    /** The HR orgs the current user was granted for admin orgs (haos_adminorgdetail). */
    public static HasPermOrgResult getHRPermOrg() {
        return getHRPermOrg("haos_adminorgdetail");
    }

    /** The HR orgs the user was granted for the entity (app and perm item are not told apart). */
    public static HasPermOrgResult getHRPermOrg(long userId, String appId, String entityNumber, String permItemId) {
        return PermissionServiceHelper.getAllPermOrgs(userId, entityNumber);
    }

    public static HasPermOrgResult getHRPermOrg(String entityNumber) {
        return PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), entityNumber);
    }
}
