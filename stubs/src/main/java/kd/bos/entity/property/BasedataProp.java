// Stand-in for the host platform's base-data property (kd.bos), written for this build.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** Its value is the referenced base data object; shown by its display property (name). */
public class BasedataProp extends DynamicProperty {
    private final String baseEntityId;

    public BasedataProp(DynamicObjectType owner, String name, String baseEntityId) {
        super(name, DynamicObject.class);
        this.baseEntityId = baseEntityId;
        setParent(owner);
        owner.getProperties().removeIf(p -> p.getName().equalsIgnoreCase(name));
        owner.getProperties().add(this);
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    /** The type of the referenced base data. */
    public kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType getComplexType() {
        return kd.bos.servicehelper.MetadataServiceHelper.getDataEntityType(baseEntityId);
    }

    public kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType getDynamicComplexPropertyType() {
        return getComplexType();
    }

    public String getDisplayProp() {
        return "name";
    }
}
