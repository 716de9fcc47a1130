/*
 * Loads the batch-org entry rows for a set of bills, copies each bill's effective date onto its
 * entries as "bsed", then passes the entries with the operation key to
 * CommonOrgMsgService.handleBatchOrgMsg. Both helpers are shared static instances bound to fixed
 * entity names.
 */
package kd.hr.homs.business.service.orgbatch;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.service.impl.orgmsg.CommonOrgMsgService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class OrgBatchChgMsgSendHelper {

    private static HRBaseServiceHelper batchOrgEntityHelper = new HRBaseServiceHelper("homs_batchorgentity");
    private static HRBaseServiceHelper batchOrgHelper = new HRBaseServiceHelper("homs_orgbatchchgbill");




    public static void sendMsg(DynamicObject[] dataEntities, String operationKey){

        // Duplicate bill rows collapse to one id, so each bill's entries are loaded once.
        List<Long> billIds = Arrays.stream(dataEntities).map(bill -> bill.getLong("id")).distinct().collect(Collectors.toList());

        QFilter billIdFilter = new QFilter("billid","in", billIds);
        DynamicObject[] billEntries = batchOrgEntityHelper.loadDynamicObjectArray(billIdFilter.toArray());
        // 获得单据上的生效日期，构建map
        DynamicObject[] chgbills = batchOrgHelper.query("effdt, id", new QFilter("id", "in", billIds).toArray());
        // Each bill id maps to its effdt, so entries can be stamped without querying per entry.
        Map<Long, Date> bsedMap = Arrays.stream(chgbills).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getDate("effdt")));
        Arrays.stream(billEntries).forEach(dy -> {
            long billId = dy.getLong("billid");
            // 往明细中set调整单上的生效日期
            dy.set("bsed", bsedMap.get(billId));
        });
        // The entries go out already carrying the bill date in bsed, so the date must be set
        // before this call.
        CommonOrgMsgService.handleBatchOrgMsg(billEntries,null,operationKey);



    }

}
