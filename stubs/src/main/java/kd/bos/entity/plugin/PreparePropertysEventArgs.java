// Stand-in for the host platform's prepare-properties event (kd.bos), written for this build.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class PreparePropertysEventArgs {
    private final List<String> fieldKeys = new ArrayList<>();

    /** Fields a plug-in wants loaded; the stand-in store always loads whole objects. */
    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
