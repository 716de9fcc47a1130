// Stand-in for the admin-org module's change transaction service (kd.hr.haos), written for this build.
package kd.hr.haos.business.service.orgchangetransaction.service;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Records one change transaction (haos_changetransaction) per changed org of the bill.
 */
public class TransactionModelService implements IOpService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("haos_changetransaction");

    @Override
    public void changeTransactionSave(long structProjectId, long billId, boolean isBatch, DynamicObject[] entries,
                                      Map<Long, List<Long>> sceneSubMap) {
        DynamicObject[] records = Arrays.stream(entries).map(entry -> {
            DynamicObject record = HELPER.generateEmptyDynamicObject();
            record.set("structproject", structProjectId);
            record.set("billid", billId);
            record.set("adminorg", entry.getLong("adminorg.boid"));
            record.set("changescene", entry.getLong("changescene.id"));
            record.set("effdt", entry.getDate("effdt"));
            return record;
        }).toArray(DynamicObject[]::new);
        HELPER.save(records);
    }
}
