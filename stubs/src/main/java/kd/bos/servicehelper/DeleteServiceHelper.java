// Stand-in for the host platform's delete service, on the in-memory store; written for this build.
package kd.bos.servicehelper;

import kd.bos.orm.InMemoryStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static int delete(String entityName, QFilter[] filters) {
        return InMemoryStore.delete(entityName, filters);
    }
}
