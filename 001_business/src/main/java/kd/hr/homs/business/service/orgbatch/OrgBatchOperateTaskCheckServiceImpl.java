/*
 * Blocks changes to organizations that a running asynchronous change task still covers. check
 * returns an empty list when the cache model holds no running tasks. Otherwise it skips the add,
 * merge and split entries and passes every other row, with the task array, to checkOperateTask. A
 * row gets at most one message, because checkOperateTask returns after its first finding.
 */
package kd.hr.homs.business.service.orgbatch;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.homs.business.service.enums.EntryEntityEnum;
import kd.hr.homs.business.service.validcommon.IOrgBatchBillCheckService;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckCacheModel;
import kd.hr.homs.common.model.CalibratorBean;

public class OrgBatchOperateTaskCheckServiceImpl implements IOrgBatchBillCheckService {

    private static final Log LOG = LogFactory.getLog(OrgBatchOperateTaskCheckServiceImpl.class);

    @Override
    public List<CalibratorBean> check(DynamicObject targetObject, OrgBatchCheckCacheModel cacheModel) {
        List<CalibratorBean> result = Lists.newArrayListWithCapacity(3);
        // 组装页签编号
        List<String> entryKeys = EntryEntityEnum.getEntryKeys();

        // Running tasks come from the cache model; an empty array ends the check before any row is
        // read.
        DynamicObject[] operateTaskIng = cacheModel.getOperateTaskArr();
        if (operateTaskIng.length == 0){
            return result;
        }
        for (String entryKey : entryKeys) {
            // 新增/合并/拆分 不需要检查
            if (HRStringUtils.equals(entryKey, EntryEntityEnum.addEntry.getEntryKey()) ||
                    HRStringUtils.equals(entryKey, EntryEntityEnum.mergeEntry.getEntryKey()) ||
                    HRStringUtils.equals(entryKey, EntryEntityEnum.splitEntry.getEntryKey())) {
                continue;
            }
            DynamicObjectCollection orgColl = targetObject.getDynamicObjectCollection(entryKey);
            for (DynamicObject dynamicObject : orgColl) {
                checkOperateTask(dynamicObject, result, operateTaskIng,entryKey);
            }
        }
        return result;
    }

    /**
     * 判断组织是否目前已经在操作队列之中
     *
     * @param entityDy 分录行
     * @param result 错误集合
     */
    private void checkOperateTask(DynamicObject entityDy, List<CalibratorBean> result, DynamicObject[] operateTaskIng,String entryKey) {
        // The row is expected to have adminorg set, because its boid and structure long number
        // drive every comparison below.
        DynamicObject adminorgDy = entityDy.getDynamicObject("adminorg");
        Long orgId = adminorgDy.getLong("boid");
        String orgStructLongNumber = adminorgDy.getString("structlongnumber");

        for (DynamicObject orgOperateTask : operateTaskIng){
            if (orgId.equals(orgOperateTask.getLong("adminorgid.id")) ) {
                result.add(new CalibratorBean("FastOrgOperateTaskCheckServiceImpl_0", "该组织正在执行变更，请稍后进行操作。可通过【组织发展云】-【组织管理】-【组织快速维护】点击“查看组织变动异步处理结果”进行处理进度的查看。", new Object[0]));
                return;
            }

            if (HRStringUtils.equals(entryKey, EntryEntityEnum.parentEntry.getEntryKey())||
                    HRStringUtils.equals(entryKey, EntryEntityEnum.infoEntry.getEntryKey())){
                String operateTaskStructLongNumber = orgOperateTask.getString("structlongnumber");
                DynamicObject adminorg = orgOperateTask.getDynamicObject("adminorgid");
                if (!orgId.equals(adminorg.getLong("id"))) {
                    // 上级组织的变更任务尚未完成
                    if (orgStructLongNumber.startsWith(operateTaskStructLongNumber)) {
                        result.add(new CalibratorBean("FastOrgOperateTaskCheckServiceImpl_1", "因上级组织[%1$s/%2$s]变更同步更新本组织的信息，该动作尚未完成，请稍后进行操作。可通过【组织发展云】-【组织管理】-【组织快速维护】点击“查看组织变动异步处理结果”进行处理进度的查看。", new Object[]{adminorg.getString("name"),adminorg.getString("number")}));
                        return;
                    }
                    // 下级组织的变更任务尚未完成
                    else if (operateTaskStructLongNumber.startsWith(orgStructLongNumber)) {
                        result.add(new CalibratorBean("FastOrgOperateTaskCheckServiceImpl_2", "因本组织变更需要同步处理下级组织的信息，但是这些下级组织在组织[%1$s/%2$s]变更事务中尚未完成，请稍后进行操作。可通过【组织发展云】-【组织管理】-【组织快速维护】点击“查看组织变动异步处理结果”进行处理进度的查看。", new Object[]{adminorg.getString("name"),adminorg.getString("number")}));
                        return;
                    }
                }
            }

        }
    }

}
