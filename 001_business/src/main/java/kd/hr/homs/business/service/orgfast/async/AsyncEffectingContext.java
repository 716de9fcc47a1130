/*
 * One mutable object is reused through an effecting run. Each reset method sets the step and the
 * event type on it and returns the same instance, so listeners holding it see later resets. Each
 * of the five steps has a start and an end reset. resetToStarted clears the step, and
 * resetToRollBackStep keeps the current step while storing the cause.
 */
package kd.hr.homs.business.service.orgfast.async;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.homs.common.constants.fastchg.OrgOperateTaskConstants;

/**
 * State handed to the async effecting listeners as the event source: the org, the operate task,
 * the current step and whether the event marks its start (1), its end (0) or neither (2).
 */
public class AsyncEffectingContext {

    private DynamicObject org;
    private long changeOperateId;
    private Long operatorId;
    private Long step;
    /**
     * Starts as 2, neither start nor end, until a step reset changes it.
     */
    private int eventSwitchType = 2;
    private Throwable throwable;

    /**
     * Only the step and event type change; org, task, operator and throwable stay as they were
     * set. For example, resetToEndSecondStep leaves the step at SETPS_SECOND and the event type at
     * 0.
     */
    private AsyncEffectingContext reset(Long step, int eventSwitchType) {
        this.step = step;
        this.eventSwitchType = eventSwitchType;
        return this;
    }

    public AsyncEffectingContext resetToStarted() {
        return reset(null, 2);
    }

    public AsyncEffectingContext resetToStartFirstStep() {
        return reset(OrgOperateTaskConstants.SETPS_FIRST, 1);
    }

    public AsyncEffectingContext resetToEndFirstStep() {
        return reset(OrgOperateTaskConstants.SETPS_FIRST, 0);
    }

    public AsyncEffectingContext resetToStartSecondStep() {
        return reset(OrgOperateTaskConstants.SETPS_SECOND, 1);
    }

    public AsyncEffectingContext resetToEndSecondStep() {
        return reset(OrgOperateTaskConstants.SETPS_SECOND, 0);
    }

    public AsyncEffectingContext resetToStartThirdStep() {
        return reset(OrgOperateTaskConstants.SETPS_THIRD, 1);
    }

    public AsyncEffectingContext resetToEndThirdStep() {
        return reset(OrgOperateTaskConstants.SETPS_THIRD, 0);
    }

    public AsyncEffectingContext resetToStartFourthStep() {
        return reset(OrgOperateTaskConstants.SETPS_FOURTH, 1);
    }

    public AsyncEffectingContext resetToEndFourthStep() {
        return reset(OrgOperateTaskConstants.SETPS_FOURTH, 0);
    }

    public AsyncEffectingContext resetToStartFifthStep() {
        return reset(OrgOperateTaskConstants.SETPS_FIFTH, 1);
    }

    public AsyncEffectingContext resetToEndFifthStep() {
        return reset(OrgOperateTaskConstants.SETPS_FIFTH, 0);
    }

    /**
     * No reset clears the stored throwable, so it stays after later resets. Event type 2 marks the
     * rollback as neither the start nor the end of a step.
     */
    public AsyncEffectingContext resetToRollBackStep(Throwable throwable) {
        this.throwable = throwable;
        return reset(step, 2);
    }

    public DynamicObject getOrg() {
        return org;
    }

    public void setOrg(DynamicObject org) {
        this.org = org;
    }

    public long getChangeOperateId() {
        return changeOperateId;
    }

    public void setChangeOperateId(long changeOperateId) {
        this.changeOperateId = changeOperateId;
    }

    public Long getOperatorId() {
        return operatorId;
    }

    public void setOperatorId(Long operatorId) {
        this.operatorId = operatorId;
    }

    /**
     * Null after resetToStarted and before any step reset.
     */
    public Long getStep() {
        return step;
    }

    public int getEventSwitchType() {
        return eventSwitchType;
    }

    public Throwable getThrowable() {
        return throwable;
    }
}
