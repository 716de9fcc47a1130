// Stand-in for the host platform's entry (child rows) property (kd.bos), written for this build.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryProp extends DynamicProperty {
    private final DynamicObjectType itemType;

    /** An entry of the owner type; its rows are of the owner's entry type of the same name. */
    public EntryProp(DynamicObjectType owner, String name) {
        super(name, DynamicObjectCollection.class);
        this.itemType = owner.getEntryType(name);
        setParent(owner);
        owner.getProperties().removeIf(p -> p.getName().equalsIgnoreCase(name));
        owner.getProperties().add(this);
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }
}
