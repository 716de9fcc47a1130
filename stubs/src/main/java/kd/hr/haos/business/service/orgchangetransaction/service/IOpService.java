// Stand-in for the admin-org module's change transaction service (kd.hr.haos), written for this build.
package kd.hr.haos.business.service.orgchangetransaction.service;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public interface IOpService {

    void changeTransactionSave(long structProjectId, long billId, boolean isBatch, DynamicObject[] entries,
                               Map<Long, List<Long>> sceneSubMap);
}
