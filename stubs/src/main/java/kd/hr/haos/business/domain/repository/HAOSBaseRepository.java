// Stand-in for the admin-org service module's base repository, written for this build.
package kd.hr.haos.business.domain.repository;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** A repository over one entity; subclasses use {@link #serviceHelper}. */
public class HAOSBaseRepository {
    protected final HRBaseServiceHelper serviceHelper;

    public HAOSBaseRepository(String entityName) {
        this.serviceHelper = new HRBaseServiceHelper(entityName);
    }

    public HRBaseServiceHelper getServiceHelper() {
        return serviceHelper;
    }

    /** The record of that id with only its id and the selected fields ("a.b" keeps a), as the host loads it; or null. */
    public kd.bos.dataentity.entity.DynamicObject queryByPk(String selectFields, Object pk) {
        kd.bos.dataentity.entity.DynamicObject whole = serviceHelper.queryOne(selectFields, pk);
        if (whole == null) {
            return null;
        }
        kd.bos.dataentity.entity.DynamicObject part = serviceHelper.generateEmptyDynamicObject();
        part.set("id", whole.get("id"));
        for (String field : selectFields.split(",")) {
            String top = field.trim().split("\\s+")[0].split("\\.")[0];
            part.set(top, whole.get(top));
        }
        return part;
    }

    public kd.bos.dataentity.entity.DynamicObject[] loadByIds(java.util.Collection<Long> ids) {
        return serviceHelper.loadDynamicObjectArray(new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("id", "in", ids)});
    }

    public Object[] save(kd.bos.dataentity.entity.DynamicObject[] dys) {
        return serviceHelper.save(dys);
    }

    public kd.bos.dataentity.entity.DynamicObject[] queryByPks(String selectFields, java.util.List<?> pks) {
        return serviceHelper.query(selectFields, new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("id", "in", pks)});
    }
}
