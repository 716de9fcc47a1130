/*
 * Base of a singly linked chain of checks that all share one ReviseValidateData. doValid runs this
 * link's valid, logs the elapsed time under the subclass name, then hands the same data to next
 * until next is null. Subclasses report failures by adding to the data object rather than
 * returning a result, so a failed rule does not stop the chain.
 */
package kd.hr.homs.business.service.orgfast.revise;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.homs.business.service.batcheffect.util.TimeLogger;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckDto;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;

/**
 * hr-homs
 * 校验类基类
 */
public abstract class ReviseValidator {

    //统计子类的执行耗时
    private TimeLogger timeLogger = TimeLogger.create();

    private ReviseValidator next;

    public ReviseValidator getNext() {
        return next;
    }

    public void setNext(ReviseValidator next) {
        this.next = next;
    }

    protected abstract void valid(ReviseValidateData reviseValidateData);

    /**
     * Timing wraps only this link's valid call. The call to next comes after check, so a link's
     * logged time excludes the links after it.
     */
    public void doValid(ReviseValidateData reviseValidateData) {
        timeLogger.start();
        valid(reviseValidateData);
        timeLogger.check(getClass().getName());
        if (next != null) {
            next.doValid(reviseValidateData);
        }
    }

    //生效日期是否重叠
    protected boolean isOverLap(Date checkDate, DynamicObject needRevisedHisOrg) {
        // True when checkDate is on or before bsed, or falls within bsed..bsled, so only a date
        // after bsled gives false. With bsed on day 10 and bsled on day 20, day 5 and day 15 give
        // true and day 25 gives false. All three dates must be non-null.
        if (checkDate.compareTo(needRevisedHisOrg.getDate("bsed")) >= 0 && checkDate.compareTo(needRevisedHisOrg.getDate("bsled")) <= 0) {
            return true;
        } else if (checkDate.compareTo(needRevisedHisOrg.getDate("bsed")) <= 0) {
            return true;
        }
        return false;
    }

    //校验生效日期是否重叠
    protected boolean validateDateOverLap(DynamicObject needRevisedHisOrg, OrgBatchCheckDto dto) {
        //新增
        if (OrgBatchChgBillConstants.CHANGE_TYPE_ADD.equals(dto.getChangeTypeId()) && dto.getEstablishmentDate() != null) {
            //校验重叠
            if (isOverLap(dto.getEstablishmentDate(), needRevisedHisOrg))
                return true;
            //信息变更和调整上级组织
        } else if ((OrgBatchChgBillConstants.CHANGE_TYPE_INFO.equals(dto.getChangeTypeId()) || OrgBatchChgBillConstants.CHANGE_TYPE_PARENT.equals(dto.getChangeTypeId()))
                && dto.getEffectDate() != null) {
            //校验重叠
            if (isOverLap(dto.getEffectDate(), needRevisedHisOrg)) {
                return true;
            }
        }
        // Change types other than add, info change or parent change, or a missing date for the
        // type, give false.
        return false;
    }
}
