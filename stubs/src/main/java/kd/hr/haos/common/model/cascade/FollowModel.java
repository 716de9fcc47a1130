// Stand-in for the admin-org module's cascade follow model (kd.hr.haos), written for this build.
package kd.hr.haos.common.model.cascade;

import java.util.Map;

public class FollowModel {
    private final PartBo parent;
    private final PartBo child;
    private final Map<String, Object> paramMap;

    public FollowModel(PartBo parent, PartBo child, Map<String, Object> paramMap) {
        this.parent = parent;
        this.child = child;
        this.paramMap = paramMap;
    }

    public PartBo getParent() {
        return parent;
    }

    public PartBo getChild() {
        return child;
    }

    public Map<String, Object> getParamMap() {
        return paramMap;
    }
}
