// Stand-in for the admin-org module's structure and sort code copy helper (kd.hr.haos), written for this build.
package kd.hr.haos.business.service.performanceopt;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Copies the current structure long number and level, and the current sort code, of the given
 * admin orgs onto the current records of the entity kept beside them.
 */
public abstract class PerformanceOptimization0804DataHelper {
    private Set<Long> updateStructAdminOrgIdSet;
    private Set<Long> updateSortCodeAdminOrgIdSet;

    public void setUpdateStructAdminOrgIdSet(Set<Long> updateStructAdminOrgIdSet) {
        this.updateStructAdminOrgIdSet = updateStructAdminOrgIdSet;
    }

    public void setUpdateSortCodeAdminOrgIdSet(Set<Long> updateSortCodeAdminOrgIdSet) {
        this.updateSortCodeAdminOrgIdSet = updateSortCodeAdminOrgIdSet;
    }

    /** The entity whose current record of an admin org (id = org bo) takes the values. */
    protected abstract String getTargetEntity();

    public void update() {
        copy(updateStructAdminOrgIdSet, "haos_adminorgstruct", new String[]{"structlongnumber", "level"});
        copy(updateSortCodeAdminOrgIdSet, "haos_orgsortcode", new String[]{"sortcode"});
    }

    private void copy(Set<Long> adminOrgIds, String sourceEntity, String[] fields) {
        if (adminOrgIds == null || adminOrgIds.isEmpty()) {
            return;
        }
        HRBaseServiceHelper target = new HRBaseServiceHelper(getTargetEntity());
        for (DynamicObject source : new HRBaseServiceHelper(sourceEntity).loadDynamicObjectArray(new QFilter[]{
                new QFilter("adminorg", "in", adminOrgIds), new QFilter("iscurrentversion", "=", true)})) {
            DynamicObject record = target.queryOne(source.getLong("adminorg.id"));
            if (record == null || ("haos_adminorgstruct".equals(sourceEntity) && source.getLong("structproject.id") != 1010L)) {
                continue;
            }
            for (String field : fields) {
                record.set(field, source.get(field));
            }
            target.save(new DynamicObject[]{record});
        }
    }
}
