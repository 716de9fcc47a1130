// Stand-in for the host platform's tree node label (kd.bos), written for this build.
package kd.bos.entity.tree;

import java.io.Serializable;

public class TreeNodeLabel implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String text;
    private final String color;

    public TreeNodeLabel(String text, String color) {
        this.text = text;
        this.color = color;
    }

    public String getText() {
        return text;
    }

    public String getColor() {
        return color;
    }
}
