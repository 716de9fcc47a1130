// Stand-in for the host platform's combo property (kd.bos), written for this build.
package kd.bos.entity.property;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** A choice among items, stored by value and shown by caption. */
public class ComboProp extends DynamicProperty {
    private final Map<String, String> captions = new LinkedHashMap<>();

    public ComboProp(DynamicObjectType owner, String name, Map<String, String> valueToCaption) {
        super(name, String.class);
        captions.putAll(valueToCaption);
        setParent(owner);
        owner.getProperties().removeIf(p -> p.getName().equalsIgnoreCase(name));
        owner.getProperties().add(this);
    }

    /** The caption of the item with that value, null for an unknown value. */
    public String getItemByName(String value) {
        return captions.get(value);
    }

    /** The items in their order. */
    public java.util.List<kd.bos.entity.ValueMapItem> getComboItems() {
        java.util.List<kd.bos.entity.ValueMapItem> items = new java.util.ArrayList<>();
        captions.forEach((value, caption) -> items.add(new kd.bos.entity.ValueMapItem(value, new kd.bos.dataentity.entity.LocaleString(caption))));
        return items;
    }
}
