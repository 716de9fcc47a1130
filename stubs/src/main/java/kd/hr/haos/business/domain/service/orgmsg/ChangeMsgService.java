// Stand-in for the admin-org module's change message service (kd.hr.haos), written for this build.
package kd.hr.haos.business.domain.service.orgmsg;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Sends change messages. The stand-in keeps each sent message as a record of haos_orgchangemsg
 * (type, org, scene, subscriptions, operation).
 */
public interface ChangeMsgService {

    void handleChangeMsg(List<DynamicObject> orgList, Map<Long, List<Long>> sceneSubMap, String operation);

    default void record(String msgType, List<DynamicObject> orgList, Map<Long, List<Long>> sceneSubMap, String operation) {
        if (orgList == null || orgList.isEmpty()) {
            return;
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_orgchangemsg");
        DynamicObject[] msgs = orgList.stream().map(org -> {
            DynamicObject msg = helper.generateEmptyDynamicObject();
            long sceneId = org.containsProperty("changescene") ? org.getLong("changescene.id") : 0L;
            msg.set("msgtype", msgType);
            msg.set("adminorg", org.containsProperty("adminorg") ? org.getLong("adminorg.boid") : org.getLong("boid"));
            msg.set("changescene", sceneId);
            msg.set("subids", sceneSubMap == null ? "" : String.valueOf(sceneSubMap.get(subKey(org, sceneId))));
            msg.set("operation", operation);
            return msg;
        }).toArray(DynamicObject[]::new);
        helper.save(msgs);
    }

    /** The key of the org's subscriptions in the caller's map: its change scene. */
    default long subKey(DynamicObject org, long sceneId) {
        return sceneId;
    }
}
