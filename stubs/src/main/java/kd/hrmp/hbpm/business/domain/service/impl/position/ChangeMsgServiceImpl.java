// Stand-in for the position module's change message service (kd.hrmp.hbpm), written for this build.
package kd.hrmp.hbpm.business.domain.service.impl.position;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hbpm.business.domain.service.position.ChangeMsgService;

/** Position changes noted in this thread are sent (stored as hbpm_positionchgmsg) by the next sendMsg. */
public class ChangeMsgServiceImpl implements ChangeMsgService {
    public static final String MSG_ENTITY = "hbpm_positionchgmsg";
    private static final ThreadLocal<List<DynamicObject>> PENDING = ThreadLocal.withInitial(ArrayList::new);

    public static void record(DynamicObject version, String changeType) {
        DynamicObject msg = new HRBaseServiceHelper(MSG_ENTITY).generateEmptyDynamicObject();
        msg.set("position", version.getLong("boid"));
        msg.set("version", version.getLong("id"));
        msg.set("changetype", changeType);
        PENDING.get().add(msg);
    }

    @Override
    public void sendMsg() {
        List<DynamicObject> msgs = PENDING.get();
        new HRBaseServiceHelper(MSG_ENTITY).save(msgs.toArray(new DynamicObject[0]));
        msgs.clear();
    }
}
