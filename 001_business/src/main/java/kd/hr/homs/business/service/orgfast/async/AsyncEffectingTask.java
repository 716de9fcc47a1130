/*
 * Carries one organization change bill through its effecting steps inside a single required
 * transaction, with every step reporting progress through a multicaster. Before any save, run
 * loads the admin org that dataEntity points to and computes scene sub ids from dataEntity. It
 * then builds a BatchEffectController bound to the multicaster and a shared context, and saves the
 * admin org and bill entries, the transaction model and the change details in that order. Any
 * Throwable in those steps marks the transaction for rollback and dispatches a rollback event.
 * Messages and afterEffectBill run only when all saves finish. The nested builder supplies the
 * inputs; run creates the multicaster and sceneSubMap itself.
 */
package kd.hr.homs.business.service.orgfast.async;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.service.impl.orgmsg.CompanychangeMsgService;
import kd.hr.haos.business.domain.service.impl.orgmsg.OrgChangeMsgService;
import kd.hr.haos.business.domain.service.orgmsg.ChangeMsgService;
import kd.hr.haos.business.service.orgchangetransaction.service.IOpService;
import kd.hr.haos.business.service.orgchangetransaction.service.TransactionModelService;
import kd.hr.haos.business.service.orgchangetransaction.service.change.ChangeSceneSubService;
import kd.hr.homs.business.service.batcheffect.BatchEffectController;
import kd.hr.homs.business.service.chgbill.AdminChgDetailService;
import kd.hr.homs.business.service.orgfast.async.event.AsyncEffectingEvent;

/**
 * 异步生效task
 * 只负责：
 * 1)保存OM、其他
 * 2)发送消息
 */
public class AsyncEffectingTask implements Runnable{

    private BatchEffectController effectController;

    private DynamicObject dataEntity;

    private Map<Long, List<Long>> sceneSubMap;

    private DynamicObject[] thisDataEntities;

    private DynamicObject thisBill;

    private AdminChgDetailService adminChgDetailService;

    private AsyncEffectingMultiCaster asyncEffectingMultiCaster;

    @Override
    public void run() {
        try (TXHandle required = TX.required()) {
            boolean success = false;
            // A new multicaster is created on every run, so a value passed earlier through
            // setAsyncEffectingMultiCaster is replaced before any event is dispatched.
            asyncEffectingMultiCaster = new AsyncEffectingMultiCaster();
            // One context object is reused for all events; each reset call moves it to the next
            // step and supplies the event source.
            AsyncEffectingContext context = new AsyncEffectingContext();

            // This load and the context setup sit outside the inner try, so a failure here is not
            // caught there: no rollback is marked, no rollback event is sent, and the exception
            // leaves run.
            DynamicObject dynamicObject = AsyncEffectingReformHelper.ADMIN_HELPER.loadDynamicObject(new QFilter[]{new QFilter("id", "=", dataEntity.getLong("adminorg.boid"))});
            context.setOrg(dynamicObject);
            context.setChangeOperateId(dataEntity.getLong("changetype.id"));
            try {
                // The map comes from dataEntity alone, and the same map later feeds both the
                // transaction save and the change message.
                sceneSubMap = new ChangeSceneSubService().getSceneSubId(Collections.singletonList(dataEntity));
                // 发布异步开始多播事件
                asyncEffectingMultiCaster.dispatchEvent(new AsyncEffectingEvent.AsyncEffectingStartedEvent(context.resetToStarted()));

                // 使用带事件的监听器构造控制器
                effectController = BatchEffectController.createBatchEffectWithMultiCasterController(thisBill,thisDataEntities,"0", asyncEffectingMultiCaster,context);

                // 保存行政组织，保存单据分录 使用多播事件保存，有保存其他 保存行政组织  步骤
                effectController.saveAdminOrgAndBillEntryWithMultiCaster();

                // 保存其他步骤

                IOpService transactionService = new TransactionModelService();
                transactionService.changeTransactionSave(1010L, thisBill.getLong("id"), false, thisDataEntities, sceneSubMap);

                // 多播事件 其他发布保存变更明细事件
                asyncEffectingMultiCaster.dispatchEvent(new AsyncEffectingEvent.AsyncEffectingSaveChangeDetailEvent(context.resetToStartThirdStep()));
                // 保存变更明细
                adminChgDetailService.saveAdminOrgChgDetail(thisBill, thisDataEntities);
                // 多播事件 其他发布保存变更明细结束事件
                asyncEffectingMultiCaster.dispatchEvent(new AsyncEffectingEvent.AsyncEffectingSaveChangeDetailEvent(context.resetToEndThirdStep()));

                // Set only after all three save steps return; the finally block sends messages
                // only when this is true.
                success = true;
            } catch (Throwable t) { // 捕获所有异常
                // The Throwable is not rethrown, so run returns normally after a failure; the
                // rollback mark and the rollback event carrying t are the only record of it.
                required.markRollback();
                asyncEffectingMultiCaster.dispatchEvent(new AsyncEffectingEvent.AsyncEffectingSaveRollBackEvent(context.resetToRollBackStep(t)));
            } finally {
                // 保存其他以及行政发送消息
                if (success){
                    // 发送消息步骤
                    asyncEffectingMultiCaster.dispatchEvent(new AsyncEffectingEvent.AsyncEffectingSendMessageEvent(context.resetToStartFourthStep()));
                    // Still runs inside the open transaction handle, because finally belongs to
                    // the try-with-resources body; an exception here leaves run without any
                    // rollback event.
                    sendEffectMsg(dataEntity, sceneSubMap);
                    // The company change org list is read from the controller only after its save
                    // steps have run.
                    List<DynamicObject> companyChangeOrgList = effectController.getCompanyChangeOrgList();
                    sendCompanyChangeMsg(companyChangeOrgList);
                    asyncEffectingMultiCaster.dispatchEvent(new AsyncEffectingEvent.AsyncEffectingSendMessageEvent(context.resetToEndFourthStep()));

                    // 处理其他步骤
                    asyncEffectingMultiCaster.dispatchEvent(new AsyncEffectingEvent.AsyncEffectingHandleOtherEvent(context.resetToStartFifthStep()));
                    // Runs last, after both message sends, between the start and end events of the
                    // fifth step.
                    effectController.afterEffectBill();
                    asyncEffectingMultiCaster.dispatchEvent(new AsyncEffectingEvent.AsyncEffectingHandleOtherEvent(context.resetToEndFifthStep()));
                }
            }
        }
    }


    /**
     * Protected, so a subclass can change how the org change message is sent; dataEntity is
     * wrapped in a one-element list and sent with the scene map under code "C".
     */
    protected void sendEffectMsg(DynamicObject dataEntity,Map<Long, List<Long>> sceneSubMap) {
        // 发送消息
        ChangeMsgService changeMsgService =  new OrgChangeMsgService();
        changeMsgService.handleChangeMsg(Collections.singletonList(dataEntity), sceneSubMap, "C");
    }

    /**
     * Sends the controller's company change orgs under the same code "C", but with a null scene
     * map.
     */
    private void sendCompanyChangeMsg(List<DynamicObject> companyChangeOrgList) {
        ChangeMsgService companychangeMsgService = new CompanychangeMsgService();
        companychangeMsgService.handleChangeMsg(companyChangeOrgList,null, "C");
    }

    /**
     * Sets only the four inputs; sceneSubMap and the multicaster are left unset because run
     * creates both.
     */
    public static class AsyncEffectingTaskBuilder{
        private DynamicObject[] thisDataEntities;

        private DynamicObject thisBill;

        private AdminChgDetailService adminChgDetailService;

        private DynamicObject dataEntity;

        public AsyncEffectingTaskBuilder thisDataEntities(DynamicObject[] thisDataEntities) {
            this.thisDataEntities = thisDataEntities;
            return this;
        }

        public AsyncEffectingTaskBuilder dataEntity(DynamicObject dataEntity) {
            this.dataEntity = dataEntity;
            return this;
        }

        public AsyncEffectingTaskBuilder thisBill(DynamicObject thisBill) {
            this.thisBill = thisBill;
            return this;
        }

        public AsyncEffectingTaskBuilder adminChgDetailService(AdminChgDetailService adminChgDetailService) {
            this.adminChgDetailService = adminChgDetailService;
            return this;
        }

        /**
         * The task's inputs are set through its public setters, so fields not given to the builder
         * stay null.
         */
        public AsyncEffectingTask build() {
            AsyncEffectingTask asyncEffectingTask = new AsyncEffectingTask();
            asyncEffectingTask.setAdminChgDetailService(adminChgDetailService);
            asyncEffectingTask.setThisDataEntities(thisDataEntities);
            asyncEffectingTask.setThisBill(thisBill);
            asyncEffectingTask.setDataEntity(dataEntity);
            return asyncEffectingTask;
        }

    }

    /**
     * Returns null until run has started, and after that the multicaster created by the most
     * recent run.
     */
    public AsyncEffectingMultiCaster getAsyncEffectingMultiCaster() {
        return asyncEffectingMultiCaster;
    }

    public void setAsyncEffectingMultiCaster(AsyncEffectingMultiCaster asyncEffectingMultiCaster) {
        this.asyncEffectingMultiCaster = asyncEffectingMultiCaster;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public Map<Long, List<Long>> getSceneSubMap() {
        return sceneSubMap;
    }

    /**
     * A value set here is overwritten when run computes the map from dataEntity.
     */
    public void setSceneSubMap(Map<Long, List<Long>> sceneSubMap) {
        this.sceneSubMap = sceneSubMap;
    }

    public DynamicObject[] getThisDataEntities() {
        return thisDataEntities;
    }

    public void setThisDataEntities(DynamicObject[] thisDataEntities) {
        this.thisDataEntities = thisDataEntities;
    }

    public DynamicObject getThisBill() {
        return thisBill;
    }

    public void setThisBill(DynamicObject thisBill) {
        this.thisBill = thisBill;
    }

    public AdminChgDetailService getAdminChgDetailService() {
        return adminChgDetailService;
    }

    public void setAdminChgDetailService(AdminChgDetailService adminChgDetailService) {
        this.adminChgDetailService = adminChgDetailService;
    }
}
