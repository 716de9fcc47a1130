/*
 * Acts as the head of the revise validator chain and does nothing itself; it links
 * EnableReviseValidator after itself and, for the current version, links
 * InBillChangeReviseValidator after that.
 */
package kd.hr.homs.business.service.orgfast.revise;

/**
 * 空校验器
 */
public class EmptyReviseValidator extends ReviseValidator{

    public EmptyReviseValidator(boolean isCurrentHis){

        ReviseValidator enableReviseValidator = new EnableReviseValidator();
        //如果是当前版本，追加在途单据变更校验器
        if(isCurrentHis){
            ReviseValidator inbillChange = new InBillChangeReviseValidator();
            enableReviseValidator.setNext(inbillChange);
        }
        this.setNext(enableReviseValidator);
    }

    @Override
    protected void valid(ReviseValidateData reviseValidateData) {
        //do nothing
    }

}
