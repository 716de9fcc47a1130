/*
 * Blocks info and parent changes on an admin org while an asynchronous change task from the cache
 * model touches that org, one of its ancestors or one of its descendants. It loads the org's
 * structure long number, walks the tasks in order and returns at the first conflict, so the list
 * holds at most one message. Other change types always get an empty list.
 */
package kd.hr.homs.business.service.orgfast;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.enums.EntryEntityEnum;
import kd.hr.homs.business.service.validcommon.IOrgBatchBillCheckService;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckCacheModel;
import kd.hr.homs.common.model.CalibratorBean;

/**
 * 快速维护 异步变更任务校验
 */
public class FastOrgOperateTaskCheckServiceImpl implements IOrgBatchBillCheckService {
    /**
     * 定义日志
     */
    private static final Log LOG = LogFactory.getLog(FastOrgOperateTaskCheckServiceImpl.class);
    @Override
    public List<CalibratorBean> check(DynamicObject targetObject, OrgBatchCheckCacheModel cacheModel) {
        List<CalibratorBean> result = Lists.newArrayListWithCapacity(3);
        String changeType = cacheModel.getChangeType();
        if (HRStringUtils.equals(changeType, EntryEntityEnum.infoEntry.getChangeType())
                || HRStringUtils.equals(changeType, EntryEntityEnum.parentEntry.getChangeType())) {
            // 当前组织是否在异步处理中
            Long orgId = targetObject.getDynamicObject("adminorg").getLong("boid");
            HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
            // The detail record is loaded using the org's boid, and its structlongnumber drives
            // the ancestor and descendant tests below.
            DynamicObject adminorgDy = hrBaseServiceHelper.queryOne("id,boid,name,structlongnumber", orgId);
            //获取行政结构解析数字编号
            String orgStructLongNumber = adminorgDy.getString("structlongnumber");
            DynamicObject[] operateTaskIng = cacheModel.getOperateTaskArr();
            for (DynamicObject orgOperateTask : operateTaskIng) {
                // The task's adminorgid is compared with this org's boid; a match stops the scan
                // at once.
                if (orgId.equals(orgOperateTask.getLong("adminorgid.id"))) {
                    // 当前组织正在变更
                    result.add(new CalibratorBean("FastOrgOperateTaskCheckServiceImpl_0", "该组织正在执行变更，请稍后进行操作。可通过【组织发展云】-【组织管理】-【组织快速维护】点击“查看组织变动异步处理结果”进行处理进度的查看。", new Object[0]));
                    return result;
                }
                String operateTaskStructLongNumber = orgOperateTask.getString("structlongnumber");
                DynamicObject adminorg = orgOperateTask.getDynamicObject("adminorgid");
                // 异步任务的组织不是当前组织时，判断两者的上下级关系
                if (!orgId.equals(adminorg.getLong("id"))) {
                    // Ancestry is a plain prefix test on long numbers. If this org's number is
                    // A.B.C and the task's is A.B, the task org is above it and the first message
                    // is returned. If the task's is A.B.C.D, the task org is below it and the
                    // second message is returned instead.
                    if (orgStructLongNumber.startsWith(operateTaskStructLongNumber)) {
                        // 异步变更的组织是本组织的父级
                        result.add(new CalibratorBean("FastOrgOperateTaskCheckServiceImpl_1", "因上级组织[%1$s/%2$s]变更同步更新本组织的信息，该动作尚未完成，请稍后进行操作。可通过【组织发展云】-【组织管理】-【组织快速维护】点击“查看组织变动异步处理结果”进行处理进度的查看。", new Object[]{adminorg.getString("name"), adminorg.getString("number")}));
                        return result;
                    } else if (operateTaskStructLongNumber.startsWith(orgStructLongNumber)) {
                        // 异步变更的组织是本组织的下级
                        result.add(new CalibratorBean("FastOrgOperateTaskCheckServiceImpl_2", "因本组织变更需要同步处理下级组织的信息，但是这些下级组织在组织[%1$s/%2$s]变更事务中尚未完成，请稍后进行操作。可通过【组织发展云】-【组织管理】-【组织快速维护】点击“查看组织变动异步处理结果”进行处理进度的查看。", new Object[]{adminorg.getString("name"), adminorg.getString("number")}));
                        return result;
                    }
                }
            }
        }
        // Returns the empty list when no task conflicts or when the change type is neither info
        // nor parent.
        return result;
    }
}
