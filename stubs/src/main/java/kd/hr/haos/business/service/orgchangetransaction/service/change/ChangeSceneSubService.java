// Stand-in for the admin-org module's change scene subscription service (kd.hr.haos), written for this build.
package kd.hr.haos.business.service.orgchangetransaction.service.change;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Maps each change scene of the given rows to the ids of the enabled subscriptions
 * (haos_changescenesub) on that scene.
 */
public class ChangeSceneSubService {

    public Map<Long, List<Long>> getSceneSubId(List<DynamicObject> entries) {
        Set<Long> sceneIds = entries.stream().map(dy -> dy.getLong("changescene.id")).collect(Collectors.toSet());
        Map<Long, List<Long>> result = new HashMap<>();
        sceneIds.forEach(id -> result.put(id, new ArrayList<>()));
        DynamicObject[] subs = new HRBaseServiceHelper("haos_changescenesub").query("id,changescene",
                new QFilter[]{new QFilter("changescene", "in", sceneIds), new QFilter("enable", "=", "1")});
        for (DynamicObject sub : subs) {
            result.get(sub.getLong("changescene")).add(sub.getLong("id"));
        }
        return result;
    }
}
