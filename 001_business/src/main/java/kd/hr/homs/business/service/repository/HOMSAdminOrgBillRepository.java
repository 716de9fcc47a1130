/*
 * Looks up, for one administrative org, a batch-change bill on the "homs_orgfastchgdisable" entity
 * that references that org in its entry rows. The single shared instance comes from getInstance.
 * Both lookups accept only audit status "B" or "D" and filter on the org's boid in the entry rows.
 * They differ in which change types they accept and in whether the entry's tobedisableflag must be
 * "1".
 */
package kd.hr.homs.business.service.repository;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;

public class HOMSAdminOrgBillRepository extends HOMSBaseRepository {

    public HOMSAdminOrgBillRepository() {
        super("homs_orgfastchgdisable");
    }

    /**
     * Holder idiom: the JVM creates INSTANCE on the first call to getInstance, and class
     * initialization makes that creation thread-safe.
     */
    private static class AdminOrgBillInstance{
        private static final HOMSAdminOrgBillRepository INSTANCE = new HOMSAdminOrgBillRepository();
    }

    public static HOMSAdminOrgBillRepository getInstance(){
        return AdminOrgBillInstance.INSTANCE;
    }


    /**
     * 获取组织的启用单据
     * @param orgBoId -- 行政组织的BoId
     * @return 生效批量变更单据信息
     */
    public  DynamicObject getOrgEnableBill(Long orgBoId){
        HRBaseServiceHelper billHelper = new HRBaseServiceHelper("homs_orgfastchgdisable");
        String[] auditStausArr = new String[]{"B", "D"};
        // Each and(...) adds a condition on entry rows, so a bill matches only through an entry
        // that names this org with a disable change type.
        QFilter billQf = new QFilter("auditstatus", QCP.in, auditStausArr)
                .and(new QFilter("entryentity.adminorg.boid", QCP.equals, orgBoId))
                .and(new QFilter("entryentity.changetype", QCP.in, OrgBatchChgBillConstants.CHANGE_TYPE_DISABLE));

        // Only id and billno are loaded, so callers must not read other fields from the returned
        // object.
        return billHelper.queryOne("id,billno", billQf.toArray());
    }

    public  DynamicObject getOrgWillEnableBill(Long orgBoId){
        Long[] chgTypeArr = new Long[]{OrgBatchChgBillConstants.CHANGE_SCENE_PARENT,OrgBatchChgBillConstants.CHANGE_SCENE_INFO};
        String[] auditStausArr = new String[]{"B", "D"};
        QFilter tobeDisableFlagQf = new QFilter("auditstatus", QCP.in, auditStausArr)
                .and(new QFilter("entryentity.adminorg.boid", QCP.equals, orgBoId))
                .and(new QFilter("entryentity.changetype", QCP.in, chgTypeArr))
                .and(new QFilter("entryentity.tobedisableflag", QCP.equals, "1"));

        // Uses the inherited helper, which is bound to the same entity name as the local helper in
        // getOrgEnableBill.
        return serviceHelper.queryOne("id,billno", tobeDisableFlagQf.toArray());
    }


}
