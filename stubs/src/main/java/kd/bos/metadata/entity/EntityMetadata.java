// Stand-in for the host platform's entity design (kd.bos), written for this build.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

public class EntityMetadata {
    private final List<EntityItem> items = new ArrayList<>();

    public List<EntityItem> getItems() {
        return items;
    }
}
