/*
 * Looks up and saves org operation tasks in homs_orgoperatetask through a single lazily created
 * instance. Tasks are found by id, by admin org, by the ancestors or descendants of an org
 * structure long number, or all at once. Every lookup except the one by id keeps only savestatus 1
 * or 4. Long numbers are segments joined by "!", and the ancestor and descendant lookups depend on
 * that.
 */
package kd.hr.homs.business.domain.repository;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.repository.HAOSBaseRepository;

/**
 * @类名: OrgOperateTaskRepository
 * @描述: .组织发起的任务调用
 */
public class OrgOperateTaskRepository extends HAOSBaseRepository {

    private OrgOperateTaskRepository(){
        super("homs_orgoperatetask");
    }

    /*
     * 静态内部类持有OrgOperateTaskRepository实例，在第一次加载类时，类会初始化，由于类加载机制的特性，所以能够保证线程安全；
     * 同时不拖累OrgOperateTaskRepository的初始化加载速度
     * */
    private static class Instance {
        private static OrgOperateTaskRepository INSTANCE = new OrgOperateTaskRepository();
    }

    //获取OrgOperateTaskRepository的实例
    public static OrgOperateTaskRepository getInstance() {
        return Instance.INSTANCE;
    }

    /**
     * Loads the single task whose id matches taskId, with no status condition.
     */
    public DynamicObject getOrgOperateTaskById(Long taskId) {
        return serviceHelper.loadDynamicObject(new QFilter("id", "=", taskId));
    }

    public DynamicObject getOrgOperateTaskByOrgId(Long orgId) {
        QFilter orgIdQF = new QFilter("adminorgid","=",orgId);
        QFilter statusQf = new QFilter("savestatus","in",new String[]{"1","4"});
        return serviceHelper.loadDynamicObject(new QFilter[]{orgIdQF,statusQf});
    }

    public DynamicObject[] getOrgOperateTaskByParent(String structLongNumber) {
        // Builds each ancestor long number by joining leading segments. The loop stops before the
        // last segment, so "a!b!c" gives ["a", "a!b"], while a single segment "a" still gives
        // ["a"].
        String[] structNumberArr = structLongNumber.split("!");
        List<String> structLongNumberList = new ArrayList<>(structNumberArr.length);
        structLongNumberList.add(structNumberArr[0]);
        for(int i=1;i<structNumberArr.length-1;i++){
            structLongNumberList.add(structLongNumberList.get(i - 1) + "!" + structNumberArr[i]);
        }
        QFilter orgIdQF = new QFilter("structlongnumber","in",structLongNumberList);
        QFilter statusQf = new QFilter("savestatus","in",new String[]{"1","4"});
        return serviceHelper.loadDynamicObjectArray(new QFilter[]{orgIdQF,statusQf});

    }

    /**
     * 根据组织结构长编码获取所有子节点长编码对应的组织任务数据
     * @param structLongNumber 组织结构长编码
     * @return 组织任务数组
     */
    public DynamicObject[] getChildrenOrgTaskByStructLongNumber(String structLongNumber){
        // This matches the long number itself or a prefix of it followed by "!", so the node's own
        // long number also matches, not only its descendants.
        QFilter orgIdQF = new QFilter("structlongnumber","=", structLongNumber)
                .or(new QFilter("structlongnumber","like", structLongNumber + "!%"));
        QFilter statusQf = new QFilter("savestatus","in",new String[]{"1","4"});
        return serviceHelper.loadDynamicObjectArray(new QFilter[]{orgIdQF,statusQf});
    }

    /**
     * 查询所有进行中的组织任务
     * @return 组织任务数组(只查询id,adminorgid,structlongnumber字段)
     */
    public DynamicObject[] getAllOrgTaskByIng(){
        // Only three fields are selected, enough to match tasks to their orgs and their positions
        // in the structure.
        QFilter statusQf = new QFilter("savestatus","in",new String[]{"1","4"});
        return serviceHelper.query("id,adminorgid,structlongnumber",new QFilter[]{statusQf});
    }

    /**
     * 保存方法
     * @param dynamicObjects 任务数组
     */
    public Object[] update(DynamicObject[] dynamicObjects) {
        // Saves the given tasks in one batch and returns whatever the helper's update yields.
        return serviceHelper.update(dynamicObjects);
    }
}
