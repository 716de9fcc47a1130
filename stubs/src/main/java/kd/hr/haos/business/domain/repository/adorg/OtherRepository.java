// Stand-in for the admin-org module's repository of the org's other dimensions (kd.hr.haos), written for this build.
package kd.hr.haos.business.domain.repository.adorg;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** Versions of an entity that hangs off an admin org by its adminorg field (group, company, department...). */
public class OtherRepository {
    private static final OtherRepository INSTANCE = new OtherRepository();

    public static OtherRepository getInstance() {
        return INSTANCE;
    }

    public DynamicObject loadByAdminOrgAndDate(String entityName, Long boId, Date date) {
        DynamicObject[] dys = new HRBaseServiceHelper(entityName).loadDynamicObjectArray(new QFilter[]{
                new QFilter("adminorg", "=", boId), AdOrgRepository.hisFilter(), AdOrgRepository.atDateFilter(date)});
        return dys.length == 0 ? null : dys[0];
    }

    public DynamicObject[] loadByAdminOrg(String entityName, Long boId) {
        return new HRBaseServiceHelper(entityName).loadDynamicObjectArray(new QFilter[]{
                new QFilter("adminorg", "=", boId), AdOrgRepository.hisFilter()});
    }

    public DynamicObject generateEmptyDy(String entityName) {
        return new HRBaseServiceHelper(entityName).generateEmptyDynamicObject();
    }
}
