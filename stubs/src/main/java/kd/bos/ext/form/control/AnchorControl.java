// Stand-in for the host platform's anchor control (kd.bos), written for this build: keeps its items.
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.AnchorItems;
import kd.bos.form.control.Control;

public class AnchorControl extends Control {
    private final List<AnchorItems> items = new ArrayList<>();
    private boolean highlight;

    public AnchorControl(String key) {
        super(key);
    }

    public void addItems(List<AnchorItems> anchorItems) {
        items.addAll(anchorItems);
    }

    public List<AnchorItems> getItems() {
        return items;
    }

    public void setHighlight(boolean highlight) {
        this.highlight = highlight;
    }

    public boolean isHighlight() {
        return highlight;
    }
}
