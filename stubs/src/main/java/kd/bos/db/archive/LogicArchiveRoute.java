// Stand-in for the host platform's logical archive route (kd.bos), written for this build.
package kd.bos.db.archive;

public class LogicArchiveRoute {
    private final String routeKey;

    private LogicArchiveRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static LogicArchiveRoute of(String routeKey) {
        return new LogicArchiveRoute(routeKey);
    }

    public String getRealArchiveKey() {
        return routeKey;
    }
}
