// Stand-in for the host platform's anchor item (kd.bos), written for this build.
package kd.bos.entity;

import java.util.List;

public class AnchorItems {
    private final String key;
    private final String title;
    private final List<AnchorItems> children;

    public AnchorItems(String key, String title, List<AnchorItems> children) {
        this.key = key;
        this.title = title;
        this.children = children;
    }

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public List<AnchorItems> getChildren() {
        return children;
    }
}
