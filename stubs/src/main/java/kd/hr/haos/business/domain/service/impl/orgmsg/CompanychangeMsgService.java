// Stand-in for the admin-org module's company change message service (kd.hr.haos), written for this build.
package kd.hr.haos.business.domain.service.impl.orgmsg;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.haos.business.domain.service.orgmsg.ChangeMsgService;

public class CompanychangeMsgService implements ChangeMsgService {

    @Override
    public void handleChangeMsg(List<DynamicObject> orgList, Map<Long, List<Long>> sceneSubMap, String operation) {
        record("companychange", orgList, sceneSubMap, operation);
    }
}
