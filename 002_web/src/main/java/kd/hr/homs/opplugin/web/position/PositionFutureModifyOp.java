/*
 * Applies a future-dated change to positions. For each bill, the position referenced by
 * "hisnewversion" is looked up and any future changes already pending for its boid are revoked.
 * The bills then get their future-effect change properties and are applied through
 * batchChangePosition, and a change message goes out after the transaction. Unlike the other
 * operations here, onAddValidators does not call the base class, so only the two validators added
 * there run.
 */
package kd.hr.homs.opplugin.web.position;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRCoreBaseBillOp;
import kd.hr.homs.opplugin.web.validate.position.PositionFutureModifyValidator;
import kd.hrmp.hbpm.business.application.impl.position.PositionServiceApplicationImpl;
import kd.hrmp.hbpm.business.application.position.IPositionServiceApplication;
import kd.hrmp.hbpm.business.domain.repository.position.PositionQueryRepository;
import kd.hrmp.hbpm.business.domain.service.impl.position.ChangeMsgServiceImpl;
import kd.hrmp.hbpm.business.domain.service.position.ChangeMsgService;
import kd.hrmp.hbpm.opplugin.web.position.validate.PositionHisLoopValidator;

public class PositionFutureModifyOp extends HRCoreBaseBillOp {
    /**
     * Both services are created once per plugin instance and used by the transaction step.
     */
    private IPositionServiceApplication positionServiceApplication = new PositionServiceApplicationImpl();
    private PositionBillServiceApplicationAdapt positionBillServiceApplicationAdapt = new PositionBillServiceApplicationAdapt();

    @Override
    public void onAddValidators(AddValidatorsEventArgs evt) {
        evt.addValidator(new PositionFutureModifyValidator());
        evt.addValidator(new PositionHisLoopValidator(null, "hisnewversion").checkHis());
        evt.getValidators().forEach(validator -> validator.setAddBillNoForContent(false));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs evt) {
        super.beginOperationTransaction(evt);
        DynamicObject[] positionBills = evt.getDataEntities();
        // Each bill's hisnewversion id looks up its position, and the lookup
        // is expected to return at least one row.
        for (DynamicObject positionBill : positionBills) {
            DynamicObject[] positions = PositionQueryRepository.getInstance().queryPositionsById(Collections.singletonList(positionBill.getLong("hisnewversion")));
            // Only the first returned row is used; its boid selects the future changes to revoke.
            DynamicObject position = positions[0];
            // 撤销该岗位已有的未来修改
            positionServiceApplication.positionFutureRevoke(Collections.singletonList(position.getLong("boid")), true);
        }
        // 设置未来生效的变更属性
        positionServiceApplication.setFutureEffectChangeProp(positionBills);
        // Runs after the revoke loop and setFutureEffectChangeProp, so by this point the earlier
        // future changes of these positions have been revoked.
        positionBillServiceApplicationAdapt.batchChangePosition(positionBills);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        ChangeMsgService changeMsgServiceImpl = new ChangeMsgServiceImpl();
        changeMsgServiceImpl.sendMsg();
    }
}
