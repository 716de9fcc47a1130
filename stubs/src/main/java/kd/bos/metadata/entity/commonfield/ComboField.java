// Stand-in for the host platform's designer combo field (kd.bos), written for this build.
package kd.bos.metadata.entity.commonfield;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.entity.EntityItem;

public class ComboField extends EntityItem {
    private final List<ComboItem> items = new ArrayList<>();

    public List<ComboItem> getItems() {
        return items;
    }
}
