// Stand-in for the admin-org module's collectors (kd.hr.haos), written for this build.
package kd.hr.haos.common.util;

import java.util.Map;
import java.util.stream.Collector;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

public class DyCollectors {
    /** Objects by their id (the first one wins for a repeated id). */
    public static Collector<DynamicObject, ?, Map<Long, DynamicObject>> toIdVsDy() {
        return Collectors.toMap(dy -> dy.getLong("id"), dy -> dy, (a, b) -> a);
    }
}
