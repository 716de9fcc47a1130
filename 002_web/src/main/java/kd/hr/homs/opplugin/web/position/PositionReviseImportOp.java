/*
 * Imports position revisions. Before any validator is added, each position's start date, end date,
 * enable status, number and data status are reset from the stored history version that
 * PositionQueryRepository returns for its boid. The revision, job-level range and history-loop
 * validators therefore check the reset values. The transaction step passes the positions to
 * revisePosition without calling the base transaction step.
 */
package kd.hr.homs.opplugin.web.position;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.homs.opplugin.web.validate.position.PositionReviseImptValidator;
import kd.hrmp.hbpm.business.application.impl.position.PositionServiceApplicationImpl;
import kd.hrmp.hbpm.business.application.position.IPositionServiceApplication;
import kd.hrmp.hbpm.business.domain.repository.position.PositionQueryRepository;
import kd.hrmp.hbpm.opplugin.web.position.validate.JobLevelGradeRangeImportValidator;
import kd.hrmp.hbpm.opplugin.web.position.validate.PositionHisLoopValidator;

public class PositionReviseImportOp extends HRDataBaseOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        // 岗位的开始和结束时间，根据相关判断重新赋值
        DynamicObject[] positions = args.getDataEntities();
        resetBsedAndBsled(positions);
        // 岗位修订历史数据校验器
        args.addValidator(new PositionReviseImptValidator());
        // 岗位级别、岗位职级薪等取值范围校验
        args.addValidator(new JobLevelGradeRangeImportValidator(true));
        args.addValidator(new PositionHisLoopValidator(null, "id").checkHis());
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        DynamicObject[] positions = args.getDataEntities();
        // 岗位修订
        IPositionServiceApplication positionServiceApplication = new PositionServiceApplicationImpl();
        positionServiceApplication.revisePosition(positions);
    }

    /**
     * 按查到的历史版本重置开始时间、结束时间、启用状态、编码和数据状态<br>
     */
    private void resetBsedAndBsled(DynamicObject[] positions){
        // Keyed by boid; if one import holds the same boid twice, the later row's date replaces
        // the earlier one.
        Map<Long, Date> boIdAndBSedMap = new HashMap<>();
        for(DynamicObject position: positions) {
            // boid
            long boid = position.getLong("boid");

            Date firstBsed = position.getDate("firstbsed");
            Date bsed = position.getDate("bsed");
            // The lookup date is firstbsed when HRDateTimeUtils.dayAfter(firstBsed, bsed) is true,
            // otherwise bsed; this date goes to queryPositionHisVersionBSled with the boid.
            boIdAndBSedMap.put(boid, HRDateTimeUtils.dayAfter(firstBsed, bsed) ? firstBsed : bsed);
        }
        Map<Long, DynamicObject> boIdToPreVersion = PositionQueryRepository.getInstance().queryPositionHisVersionBSled(boIdAndBSedMap);
        for(DynamicObject position: positions) {
            long boid = position.getLong("boid");
            DynamicObject preVersion = boIdToPreVersion.get(boid);
            // A position with no version found keeps every imported value unchanged.
            if (preVersion != null) {
                Date bsed = position.getDate("bsed");
                Date versionBsed = preVersion.getDate("bsed");
                // bsed becomes the version's bsed only when dayAfter(bsed, versionBsed) holds;
                // bsled, enable, number and datastatus are always copied from the version.
                position.set("bsed", HRDateTimeUtils.dayAfter(bsed, versionBsed) ? versionBsed: bsed );
                position.set("bsled", preVersion.getDate("bsled"));
                position.set("enable",preVersion.getString("enable"));
                position.set("number",preVersion.getString("number"));
                position.set("datastatus",preVersion.getString("datastatus"));
            }
        }
    }

}
