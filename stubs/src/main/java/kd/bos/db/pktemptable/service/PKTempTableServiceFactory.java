// Stand-in for the host platform's id temp table service (kd.bos), written for this build.
package kd.bos.db.pktemptable.service;

import kd.bos.db.DBRoute;

public class PKTempTableServiceFactory {
    private final DBRoute route;

    private PKTempTableServiceFactory(DBRoute route) {
        this.route = route;
    }

    public static PKTempTableServiceFactory getService(DBRoute route) {
        return new PKTempTableServiceFactory(route);
    }

    public AbstractPKTempTable createPKLong(boolean transactional) {
        return new AbstractPKTempTable(route, "BIGINT");
    }

    public AbstractPKTempTable createPKString(boolean transactional) {
        return new AbstractPKTempTable(route, "VARCHAR(64)");
    }

    public AbstractPKTempTable createPKBigString(boolean transactional) {
        return new AbstractPKTempTable(route, "VARCHAR(1024)");
    }
}
