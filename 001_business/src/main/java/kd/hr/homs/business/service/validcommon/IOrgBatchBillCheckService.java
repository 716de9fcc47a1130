/*
 * A single batch-change check: given the bill or org object and a shared cache model, it returns
 * the messages that failed.
 */
package kd.hr.homs.business.service.validcommon;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.homs.common.model.CalibratorBean;

/**
 * 组织批量变更校验服务：校验单据或组织对象，返回校验不通过的消息。
 */
public interface IOrgBatchBillCheckService {

    List<CalibratorBean> check(DynamicObject targetObject, OrgBatchCheckCacheModel cacheModel);
}
