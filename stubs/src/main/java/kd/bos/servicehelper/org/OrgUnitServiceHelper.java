// Stand-in for the host platform's org unit service (kd.bos), written for this build.
package kd.bos.servicehelper.org;

public class OrgUnitServiceHelper {
    private static long rootOrgId = 100000L;

    /** Host's part: the id of the root org unit (the host's own is 100000). */
    public static void setRootOrgId(long id) {
        rootOrgId = id;
    }

    public static long getRootOrgId() {
        return rootOrgId;
    }
}
