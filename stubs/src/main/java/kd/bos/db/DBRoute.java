// Stand-in for the host platform's database route, written for this build.
package kd.bos.db;

/** Names a database; in this build every route leads to the one in-memory database. */
public class DBRoute {
    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    public String getRouteKey() {
        return routeKey;
    }

    @Override
    public String toString() {
        return "DBRoute(" + routeKey + ")";
    }
}
