// Stand-in for the host platform's multi-select base-data property (kd.bos), written for this build.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** Its value is a collection of items each holding the picked base data under "fbasedataid". */
public class MulBasedataProp extends DynamicProperty {
    private final DynamicObjectType itemType;
    private final String baseEntityId;

    public MulBasedataProp(DynamicObjectType owner, String name, String baseEntityId) {
        super(name, DynamicObjectCollection.class);
        this.baseEntityId = baseEntityId;
        this.itemType = owner.getEntryType(name);
        setParent(owner);
        owner.getProperties().removeIf(p -> p.getName().equalsIgnoreCase(name));
        owner.getProperties().add(this);
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }
}
