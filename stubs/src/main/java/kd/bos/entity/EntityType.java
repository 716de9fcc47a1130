// Stand-in for the host platform's entity type (kd.bos), written for this build.
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {
    public EntityType() {
    }

    public EntityType(String name) {
        super(name);
    }

    /** The field properties of this type by name: all but the primary key, the row seq and the entries. */
    public java.util.Map<String, IDataEntityProperty> getFields() {
        java.util.Map<String, IDataEntityProperty> fields = new java.util.LinkedHashMap<>();
        getProperties().stream().filter(p -> !"id".equalsIgnoreCase(p.getName()) && !"seq".equalsIgnoreCase(p.getName())
                && !kd.bos.dataentity.entity.DynamicObjectCollection.class.equals(p.getPropertyType()))
                .forEach(p -> fields.put(p.getName(), p));
        return fields;
    }

    /** The property of that name on this type or on one of its entry types. */
    public IDataEntityProperty findProperty(String name) {
        IDataEntityProperty p = getProperty(name);
        if (p == null) {
            for (IDataEntityProperty prop : getProperties()) {
                if (prop instanceof kd.bos.entity.property.EntryProp) {
                    p = ((kd.bos.entity.property.EntryProp) prop).getDynamicCollectionItemPropertyType().getProperty(name);
                    if (p != null) {
                        return p;
                    }
                }
            }
        }
        return p;
    }
}
