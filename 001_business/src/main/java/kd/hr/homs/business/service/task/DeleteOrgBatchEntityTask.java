/*
 * Scheduled task that deletes batch-change entries in "homs_batchorgentity" last modified before
 * the start of yesterday whose mergesplitstatus is "0" or "1". Add-type entries with status "0"
 * also mark their admin org for master cleanup. Orgs that still appear as status "2" entries in
 * the same bills are kept, and the rest go to AdminOrgBatchChgHelper.delAddMaster. All of this
 * runs inside one required transaction.
 */
package kd.hr.homs.business.service.task;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.homs.business.service.helper.AdminOrgBatchChgHelper;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;

/**
 * 删除行政组织批量变更单据分录
 **/
public class DeleteOrgBatchEntityTask  extends AbstractTask {
    private static final Log LOG = LogFactory.getLog(DeleteOrgBatchEntityTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOG.info("DeleteOrgBatchEntityTask start:");
        // Any exception marks the transaction for rollback, is logged and is rethrown, so the task
        // still reports the failure.
        try(TXHandle requireTx = TX.required()){
            try {
                handleData();
            }catch(Exception e){
                requireTx.markRollback();
                LOG.error(e);
                throw e;
            }
        }
        LOG.info("DeleteOrgBatchEntityTask end:");
    }

    /**
     * 删除一天前修改的单据分录，并清理其中新增组织的主信息
     */
    private void handleData() {
        //获取一天前的时间
        Date date = Date.from(LocalDate.now().minusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant());
        HRBaseServiceHelper entityHelp = new HRBaseServiceHelper("homs_batchorgentity");
        //删除新建的单据明细
        QFilter qFilter = new QFilter("modifytime","<=",date);
        // The cutoff is midnight at the start of yesterday in the system zone. A run at any hour
        // on day N deletes entries modified up to 00:00 of day N-1.
        qFilter.and(new QFilter("mergesplitstatus", QCP.in, Arrays.asList("0","1")));
        // adminorg and billid are read as ids with getLong, not as loaded objects.
        DynamicObjectCollection entityCol = entityHelp.queryOriginalCollection("id,changetype,adminorg,mergesplitstatus,billid",qFilter.toArray());
        Set<Long> idSet = new HashSet<>(entityCol.size());
        Set<Long> orgIdSet = new HashSet<>(entityCol.size());
        Set<Long> billId = new HashSet<>(entityCol.size());
        for (DynamicObject entityDy : entityCol) {
            idSet.add(entityDy.getLong("id"));
            // Only unsplit ("0") add entries mark an org for master deletion, and their bill ids
            // bound the check for merge results below.
            if ("0".equals(entityDy.getString("mergesplitstatus"))
                    &&entityDy.getLong("changetype")== OrgBatchChgBillConstants.CHANGE_TYPE_ADD.longValue()){
                orgIdSet.add(entityDy.getLong("adminorg"));
                billId.add(entityDy.getLong("billid"));
            }
        }
        if (!CollectionUtils.isEmpty(idSet)){
            // Every matched entry is deleted, including status "1" and non-add entries, whose orgs
            // are left alone.
            entityHelp.delete(idSet.toArray(new Long[]{}));
        }
        if (!CollectionUtils.isEmpty(orgIdSet)){
            //删除合并组织的合并后的单据主信息
            qFilter = new QFilter("billid", QCP.in,billId);
            qFilter.and("mergesplitstatus",QCP.equals,"2");
            qFilter.and("adminorg",QCP.in,orgIdSet);
            DynamicObjectCollection col = entityHelp.queryOriginalCollection("adminorg",qFilter.toArray());
            // Orgs still referenced as merge results are taken out, so their master data survives.
            col.forEach(entity -> orgIdSet.remove(entity.getLong("adminorg")));
            // When every collected org is still referenced, nothing is passed to delAddMaster.
            if (CollectionUtils.isEmpty(orgIdSet)){
                return;
            }
            AdminOrgBatchChgHelper.delAddMaster(new ArrayList<>(orgIdSet));
        }
    }
}
