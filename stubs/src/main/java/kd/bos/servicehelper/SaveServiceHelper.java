// Stand-in for the host platform's save service, writing the in-memory store; written for this build.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.InMemoryStore;

public class SaveServiceHelper {
    /** Saves the objects under their entity names; new ones get ids. Returns the objects. */
    public static DynamicObject[] save(DynamicObject[] objs) {
        InMemoryStore.save(objs);
        return objs;
    }
}
