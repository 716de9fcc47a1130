package kd.hr.homs.business.service.batcheffect.bo;

import java.util.HashMap;
import java.util.Map;

/**
 * The new version ids by org bo, filled from the version change response.
 */
public class VersionRecorder {

    private final Map<Long, VersionHolder> orgIdVsVersion = new HashMap<>();

    /** The org's holder; an org without recorded versions gets an empty one. */
    public VersionHolder getVersion(long orgId) {
        return orgIdVsVersion.computeIfAbsent(orgId, id -> new VersionHolder());
    }

    public void setMasterData(long orgId, long vid) {
        getVersion(orgId).masterData = vid;
    }

    public void setStruct(long orgId, long vid) {
        getVersion(orgId).struct = vid;
    }

    public void setGroup(long orgId, long vid) {
        getVersion(orgId).group = vid;
    }

    public void setCompany(long orgId, long vid) {
        getVersion(orgId).company = vid;
    }

    public void setDepartment(long orgId, long vid) {
        getVersion(orgId).department = vid;
    }
}
