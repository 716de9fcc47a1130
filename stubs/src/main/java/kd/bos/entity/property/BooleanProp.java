// Stand-in for the host platform's boolean property (kd.bos), written for this build.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BooleanProp extends DynamicProperty {
    public BooleanProp(DynamicObjectType owner, String name) {
        super(name, Boolean.class);
        setParent(owner);
        owner.getProperties().removeIf(p -> p.getName().equalsIgnoreCase(name));
        owner.getProperties().add(this);
    }
}
