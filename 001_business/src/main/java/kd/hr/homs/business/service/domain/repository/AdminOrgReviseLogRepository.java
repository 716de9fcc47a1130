/*
 * Reads and writes records of the homs_reviseorglog entity through one shared HRBaseServiceHelper,
 * exposed as a lazily created singleton whose methods forward to that helper.
 */
package kd.hr.homs.business.service.domain.repository;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 变更日志存储处理
 */
public class AdminOrgReviseLogRepository {

    private final HRBaseServiceHelper logHelper = new HRBaseServiceHelper("homs_reviseorglog");

    /**
     * Holder class: INSTANCE is created the first time getInstance runs, and class initialization
     * makes that happen once.
     */
    private static class AdminOrgReviseLogRepositoryInstance {
        private static AdminOrgReviseLogRepository INSTANCE = new AdminOrgReviseLogRepository();
    }

    public static AdminOrgReviseLogRepository getInstance() {
        return AdminOrgReviseLogRepositoryInstance.INSTANCE;
    }

    public DynamicObject[] loadLogInfoById(Set<Long> idSet) {
        // Loads full log records whose id is in the given set.
        QFilter filter = new QFilter("id", "in", idSet);
        return logHelper.loadDynamicObjectArray(new QFilter[]{filter});
    }

    public DynamicObject generateEmptyDy() {
        return logHelper.generateEmptyDynamicObject();
    }

    public void save(DynamicObject[] dys) {
        logHelper.save(dys);
    }

    public DynamicObject[] query(String selectProperties, QFilter[] qFilters) {
        return logHelper.query(selectProperties, qFilters);
    }
}
