package kd.sdk.odc.homs.service;

import java.util.Date;
import java.util.Map;
import java.util.Set;

/** Extension point: the names shown for org nodes in the left tree. */
public interface ILeftTreeNodeNameService {
    /** @return node name by org boid; orgs without an entry keep their own name */
    Map<Long, String> getLeftTreeNodeNames(Set<Long> boIds, Date datefield, String structProjectId);
}
