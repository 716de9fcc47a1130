// Stand-in for the host platform's dynamic object type (kd.bos), written for this build.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/**
 * An entity type known by its name. It needs no metadata: the properties are those that objects
 * of this type have been given (see {@link #registerProperty}); entry types hang below it by name.
 */
public class DynamicObjectType implements IDataEntityType {
    private String name;
    private DynamicObjectType parent;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private final Map<String, DynamicObjectType> entryTypes = new HashMap<>();

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The table name: "t_" + entity name. */
    public String getAlias() {
        return "t_" + name;
    }

    public String getDBRouteKey() {
        return "sys";
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String propName) {
        IDataEntityProperty p = properties.get(propName);
        return p instanceof DynamicProperty ? (DynamicProperty) p : null;
    }

    public IDataEntityProperty getPrimaryKey() {
        return registerProperty("id", Long.class);
    }

    /** The property of that name, added on first use. */
    public synchronized IDataEntityProperty registerProperty(String propName, Class<?> valueType) {
        IDataEntityProperty p = properties.get(propName);
        if (p == null) {
            Class<?> t = valueType == null ? Object.class
                    : DynamicObject.class.isAssignableFrom(valueType) ? DynamicObject.class
                    : DynamicObjectCollection.class.isAssignableFrom(valueType) ? DynamicObjectCollection.class : valueType;
            DynamicProperty dp = new DynamicProperty(propName, t);
            dp.setParent(this);
            properties.add(dp);
            p = dp;
        }
        return p;
    }

    /** The entry types made so far, by lower-case entry name. */
    public synchronized Map<String, DynamicObjectType> getEntryTypes() {
        return new HashMap<>(entryTypes);
    }

    /** The type of the rows of the entry (collection) property of that name. */
    public synchronized DynamicObjectType getEntryType(String entryName) {
        return entryTypes.computeIfAbsent(entryName.toLowerCase(), k -> {
            DynamicObjectType t = new DynamicObjectType(entryName);
            t.parent = this;
            return t;
        });
    }

    @Override
    public String toString() {
        return name;
    }
}
