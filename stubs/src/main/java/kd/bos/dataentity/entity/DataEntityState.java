// Stand-in for the host platform's data entity state (kd.bos), written for this build.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** Which properties were set to a new value since the object was made or loaded. */
public class DataEntityState {
    private final List<IDataEntityProperty> changed = new ArrayList<>();

    void changed(IDataEntityProperty p) {
        if (!changed.contains(p)) {
            changed.add(p);
        }
    }

    public List<IDataEntityProperty> getBizChangedProperties() {
        return new ArrayList<>(changed);
    }
}
