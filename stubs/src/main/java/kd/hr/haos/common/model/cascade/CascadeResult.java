// Stand-in for the admin-org module's cascade result (kd.hr.haos), written for this build.
package kd.hr.haos.common.model.cascade;

import java.util.List;
import java.util.Map;

/** The parts whose values changed through the cascade, by bo. */
public class CascadeResult {
    private final Map<Long, List<PartBo>> boVsPartCascadeBo;

    public CascadeResult(Map<Long, List<PartBo>> boVsPartCascadeBo) {
        this.boVsPartCascadeBo = boVsPartCascadeBo;
    }

    public Map<Long, List<PartBo>> getBoVsPartCascadeBo() {
        return boVsPartCascadeBo;
    }
}
