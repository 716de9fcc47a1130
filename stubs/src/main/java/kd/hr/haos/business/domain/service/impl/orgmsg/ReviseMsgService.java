// Stand-in for the admin-org module's revise message service (kd.hr.haos), written for this build.
package kd.hr.haos.business.domain.service.impl.orgmsg;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.haos.business.domain.service.orgmsg.ChangeMsgService;

/** Sends the message of a revision with the scenes that the revise log found for each version. */
public class ReviseMsgService implements ChangeMsgService {
    private final Map<Long, List<Long>> sceneSubMap;

    public ReviseMsgService(Long eventId, Long changeReasonId, String reviseExplain, Map<Long, List<Long>> sceneSubMap) {
        this.sceneSubMap = sceneSubMap;
    }

    @Override
    public void handleChangeMsg(List<DynamicObject> orgList, Map<Long, List<Long>> sceneSubMap, String operation) {
        record("revise", orgList, sceneSubMap != null ? sceneSubMap : this.sceneSubMap, operation);
    }

    /** The revise log maps each revised version's id to its subscriptions. */
    @Override
    public long subKey(DynamicObject org, long sceneId) {
        return org.getLong("id");
    }
}
