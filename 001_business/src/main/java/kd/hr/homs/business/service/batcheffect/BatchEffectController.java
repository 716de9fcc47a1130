/*
 * Entry point that wraps one BatchEffectService and times each step with a TimeLogger. A static
 * factory builds the service once; callers then invoke one save or effect method and afterwards
 * one afterEffect method. The save methods run in the caller's thread in a fixed order: admin org
 * data, then other structures, then bill entries. The afterEffect methods hand two sync jobs to
 * the shared thread pool and close the logger without waiting for them. The multi-caster variant
 * also reports progress by dispatching events that carry step markers from the shared context.
 */
package kd.hr.homs.business.service.batcheffect;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.haos.business.domain.service.impl.proteamgroup.ProjectTeamServiceImpl;
import kd.hr.haos.business.domain.service.projectgroup.IProjectTeamService;
import kd.hr.haos.common.model.prj.ProjectTeamOrgChangeModel;
import kd.hr.homs.business.service.batcheffect.util.TimeLogger;
import kd.hr.homs.business.service.orgfast.async.AsyncEffectingContext;
import kd.hr.homs.business.service.orgfast.async.AsyncEffectingMultiCaster;
import kd.hr.homs.business.service.orgfast.async.event.AsyncEffectingEvent;

/**
 * 生效Controller。外部调用入口
 */
public class BatchEffectController {

    private BatchEffectService batchEffectService;
    private AsyncEffectingMultiCaster asyncEffectingMultiCaster;
    private AsyncEffectingContext context;

    private IProjectTeamService projectTeamService = ProjectTeamServiceImpl.getInstance();

    /**
     * The logger starts before the service is built, so creating the service is the first interval
     * recorded.
     */
    private BatchEffectController(DynamicObject bill, DynamicObject[] entryOrg) {
        timeLogger.start();
        timeLogger.check("before create batchEffectService");
        this.batchEffectService = BatchEffectService.createBatchEffectService(bill, entryOrg);
        timeLogger.check("after create batchEffectService");
    }

    private BatchEffectController(DynamicObject bill, DynamicObject[] entryOrg, String openApiFlag) {
        timeLogger.start();
        timeLogger.check("before create batchEffectService");
        this.batchEffectService = BatchEffectService.createBatchEffectService(bill, entryOrg, openApiFlag);
        timeLogger.check("after create batchEffectService");
    }

    /**
     * Sends a first-step start event before building the service and a first-step end event after
     * it. If creating the service throws, the end event is never sent.
     */
    private BatchEffectController(DynamicObject bill, DynamicObject[] entryOrg, String openApiFlag,
                                  AsyncEffectingMultiCaster asyncEffectingMultiCaster,
                                  AsyncEffectingContext context) {
        this.asyncEffectingMultiCaster = asyncEffectingMultiCaster;
        this.context = context;

        timeLogger.start();
        timeLogger.check("before create batchEffectService");
        // 设置批量生效状态--入参校验
        asyncEffectingMultiCaster.dispatchEvent(new AsyncEffectingEvent.AsyncEffectingHandleCascadeEvent(context.resetToStartFirstStep()));
        this.batchEffectService = BatchEffectService.createBatchEffectService(bill, entryOrg, openApiFlag);
        asyncEffectingMultiCaster.dispatchEvent(new AsyncEffectingEvent.AsyncEffectingHandleCascadeEvent(context.resetToEndFirstStep()));

        timeLogger.check("after create batchEffectService");
    }


    public static BatchEffectController createBatchEffectController(DynamicObject bill, DynamicObject[] entryOrg) {
        return new BatchEffectController(bill, entryOrg);
    }

    public static BatchEffectController createBatchEffectController(DynamicObject bill, DynamicObject[] entryOrg, String openApiFlag) {
        return new BatchEffectController(bill, entryOrg, openApiFlag);
    }

    /**
     * Passes null as the entry org array.
     */
    public static BatchEffectController createBatchEffectController(DynamicObject bill) {
        return new BatchEffectController(bill, null);
    }


    /**
     * Only this factory sets the multi-caster and context that
     * saveAdminOrgAndBillEntryWithMultiCaster relies on.
     */
    public static BatchEffectController createBatchEffectWithMultiCasterController(DynamicObject bill, DynamicObject[] entryOrg, String openApiFlag,
                                                                                   AsyncEffectingMultiCaster asyncEffectingMultiCaster,
                                                                                   AsyncEffectingContext context) {
        return new BatchEffectController(bill, entryOrg, openApiFlag, asyncEffectingMultiCaster, context);
    }

    /**
     * 保存行政组织和行政组织相关的数据。
     */
    public void saveAdminOrg() {
        timeLogger.check("before saveAdminOrg");
        this.batchEffectService.saveAdminOrg();
        timeLogger.check("after saveAdminOrg");
    }

    /**
     * 保存行政组织和行政组织相关的数据和变更单。
     */
    public void saveAdminOrgAndBillEntry() {
        // Runs the three saves one after another, so an exception in one stops the ones after it.
        timeLogger.check("before saveAdminOrg");
        this.batchEffectService.saveAdminOrg();
        timeLogger.check("after saveAdminOrg");

        timeLogger.check("before saveOtherStruct");
        this.batchEffectService.saveOtherStruct();
        timeLogger.check("after saveOtherStruct");

        timeLogger.check("before saveBillEntry");
        this.batchEffectService.saveBillEntry();
        timeLogger.check("after saveBillEntry");
    }

    /**
     * 保存行政组织和行政组织相关的数据和变更单。
     */
    public void saveAdminOrgAndBillEntryWithMultiCaster() {
        // Call this only on a controller built by createBatchEffectWithMultiCasterController; on
        // any other controller the caster and context are null. It wraps the admin org save in
        // second-step start and end events and, unlike saveAdminOrgAndBillEntry, does not call
        // saveOtherStruct.
        timeLogger.check("before saveAdminOrg");

        asyncEffectingMultiCaster.dispatchEvent(new AsyncEffectingEvent.AsyncEffectingSaveAdminEvent(context.resetToStartSecondStep()));
        this.batchEffectService.saveAdminOrgWithMultiCaster();
        asyncEffectingMultiCaster.dispatchEvent(new AsyncEffectingEvent.AsyncEffectingSaveAdminEvent(context.resetToEndSecondStep()));

        timeLogger.check("after saveAdminOrg");

        timeLogger.check("before saveBillEntry");
        this.batchEffectService.saveBillEntry();
        timeLogger.check("after saveBillEntry");
    }


    /**
     * Passes the change models straight to the project team service, timed like the other steps.
     */
    public void synProjectTeam(List<ProjectTeamOrgChangeModel> projectTeamOrgChangeModelList) {
        timeLogger.check("before synProjectTeam");
        projectTeamService.changeByAdminOrgChangeOrg(projectTeamOrgChangeModelList);
        timeLogger.check("after synProjectTeam");
    }

    /**
     * 生效变更单
     */
    public void effectBill() {
        // Same sequence as saveAdminOrgAndBillEntry, followed by auditBill once the bill entries
        // are saved.
        timeLogger.check("before saveAdminOrg");
        this.batchEffectService.saveAdminOrg();
        timeLogger.check("after saveAdminOrg");


        timeLogger.check("before saveOtherStruct");
        this.batchEffectService.saveOtherStruct();
        timeLogger.check("after saveOtherStruct");

        timeLogger.check("before saveBill");
        this.batchEffectService.saveBillEntry();
        this.batchEffectService.auditBill();
        timeLogger.check("after saveBill");
    }

    public long getEventId() {
        return batchEffectService.getEventId();
    }


    public List<DynamicObject> getCompanyChangeOrgList() {
        return batchEffectService.getCompanyChangeOrgList();

    }

    public void afterEffectBill() {
        // Submits the org unit sync and the strategy sync as two separate pool tasks, which may
        // run in either order or at the same time. timeLogger.end runs as soon as both are queued,
        // so their checks can be logged after it.
        BatchEffectService.BATCH_EFFECT_THREAD_POOL.execute(() -> {
            timeLogger.check("before synOrgUnit");
            batchEffectService.synOrgUnit();
            timeLogger.check("after synOrgUnit");
        });
        BatchEffectService.BATCH_EFFECT_THREAD_POOL.execute(() -> {
            timeLogger.check("before synStrategy");
            batchEffectService.synStrategy();
            timeLogger.check("after synStrategy");
        });
        timeLogger.end();
    }

    public void afterEffectAddDisableBill() {
        // Same pattern as afterEffectBill, using the add-disable sync pair.
        BatchEffectService.BATCH_EFFECT_THREAD_POOL.execute(() -> {
            timeLogger.check("before synAddDisableOrgUnit");
            batchEffectService.synAddDisableOrgUnit();
            timeLogger.check("after synAddDisableOrgUnit");
        });
        BatchEffectService.BATCH_EFFECT_THREAD_POOL.execute(() -> {
            timeLogger.check("before synAddDisableStrategy");
            batchEffectService.synAddDisableStrategy();
            timeLogger.check("after synAddDisableStrategy");
        });
        timeLogger.end();

    }

    public void afterEffectChangeDisableBill() {
        // Same pattern, using the change-disable sync pair.
        BatchEffectService.BATCH_EFFECT_THREAD_POOL.execute(() -> {
            timeLogger.check("before synChangeDisableOrgUnit");
            batchEffectService.synChangeDisableOrgUnit();
            timeLogger.check("after synChangeDisableOrgUnit");
        });
        BatchEffectService.BATCH_EFFECT_THREAD_POOL.execute(() -> {
            timeLogger.check("before synAddDisableStrategy");
            batchEffectService.synChangeDisableStrategy();
            timeLogger.check("after synAddDisableStrategy");
        });
        timeLogger.end();
    }

    public void afterEffectChangeEnableBill() {
        // Same pattern, using the change-enable sync pair.
        BatchEffectService.BATCH_EFFECT_THREAD_POOL.execute(() -> {
            timeLogger.check("before synChangeEnableOrgUnit");
            batchEffectService.synChangeEnableOrgUnit();
            timeLogger.check("after synChangeEnableOrgUnit");
        });
        BatchEffectService.BATCH_EFFECT_THREAD_POOL.execute(() -> {
            timeLogger.check("before synAddDisableStrategy");
            batchEffectService.synChangeEnableStrategy();
            timeLogger.check("after synAddDisableStrategy");
        });
        timeLogger.end();
    }




    /**
     * Declared last, but like every field initializer it runs before any constructor body, so each
     * controller has its own logger ready when the constructors call start.
     */
    private TimeLogger timeLogger = TimeLogger.create();
}
