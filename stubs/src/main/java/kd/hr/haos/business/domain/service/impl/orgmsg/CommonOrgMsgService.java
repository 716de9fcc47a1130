// Stand-in for the admin-org module's common org message service (kd.hr.haos), written for this build.
package kd.hr.haos.business.domain.service.impl.orgmsg;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** Keeps each message of a batch bill's operation as a haos_orgchangemsg record, one per bill entry. */
public class CommonOrgMsgService {

    public static void handleBatchOrgMsg(DynamicObject[] billEntries, Map<Long, List<Long>> sceneSubMap, String operation) {
        if (billEntries == null || billEntries.length == 0) {
            return;
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_orgchangemsg");
        DynamicObject[] msgs = Arrays.stream(billEntries).map(entry -> {
            DynamicObject msg = helper.generateEmptyDynamicObject();
            long sceneId = entry.getLong("changescene");
            msg.set("msgtype", "batchorg");
            msg.set("adminorg", entry.getLong("adminorg"));
            msg.set("changetype", entry.getLong("changetype"));
            msg.set("changescene", sceneId);
            msg.set("billid", entry.getLong("billid"));
            msg.set("bsed", entry.getDate("bsed"));
            msg.set("subids", sceneSubMap == null ? "" : String.valueOf(sceneSubMap.get(sceneId)));
            msg.set("operation", operation);
            return msg;
        }).toArray(DynamicObject[]::new);
        helper.save(msgs);
    }
}
