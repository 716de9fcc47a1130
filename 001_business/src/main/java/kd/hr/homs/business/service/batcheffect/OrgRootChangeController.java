/*
 * Moves the administrative-organization tree under a new root. syn runs in a new transaction.
 * There, initValue builds a bill with two entries: one adds the new root as a group-type org and
 * one re-parents the old root under it. It then creates the BatchEffectService. Next, the org data
 * is saved, structure project 1010 is pointed at the new root, and an in-process bill entry for
 * the old root is patched. afterSyn then runs the strategy sync, and asy runs both steps on a pool
 * thread. All later steps read the fields set by initValue, so a second call on the same instance
 * overwrites them.
 */
package kd.hr.homs.business.service.batcheffect;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.hr.haos.business.domain.repository.adorg.AdOrgRepository;
import kd.hr.haos.business.domain.repository.structproject.StructProjectRepository;
import kd.hr.haos.business.service.adminorg.AdminOrgOpService;
import kd.hr.haos.common.constants.masterdata.AdminOrgType;
import kd.hr.haos.common.model.ChangeRootData;
import kd.hr.haos.common.util.OrgDateTimeUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;

public class OrgRootChangeController {
    private static final Log LOGGER = LogFactory.getLog(OrgRootChangeController.class);

    /**
     * Set once per run by initValue and used as the effective and establishment date of both built
     * entries.
     */
    private Date nowDate;
    private Map<Long, DynamicObject> changeSceneMap;
    private Map<Long, DynamicObject> changeTypeMap;
    private BatchEffectService batchEffectService;


    public void asy(Long oldRootId,Long newRootId){
        // afterSyn runs only if syn returns normally, and it runs after syn's transaction has
        // closed.
        ThreadPools.executeOnce("asyAdminOrg",() -> {
            syn(oldRootId,newRootId);
            afterSyn();
        });
    }

    public void syn(Long oldRootId,Long newRootId){
        // requiresNew gives this block its own transaction, separate from any transaction of the
        // caller.
        try(TXHandle required = TX.requiresNew()){
            try {
                // Must run first, because it fills nowDate, the scene and type maps, and
                // batchEffectService, which the next steps use.
                initValue(oldRootId,newRootId);
                LOGGER.info("OrgRootChangeController saveAdminOrg start");
                batchEffectService.saveAdminOrg();
                changeStructProjectRootOrg(newRootId);
                changeInProcessBillEntryDataOldRootOrgParent(oldRootId,newRootId);
                LOGGER.info("OrgRootChangeController end");
            }catch (Exception e){
                LOGGER.error(e);
                // Marking rollback before rethrowing makes the closing handle undo every save done
                // in this block, including the org save.
                required.markRollback();
                throw e;
            }
        }
    }

    /**
     * 在查到的处理中单据里，把旧根组织分录的上级组织改为新根组织的当前记录，然后保存单据。
     */
    private void changeInProcessBillEntryDataOldRootOrgParent(Long oldRootId, Long newRootId) {
        LOGGER.info("changeInProcessBillEntryDataOldRootOrgParent start");
        // Only these fields are loaded, and the bill is saved back with them.
        DynamicObject bill = queryInProcessBillAndHasChangedOldRootOrg("id, billno, entryentity_all.parentorg, entryentity_all.oriparentorg, entryentity_all.adminorgid",oldRootId);
        if(bill != null) {
           DynamicObjectCollection entryentity = bill.getDynamicObjectCollection("entryentity_all");
           // Takes the first entry whose admin org boid equals the old root id.
           Optional<DynamicObject> matchedOption  = entryentity.stream().filter(row -> row.getLong("adminorgid.boid") == oldRootId).findFirst();
           if (matchedOption.isPresent()) {
               DynamicObject entryOrg = matchedOption.get();
               DynamicObject newRootHis = queryNewRootCurrentHis(newRootId);
               DynamicObject newRoot = queryNewRootCurrent(newRootId);
               // parentorg receives the history record of the new root and oriparentorg its base
               // record; either one is null if its query found nothing.
               entryOrg.set("parentorg", newRootHis);
               entryOrg.set("oriparentorg", newRoot);
           }
           HRBaseServiceHelper billHelper = new HRBaseServiceHelper("homs_orgbatchchgbill");
           // The bill is saved whether or not a matching entry was found.
           billHelper.save(new DynamicObject[]{bill});
       } else {
           LOGGER.info("queryInProcessBillAndHasChangedOldRootOrg no result");
       }
       LOGGER.info("changeInProcessBillEntryDataOldRootOrgParent end");
    }

    private DynamicObject queryNewRootCurrentHis(Long newRootId){
        DynamicObject[] dynamicObjects = AdOrgRepository.getInstance()
                .queryHisOrgColByBoDate("id", Collections.singleton(newRootId), new Date(), new Date());
        if(dynamicObjects.length != 0) {
            return dynamicObjects[0];
        }
        return null;
    }

    private DynamicObject queryNewRootCurrent(Long newRootId) {
        DynamicObject[] dynamicObjects = AdOrgRepository.getInstance().queryOrgInfoByBoId("id", Collections.singletonList(newRootId));
        if(dynamicObjects.length != 0) {
            return dynamicObjects[0];
        }
        return null;
    }

    /**
     * 查询状态为B或D、含旧根组织分录且该分录上级组织为空的单据，返回第一张。
     */
    private DynamicObject queryInProcessBillAndHasChangedOldRootOrg(String selectFields, Long oldRootId) {
        HRBaseServiceHelper billHelper = new HRBaseServiceHelper("homs_orgbatchchgbill");
        // Keeps bills in status B or D that have an entry for the old root with change type 1030
        // and parentorg 0. Only the first such bill is returned.
        QFilter billStatusFilter = new QFilter("billstatus", "in", new String[]{"B", "D"});
        QFilter oldRootFilter = new QFilter("entryentity_all.adminorgid.boid", "=", oldRootId);
        QFilter changeTypeFilter = new QFilter("entryentity_all.changescene.orgchangetype", "=", 1030L);
        QFilter parentFilter = new QFilter("entryentity_all.parentorg", "=", 0L);
        DynamicObject[] query = billHelper.query(selectFields, billStatusFilter.and(oldRootFilter).and(changeTypeFilter).and(parentFilter).toArray());
        if(query.length != 0){
            return query[0];
        }
        return null;
    }



    /**
     * 将结构项目（1010）的根组织改为新根组织。
     */
    private void changeStructProjectRootOrg(Long newRootId){
        // Loads only id and rootorg of record 1010. If it is missing, the step is logged and
        // skipped without failing the transaction.
        DynamicObject structProjectDy = StructProjectRepository.getInstance().queryByPk("id,rootorg", 1010L);
        if(structProjectDy == null){
            LOGGER.error("no find structProject");
            return;
        }
        structProjectDy.set("rootorg", newRootId);
        StructProjectRepository.getInstance().saveOne(structProjectDy);
    }



    public void afterSyn(){
        // Reads batchEffectService, so it needs an earlier initValue on this instance; without one
        // it throws NullPointerException.
        batchEffectService.synStrategy();
    }





    private void initValue(Long oldRootId,Long newRootId){
        nowDate = HRDateTimeUtils.getNowDate();
        // The same two ids are used as keys both into the change scenes and into the change types.
        List<Long> idList = Arrays.asList(OrgBatchChgBillConstants.CHANGE_TYPE_ADD, OrgBatchChgBillConstants.CHANGE_TYPE_PARENT);
        changeSceneMap = getBaseInfoDyById("id,number,orgchangetype,changeoperat", "haos_changescene", idList);
        changeTypeMap = getBaseInfoDyById("id,number,name", "haos_orgchangetype", idList);
        DynamicObject newRootEntity = buildNewRootEntity(newRootId);
        // The parent of the old root is the haos_adminorgdetail object built for the new root,
        // taken from the new entity's adminorg.
        DynamicObject parentChangeEntity = buildOldRootEntityDy(oldRootId, newRootEntity.getDynamicObject("adminorg"));
        LOGGER.info("OrgRootChangeController createRootChangeServices");
        // Entry order is the new root first, then the old root moved under it.
        batchEffectService = BatchEffectService.createRootChangeServices(buildBill(),new DynamicObject[]{newRootEntity,parentChangeEntity}, new ChangeRootData(oldRootId,newRootId));
    }


    private DynamicObject buildBill(){
        DynamicObject userDy = BusinessDataServiceHelper.newDynamicObject("bos_user");
        userDy.set("id", RequestContext.get().getCurrUserId());
        DynamicObject billDy = BusinessDataServiceHelper.newDynamicObject("homs_orgbatchchgbill");
        // The creator is the current request user, and the effective date is the current date.
        billDy.set("billtype","3");
        billDy.set("creator",userDy);
        billDy.set("effdt",HRDateTimeUtils.getNowDate());
        return billDy;
    }

    private DynamicObject buildNewRootEntity(Long newRootId){
        HRBaseServiceHelper helper = new HRBaseServiceHelper("bos_adminorg");
        // If no bos_adminorg record exists for newRootId, baseDy is null and the next get throws
        // NullPointerException.
        DynamicObject baseDy = helper.queryOne(newRootId);
        DynamicObjectType bosOrgType = EntityMetadataCache.getSubDataEntityType("bos_org", Collections.singletonList("id"));
        DynamicObject bosOrgDy = new DynamicObject(bosOrgType);
        bosOrgDy.set("id",newRootId);

        DynamicObject entityDy = BusinessDataServiceHelper.newDynamicObject("homs_batchorgentity");
        entityDy.set("number", baseDy.get("number"));
        entityDy.set("name", baseDy.get("name"));
        Map<Long, DynamicObject> adminOrgTypeMap = getBaseInfoDyById("id,number,adminorgtypestd", "haos_adminorgtype", Collections.singletonList(AdminOrgType.GROUP.getId()));
        entityDy.set("adminorgtype", adminOrgTypeMap.get(AdminOrgType.GROUP.getId()));
        // The new root is created as a group-type org with status "C", in effect from nowDate to
        // OrgDateTimeUtil.BSLED, enabled and with the add scene and type.
        entityDy.set("status", "C");
        entityDy.set("establishmentdate", nowDate);
        entityDy.set("bsed", nowDate);
        entityDy.set("bsled", OrgDateTimeUtil.BSLED);
        entityDy.set("index",1);
        entityDy.set("org",bosOrgDy);
        entityDy.set("changescene",changeSceneMap.get(OrgBatchChgBillConstants.CHANGE_TYPE_ADD));
        entityDy.set("changetype",changeTypeMap.get(OrgBatchChgBillConstants.CHANGE_TYPE_ADD));
        entityDy.set("enable","1");
        // Built after all other entity fields are set, because buildOrgDy copies them from
        // entityDy.
        DynamicObject orgDy = buildOrgDy(entityDy,newRootId);
        entityDy.set("adminorg",orgDy);
        DynamicObject[] dynArr = {orgDy};
        // The org detail is stored temporarily here, inside syn's transaction, before the batch
        // service saves the admin org.
        AdminOrgOpService.getInstance().saveTemporary(dynArr, 0L, false);
        return entityDy;
    }

    private DynamicObject buildOrgDy(DynamicObject entityDy,Long newRootId){
        DynamicObject orgDy = BusinessDataServiceHelper.newDynamicObject("haos_adminorgdetail");
        HRDynamicObjectUtils.copy(entityDy,orgDy);
        // Both id and boid are set to the new root id after the copy, so copied values cannot
        // override them.
        orgDy.set("id",newRootId);
        orgDy.set("boid",newRootId);
        return orgDy;
    }

    private DynamicObject buildOldRootEntityDy(Long oldRootId,DynamicObject parentDy){
        // The old root as valid on nowDate is copied into the entry; then its scene, type, start
        // date and parent are overwritten.
        DynamicObject oldOrgDy  =  AdOrgRepository.getInstance().loadByBoIdAndDate(oldRootId,nowDate);
        DynamicObject parentChangeEntityDy = BusinessDataServiceHelper.newDynamicObject("homs_batchorgentity");
        HRDynamicObjectUtils.copy(oldOrgDy,parentChangeEntityDy);
        parentChangeEntityDy.set("changescene",changeSceneMap.get(OrgBatchChgBillConstants.CHANGE_TYPE_PARENT));
        parentChangeEntityDy.set("changetype",changeTypeMap.get(OrgBatchChgBillConstants.CHANGE_TYPE_PARENT));
        parentChangeEntityDy.set("bsed",nowDate);
        parentChangeEntityDy.set("parentorg",parentDy);
        parentChangeEntityDy.set("adminorg",oldOrgDy);
        return parentChangeEntityDy;
    }


    private Map<Long,DynamicObject> getBaseInfoDyById(String selectProperties,String entityName, List<Long> idList) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        QFilter idFilter = new QFilter("id", "in", idList);
        // An id missing from the table is absent from the map, so a later get returns null;
        // duplicate ids would throw IllegalStateException.
        return Arrays.stream(serviceHelper.query(selectProperties,new QFilter[]{idFilter}))
                .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy));

    }




    
}
