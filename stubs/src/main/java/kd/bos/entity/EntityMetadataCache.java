// Stand-in for the host platform's entity metadata cache (kd.bos), written for this build.
package kd.bos.entity;

import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.InMemoryStore;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityNumber) {
        return (MainEntityType) InMemoryStore.type(entityNumber);
    }

    /** The entity's type, for objects that carry only the given properties (the store's type serves). */
    public static DynamicObjectType getSubDataEntityType(String entityNumber, List<String> properties) {
        return InMemoryStore.type(entityNumber);
    }
}
