// Stand-in for the host platform's main entity type (kd.bos), written for this build.
package kd.bos.entity;

public class MainEntityType extends EntityType {
    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    @Override
    public kd.bos.dataentity.metadata.dynamicobject.DynamicProperty getProperty(String propName) {
        return (kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) super.getProperty(propName);
    }

    /** This type under its own name and each entry type under its entry name. */
    public java.util.Map<String, EntityType> getAllEntities() {
        java.util.Map<String, EntityType> all = new java.util.LinkedHashMap<>();
        all.put(getName(), this);
        getEntryTypes().forEach((name, t) -> all.put(name, new EntityType(t.getName()) {
            @Override
            public kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection getProperties() {
                return t.getProperties();
            }
        }));
        return all;
    }

    /** Every field of the entity by name: its own and those of its entries. */
    public java.util.Map<String, kd.bos.dataentity.metadata.IDataEntityProperty> getAllFields() {
        java.util.Map<String, kd.bos.dataentity.metadata.IDataEntityProperty> fields = new java.util.LinkedHashMap<>();
        getAllEntities().values().forEach(t -> t.getProperties().forEach(p -> fields.putIfAbsent(p.getName(), p)));
        return fields;
    }
}
