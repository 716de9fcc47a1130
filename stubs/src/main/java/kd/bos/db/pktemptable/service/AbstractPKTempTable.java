// Stand-in for the host platform's id temp table (kd.bos), a table in the stand-in database; written for this build.
package kd.bos.db.pktemptable.service;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/** A table with one column FID that SQL can select the inserted ids from; close() drops it. */
public class AbstractPKTempTable implements AutoCloseable {
    private static final AtomicInteger SEQ = new AtomicInteger();
    private final DBRoute route;
    private final String name;

    AbstractPKTempTable(DBRoute route, String columnType) {
        this.route = route;
        this.name = "TMP_PK_" + SEQ.incrementAndGet();
        DB.execute(route, "CREATE TABLE " + name + " (FID " + columnType + ")");
    }

    public String getName() {
        return name;
    }

    public void insert(List<?> ids) {
        for (Object id : ids) {
            DB.update(route, "INSERT INTO " + name + " (FID) VALUES (?)", new Object[] {id});
        }
    }

    @Override
    public void close() {
        DB.execute(route, "DROP TABLE IF EXISTS " + name);
    }
}
