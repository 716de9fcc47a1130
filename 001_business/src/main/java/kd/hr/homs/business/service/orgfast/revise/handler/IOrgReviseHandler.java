package kd.hr.homs.business.service.orgfast.revise.handler;

import kd.hr.homs.business.service.orgfast.revise.model.OrgReviseModel;

/**
 * Implementations may keep state from isChanged for use in execute, so call isChanged first.
 */
public interface IOrgReviseHandler {
    /**
     * 判断传入的adminorg是否发生变化
     *
     * @param model 组织模型对象
     * @return false-没发生变化，true-发生了变化
     */
    boolean isChanged(OrgReviseModel model);

    /**
     * 组装待保存的数据
     *
     * @param model 组织模型对象
     */
    void execute(OrgReviseModel model);
}
