/*
 * Receives the asynchronous effecting events and keeps the org operate task record and its step
 * rows up to date. onEvent drops events of other types, opens a required transaction, takes the
 * AsyncEffectingContext from the event source, and picks one hook from the context's switch type:
 * 1 before the transaction, 0 after it, 2 for neither. The started listener saves a new task and
 * writes its id into the context as the operator id. The step listeners use executeTransaction to
 * load that task by that id and stamp their step row, so the started event must be handled first.
 * The rollback listener marks the task as abnormal.
 */
package kd.hr.homs.business.service.orgfast.async.listener;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.homs.business.domain.repository.OrgOperateTaskRepository;
import kd.hr.homs.business.service.helper.AdminOrgFastChgHelper;
import kd.hr.homs.business.service.orgfast.async.AsyncEffectingContext;
import kd.hr.homs.business.service.orgfast.async.event.AsyncEffectingEvent.AsyncEffectingHandleCascadeEvent;
import kd.hr.homs.business.service.orgfast.async.event.AsyncEffectingEvent.AsyncEffectingHandleOtherEvent;
import kd.hr.homs.business.service.orgfast.async.event.AsyncEffectingEvent.AsyncEffectingSaveAdminEvent;
import kd.hr.homs.business.service.orgfast.async.event.AsyncEffectingEvent.AsyncEffectingSaveChangeDetailEvent;
import kd.hr.homs.business.service.orgfast.async.event.AsyncEffectingEvent.AsyncEffectingSaveOtherEvent;
import kd.hr.homs.business.service.orgfast.async.event.AsyncEffectingEvent.AsyncEffectingSaveRollBackEvent;
import kd.hr.homs.business.service.orgfast.async.event.AsyncEffectingEvent.AsyncEffectingSendMessageEvent;
import kd.hr.homs.business.service.orgfast.async.event.AsyncEffectingEvent.AsyncEffectingStartedEvent;
import kd.hr.homs.common.constants.fastchg.OrgOperateTaskConstants;

/**
 * description: 异步生效框架执行的抽象类，执行保存事务以及继承关系
 * 初始抽象类中定义了几个事务执行的操作，可以根据业务需求定义
 **/
public abstract class AbstractAsyncEffectingListener<T extends EventObject> implements AsyncEffectingListener {

    /**
     * Only called after isCanHandleEventObject returned true, so each subclass can cast directly
     * to its own event type.
     */
    protected abstract T castEventType(EventObject eventObject);

    @Override
    public void onEvent(EventObject eventObject) {
        // Every listener can be given every event; a listener returns at once on types it does not
        // own, with no transaction opened.
        if (!isCanHandleEventObject(eventObject)) {
            return;
        }

        // 统一在抽象类事务执行，不同处理在各自pattern实现
        try (TXHandle t = TX.required()) {
            // Any Throwable, Errors included, ends here: the transaction is marked for rollback
            // and the error is logged but not rethrown, so onEvent returns normally to its caller.
            try {
                T event = castEventType(eventObject);
                // The event source must be an AsyncEffectingContext; otherwise the cast throws,
                // and the catch below rolls back and logs.
                AsyncEffectingContext context = castSourceToContext(event.getSource());

                // 事务执行前
                // 事物执行前是1，事务执行后是0，不区分时是2
                if (1 == context.getEventSwitchType()) {
                    executeTransactionStartTime(context,event);
                }
                // 事务执行后
                else if (0 == context.getEventSwitchType()) {
                    executeTransactionEndTime(context,event);
                }
                // 不区分事务前后
                else if (2 == context.getEventSwitchType()) {
                    executeTransactionNoTime(context,event);
                } else {
                    // An unknown switch type only logs; nothing is marked for rollback and no hook
                    // runs.
                    getLogger().error("no such event switch type");
                }
            } catch (Throwable ex) {
                // Writes made by a hook in this transaction, such as the task update in
                // executeTransaction, are discarded.
                t.markRollback();
                getLogger().error("on event error", ex);
            }
        }

    }

    /**
     * 判断传入的eventObject是否可以处理，不可则直接返回不走处理流程
     *
     * @param eventObject 入参
     * @return 返回结果
     */
    protected abstract boolean isCanHandleEventObject(EventObject eventObject);

    /**
     * 将上下文对象转换为需要的实体
     *
     * @param source 转换入参
     * @return 返回异步生效上下文
     */
    protected AsyncEffectingContext castSourceToContext(Object source) {
        // A plain cast; subclasses can override it to build the context another way.
        return (AsyncEffectingContext) source;
    }

    /**
     * 事务执行前的实现
     *
     * @param context  异步生效上下文传参
     * @param event    传入的泛型实体
     */
    protected abstract void executeTransactionStartTime(AsyncEffectingContext context,T event);

    /**
     * 事务执行后的实现
     *
     * @param context   异步生效上下文传参
     * @param event     传入的泛型实体
     */
    protected abstract void executeTransactionEndTime(AsyncEffectingContext context,T event);

    /**
     * 不区分事务前后时的实现
     *
     * @param context   异步生效上下文传参
     * @param event     传入的泛型实体
     */
    protected abstract void executeTransactionNoTime(AsyncEffectingContext context,T event);
    
    /**
     * Each listener returns its own static Log, so errors caught in onEvent are logged under the
     * concrete listener class.
     */
    protected abstract Log getLogger();

    /**
     * Loads the task whose id is the context's operator id and finds the step row whose
     * opstepsid.id equals the context step. With start true, that row gets starttime now and
     * stepsstatus "1". With start false, it gets endtime now and stepsstatus "2". In that case, if
     * the step is SETPS_FIFTH, the task header's savestatus is also set to "2". The whole task is
     * then saved once.
     */
    public static void executeTransaction(AsyncEffectingContext context,boolean start) {
    	Long operatorId = context.getOperatorId();
    	// The operator id is the one the started listener wrote into the context; the lookup is by
    	// a single id.
    	DynamicObject[] orgOperateTasksByOperatorId = OrgOperateTaskRepository.getInstance().loadByIds(Collections.singleton(operatorId));
        // If no task is found, nothing is changed or saved.
        if (orgOperateTasksByOperatorId == null || orgOperateTasksByOperatorId.length <= 0) {
            return;
        }
        // Only the first loaded task is used.
        DynamicObject dynamicObject = orgOperateTasksByOperatorId[0];
        if (!start ) {
            // 第五步结束时更新整体保存状态
            if (context.getStep() !=null && context.getStep().equals(OrgOperateTaskConstants.SETPS_FIFTH)) {
                dynamicObject.set("savestatus", "2");
            }
        }
        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("entryentity");
        DynamicObject targetDynamicObject = null;
        for (DynamicObject dyn : dynamicObjectCollection){
            // The first row whose step id equals the context step wins; a null context step never
            // matches.
            if (context.getStep() != null && context.getStep().equals(dyn.getLong("opstepsid.id"))) {
                targetDynamicObject = dyn;
                break;
            }
        }
        // Returning here also drops the savestatus change made above, because update is never
        // reached.
        if (targetDynamicObject == null) {
            // 防错处理，防止传入值与实体对应值不同
            return;
        }
        if (start){
            targetDynamicObject.set("starttime", new Date());
            targetDynamicObject.set("stepsstatus", "1"); // 步骤进度:进行中
        } else {
            targetDynamicObject.set("endtime", new Date());
            targetDynamicObject.set("stepsstatus", "2"); // 步骤进度:已完成
        }
        // The header and its entry rows are saved together in one update, inside the transaction
        // opened by onEvent.
        OrgOperateTaskRepository.getInstance().update(new DynamicObject[]{dynamicObject});
    }

    /**
     * Empty on purpose; listeners call it for the switch types they ignore.
     */
    protected void defaultExecuteTransactionImpl(AsyncEffectingContext context) {
    }

    /**
     * Acts only when the switch type is 2. It saves a new task record built from the context's org
     * and change operate id.
     */
    public static class AsyncEffectingStartedListener extends AbstractAsyncEffectingListener<AsyncEffectingStartedEvent> {


        private static final Log LOG = LogFactory.getLog(AsyncEffectingStartedListener.class);

        @Override
        protected AsyncEffectingStartedEvent castEventType(EventObject eventObject) {
            return (AsyncEffectingStartedEvent) eventObject;
        }

        @Override
        protected boolean isCanHandleEventObject(EventObject eventObject) {
            return eventObject instanceof AsyncEffectingStartedEvent;
        }

        @Override
        protected void executeTransactionStartTime(AsyncEffectingContext context,AsyncEffectingStartedEvent event) {
            defaultExecuteTransactionImpl(context);
        }

        @Override
        protected void executeTransactionEndTime(AsyncEffectingContext context,AsyncEffectingStartedEvent event) {
            defaultExecuteTransactionImpl(context);
        }

        @Override
        protected void executeTransactionNoTime(AsyncEffectingContext context,AsyncEffectingStartedEvent event){
            //存入数据
            DynamicObject newOperateTaskDy = AdminOrgFastChgHelper.createNewOperateTaskDy(context.getOrg(),context.getChangeOperateId());
            // The id is read only after the save, and is then stored in the context.
            OrgOperateTaskRepository.getInstance().save(new DynamicObject[]{ newOperateTaskDy });
            // Every later step listener and the rollback listener load the task by this operator
            // id.
            context.setOperatorId(newOperateTaskDy.getLong("id"));
        }

        @Override
        protected Log getLogger() {
            return LOG;
        }
    }

    /**
     * Stamps its step row at start (switch type 1) and at end (switch type 0); switch type 2 does
     * nothing.
     */
    public static class AsyncEffectingHandleCascadeListener extends AbstractAsyncEffectingListener<AsyncEffectingHandleCascadeEvent> {

        private static final Log LOG = LogFactory.getLog(AsyncEffectingHandleCascadeListener.class);

        @Override
        protected AsyncEffectingHandleCascadeEvent castEventType(EventObject eventObject) {
            return (AsyncEffectingHandleCascadeEvent) eventObject;
        }

        @Override
        protected boolean isCanHandleEventObject(EventObject eventObject) {
            return eventObject instanceof AsyncEffectingHandleCascadeEvent;
        }

        @Override
        protected void executeTransactionStartTime(AsyncEffectingContext context,AsyncEffectingHandleCascadeEvent event) {
            executeTransaction(context,true);
        }

        @Override
        protected void executeTransactionEndTime(AsyncEffectingContext context,AsyncEffectingHandleCascadeEvent event) {
            executeTransaction(context,false);
        }

        @Override
        protected void executeTransactionNoTime(AsyncEffectingContext context,AsyncEffectingHandleCascadeEvent event){
           defaultExecuteTransactionImpl(context);
        }

        @Override
        protected Log getLogger() {
            return LOG;
        }

    }

    /**
     * Same start and end stamping as the cascade listener, for the admin save event.
     */
    public static class AsyncEffectingSaveAdminListener extends AbstractAsyncEffectingListener<AsyncEffectingSaveAdminEvent> {

        private static final Log LOG = LogFactory.getLog(AsyncEffectingSaveAdminListener.class);

        @Override
        protected AsyncEffectingSaveAdminEvent castEventType(EventObject eventObject) {
            return (AsyncEffectingSaveAdminEvent) eventObject;
        }

        @Override
        protected boolean isCanHandleEventObject(EventObject eventObject) {
            return eventObject instanceof AsyncEffectingSaveAdminEvent;
        }

        @Override
        protected void executeTransactionStartTime(AsyncEffectingContext context,AsyncEffectingSaveAdminEvent event) {
           executeTransaction(context,true);
        }

        @Override
        protected void executeTransactionEndTime(AsyncEffectingContext context,AsyncEffectingSaveAdminEvent event) {
           executeTransaction(context,false);
        }

        @Override
        protected void executeTransactionNoTime(AsyncEffectingContext context,AsyncEffectingSaveAdminEvent event){
            defaultExecuteTransactionImpl(context);
        }

        @Override
        protected Log getLogger() {
            return LOG;
        }

    }

    /**
     * Same start and end stamping of the step row, for the other-save event.
     */
    public static class AsyncEffectingSaveOtherListener extends AbstractAsyncEffectingListener<AsyncEffectingSaveOtherEvent> {

        private static final Log LOG = LogFactory.getLog(AsyncEffectingSaveOtherListener.class);

        @Override
        protected AsyncEffectingSaveOtherEvent castEventType(EventObject eventObject) {
            return (AsyncEffectingSaveOtherEvent) eventObject;
        }

        @Override
        protected boolean isCanHandleEventObject(EventObject eventObject) {
            return eventObject instanceof AsyncEffectingSaveOtherEvent;
        }

        @Override
        protected void executeTransactionStartTime(AsyncEffectingContext context,AsyncEffectingSaveOtherEvent event) {
            executeTransaction(context,true);
        }

        @Override
        protected void executeTransactionEndTime(AsyncEffectingContext context,AsyncEffectingSaveOtherEvent event) {
            executeTransaction(context,false);
        }

        @Override
        protected void executeTransactionNoTime(AsyncEffectingContext context,AsyncEffectingSaveOtherEvent event){
            defaultExecuteTransactionImpl(context);
        }

        @Override
        protected Log getLogger() {
            return LOG;
        }

    }

    /**
     * Same start and end stamping of the step row, for the other-handle event.
     */
    public static class AsyncEffectingHandleOtherListener extends AbstractAsyncEffectingListener<AsyncEffectingHandleOtherEvent> {

        private static final Log LOG = LogFactory.getLog(AsyncEffectingHandleOtherListener.class);

        @Override
        protected AsyncEffectingHandleOtherEvent castEventType(EventObject eventObject) {
            return (AsyncEffectingHandleOtherEvent) eventObject;
        }

        @Override
        protected boolean isCanHandleEventObject(EventObject eventObject) {
            return eventObject instanceof AsyncEffectingHandleOtherEvent;
        }

        @Override
        protected void executeTransactionStartTime(AsyncEffectingContext context,AsyncEffectingHandleOtherEvent event) {
            executeTransaction(context,true);
        }

        @Override
        protected void executeTransactionEndTime(AsyncEffectingContext context,AsyncEffectingHandleOtherEvent event) {
            executeTransaction(context,false);
        }

        @Override
        protected void executeTransactionNoTime(AsyncEffectingContext context,AsyncEffectingHandleOtherEvent event){
            defaultExecuteTransactionImpl(context);
        }

        @Override
        protected Log getLogger() {
            return LOG;
        }

    }

    /**
     * Same start and end stamping of the step row, for the change-detail save event.
     */
    public static class AsyncEffectingSaveChangeDetailListener extends AbstractAsyncEffectingListener<AsyncEffectingSaveChangeDetailEvent> {

        private static final Log LOG = LogFactory.getLog(AsyncEffectingSaveChangeDetailListener.class);

        @Override
        protected AsyncEffectingSaveChangeDetailEvent castEventType(EventObject eventObject) {
            return (AsyncEffectingSaveChangeDetailEvent) eventObject;
        }

        @Override
        protected boolean isCanHandleEventObject(EventObject eventObject) {
            return eventObject instanceof AsyncEffectingSaveChangeDetailEvent;
        }

        @Override
        protected void executeTransactionStartTime(AsyncEffectingContext context,AsyncEffectingSaveChangeDetailEvent event) {
            executeTransaction(context,true);
        }

        @Override
        protected void executeTransactionEndTime(AsyncEffectingContext context,AsyncEffectingSaveChangeDetailEvent event) {
            executeTransaction(context,false);
        }

        @Override
        protected void executeTransactionNoTime(AsyncEffectingContext context,AsyncEffectingSaveChangeDetailEvent event){
            defaultExecuteTransactionImpl(context);
        }

        @Override
        protected Log getLogger() {
            return LOG;
        }

    }

    /**
     * Same start and end stamping of the step row, for the send-message event. Only an end event
     * whose context step is SETPS_FIFTH also sets the overall savestatus.
     */
    public static class AsyncEffectingSendMessageListener extends AbstractAsyncEffectingListener<AsyncEffectingSendMessageEvent> {

        private static final Log LOG = LogFactory.getLog(AsyncEffectingSendMessageListener.class);

        @Override
        protected AsyncEffectingSendMessageEvent castEventType(EventObject eventObject) {
            return (AsyncEffectingSendMessageEvent) eventObject;
        }

        @Override
        protected boolean isCanHandleEventObject(EventObject eventObject) {
            return eventObject instanceof AsyncEffectingSendMessageEvent;
        }

        @Override
        protected void executeTransactionStartTime(AsyncEffectingContext context,AsyncEffectingSendMessageEvent event) {
            executeTransaction(context,true);
        }

        @Override
        protected void executeTransactionEndTime(AsyncEffectingContext context,AsyncEffectingSendMessageEvent event) {
            executeTransaction(context,false);
        }

        @Override
        protected void executeTransactionNoTime(AsyncEffectingContext context,AsyncEffectingSendMessageEvent event){
            defaultExecuteTransactionImpl(context);
        }

        @Override
        protected Log getLogger() {
            return LOG;
        }

    }

    /**
     * Acts only when the switch type is 2. It marks the task abnormal, records the error, and
     * relabels the completed steps.
     */
    public static class AsyncEffectingSaveRollBackListener extends AbstractAsyncEffectingListener<AsyncEffectingSaveRollBackEvent> {

        private static final Log LOG = LogFactory.getLog(AsyncEffectingSaveRollBackListener.class);

        @Override
        protected AsyncEffectingSaveRollBackEvent castEventType(EventObject eventObject) {
            return (AsyncEffectingSaveRollBackEvent) eventObject;
        }

        @Override
        protected boolean isCanHandleEventObject(EventObject eventObject) {
            return eventObject instanceof AsyncEffectingSaveRollBackEvent;
        }

        @Override
        protected void executeTransactionStartTime(AsyncEffectingContext context,AsyncEffectingSaveRollBackEvent event) {
            defaultExecuteTransactionImpl(context);
        }

        @Override
        protected void executeTransactionEndTime(AsyncEffectingContext context,AsyncEffectingSaveRollBackEvent event) {
            defaultExecuteTransactionImpl(context);
        }

        @Override
        protected void executeTransactionNoTime(AsyncEffectingContext context, AsyncEffectingSaveRollBackEvent event){
            // The same lookup as executeTransaction; if nothing is found, the task is left as it
            // is.
            Long operatorId = context.getOperatorId();
            DynamicObject[] orgOperateTasksByOperatorId = OrgOperateTaskRepository.getInstance().loadByIds(Collections.singleton(operatorId));
            if (orgOperateTasksByOperatorId == null || orgOperateTasksByOperatorId.length <= 0){
                // 防错，防止未查询到数据
                return;
            }
            DynamicObject dynamicObject = orgOperateTasksByOperatorId[0];
            DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("entryentity");
            // Set whether or not the context holds a throwable.
            dynamicObject.set("savestatus", "3"); // 操作状态:异常
            if (context.getThrowable() != null){
                // 设置错误信息
                String message = context.getThrowable().getMessage();
                // Example: a 2500-character message is cut to its first 2000 characters. A message
                // of exactly 2000 characters goes to the substring branch and is kept whole.
                if (message != null && message.length() < 2000) {
                    dynamicObject.set("errormessage", message);
                } else if (message != null) {
                    dynamicObject.set("errormessage", message.substring(0,2000));
                } else {
                    // A throwable without a message still gets a fixed error text, pointing to the
                    // log.
                    dynamicObject.set("errormessage", "please check error message in log file");
                }
                // The full stack trace goes only to the log; the record keeps only the message.
                getLogger().error("AsyncEffectingSaveRollBackListener error: ",context.getThrowable());
            }
            // 设置已完成步骤的状态
            for (DynamicObject dyn : dynamicObjectCollection){
                // Only steps with status "2" (completed) become "4". Steps that are in progress
                // ("1") or not started keep their status.
                if ("2".equals(dyn.getString("stepsstatus"))) {
                    dyn.set("stepsstatus", "4");
                }
            }
            // The header status, error text and step changes are saved together in one update.
            OrgOperateTaskRepository.getInstance().update(new DynamicObject[]{dynamicObject});
        }

        @Override
        protected Log getLogger() {
            return LOG;
        }

    }

}
