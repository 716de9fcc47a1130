/*
 * Reads the org operation step table haos_orgoperatesteps through a single instance. The private
 * constructor makes getInstance the only way in, and the one query returns the id and name of
 * every step.
 */
package kd.hr.homs.business.domain.repository;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.repository.HAOSBaseRepository;

/**
 * @类名: OrgOperateStepsRepository 
 * @描述: 组织任务步骤表仓库相关
 */
public class OrgOperateStepsRepository extends HAOSBaseRepository {

    private OrgOperateStepsRepository(){
        super("haos_orgoperatesteps");
    }

    /*
     * 静态内部类持有OrgOperateStepsRepository实例，在第一次加载类时，类会初始化，由于类加载机制的特性，所以能够保证线程安全；
     * 同时不拖累OrgOperateStepsRepository的初始化加载速度
     * */
    private static class Instance {
        private static OrgOperateStepsRepository INSTANCE = new OrgOperateStepsRepository();
    }

    //获取OrgOperateStepsRepository的实例
    public static OrgOperateStepsRepository getInstance() {
        return  OrgOperateStepsRepository.Instance.INSTANCE;
    }

    /**
     * @方法名: getAllOrgOperateSteps
     * @描述: 获取所有组织变更步骤
     * @参数: []
     * @返回值:
     */
    public DynamicObject[] getAllOrgOperateSteps(){
        // An empty filter array applies no condition, so every row is returned.
        return serviceHelper.query("id,name",new QFilter[]{});
    }
}
