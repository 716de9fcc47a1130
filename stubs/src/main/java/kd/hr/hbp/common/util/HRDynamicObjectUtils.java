// Stand-in for the HR base platform's data entity utilities, written for this build.
package kd.hr.hbp.common.util;

import java.util.Collection;
import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class HRDynamicObjectUtils {
    public static void copy(DynamicObject from, DynamicObject to) {
        copy(from, to, Collections.emptySet());
    }

    /** Sets on {@code to} every value that {@code from} holds, except the ignored keys; entries are copied row by row. */
    public static void copy(DynamicObject from, DynamicObject to, Collection<String> ignoreKeys) {
        if (from == null || to == null) {
            return;
        }
        for (IDataEntityProperty p : from.getDataEntityType().getProperties()) {
            String name = p.getName();
            if (!from.containsProperty(name) || (ignoreKeys != null && ignoreKeys.contains(name))) {
                continue;
            }
            Object v = from.get(name);
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection target = to.getDynamicObjectCollection(name);
                target.clear();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    copy(row, target.addNew(), ignoreKeys);
                }
            } else {
                to.set(name, v);
            }
        }
    }
}
