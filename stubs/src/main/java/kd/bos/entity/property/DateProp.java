// Stand-in for the host platform's date property (kd.bos), written for this build.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DateProp extends DynamicProperty {
    public DateProp(DynamicObjectType owner, String name) {
        super(name, java.util.Date.class);
        setParent(owner);
        owner.getProperties().removeIf(p -> p.getName().equalsIgnoreCase(name));
        owner.getProperties().add(this);
    }
}
