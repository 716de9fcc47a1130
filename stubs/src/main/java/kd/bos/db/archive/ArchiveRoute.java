// Stand-in for the host platform's archive routing (kd.bos), written for this build.
package kd.bos.db.archive;

public class ArchiveRoute {
    /** No archive databases here: a route maps to itself. */
    public static String getMapRoute(String routeKey) {
        return routeKey;
    }
}
