// Stand-in for the host platform's ORM entry point, written for this build.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.id.ID;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    /** The data set's rows as flat objects named by the column labels. */
    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet) {
        DynamicObjectType type = new DynamicObjectType("plain");
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        String[] names = dataSet.getFieldNames();
        for (Row row : dataSet) {
            DynamicObject o = new DynamicObject(type);
            for (String n : names) {
                o.set(n, row.get(n));
            }
            rows.add(o);
        }
        return rows;
    }

    public long genLongId(String entityName) {
        return ID.genLongId();
    }

    public long genLongId(DynamicObjectType type) {
        return ID.genLongId();
    }

    public long[] genLongIds(String entityName, int count) {
        return ID.genLongIds(count);
    }
}
