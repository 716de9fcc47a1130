// Stand-in for the host platform's entity metadata lookup (kd.bos), written for this build.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.InMemoryStore;

public class MetadataServiceHelper {
    /** The one type object of the entity, the same the store gives its objects. */
    public static MainEntityType getDataEntityType(String entityNumber) {
        return (MainEntityType) InMemoryStore.type(entityNumber);
    }
}
