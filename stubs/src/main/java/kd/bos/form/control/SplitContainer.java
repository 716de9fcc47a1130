// Stand-in for the host platform's split container (kd.bos), written for this build: keeps which panels are hidden.
package kd.bos.form.control;

import java.util.EnumMap;
import java.util.Map;

public class SplitContainer extends Control {
    private final Map<SplitDirection, Boolean> hidden = new EnumMap<>(SplitDirection.class);

    public SplitContainer(String key) {
        super(key);
    }

    public void hidePanel(SplitDirection direction, boolean hide) {
        hidden.put(direction, hide);
    }

    public boolean isPanelHidden(SplitDirection direction) {
        return Boolean.TRUE.equals(hidden.get(direction));
    }
}
