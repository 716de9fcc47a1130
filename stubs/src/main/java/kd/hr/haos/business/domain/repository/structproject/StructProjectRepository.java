// Stand-in for the admin-org module's structure project repository (kd.hr.haos), over the store (haos_structproject); written for this build.
package kd.hr.haos.business.domain.repository.structproject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.repository.HAOSBaseRepository;

public class StructProjectRepository extends HAOSBaseRepository {
    private static final StructProjectRepository INSTANCE = new StructProjectRepository();

    public StructProjectRepository() {
        super("haos_structproject");
    }

    public static StructProjectRepository getInstance() {
        return INSTANCE;
    }

    /** The structure projects offered to the user: the enabled ones, or all with showAll. */
    public DynamicObject[] getUserStructProject(boolean showAll) {
        return serviceHelper.query("id,name,number", showAll ? new QFilter[0] : new QFilter[] {new QFilter("enable", "=", "1")}, "number");
    }

    public DynamicObject queryOneByStructProjectId(String selectFields, long structProjectId) {
        return serviceHelper.queryOne(selectFields, structProjectId);
    }

    public DynamicObject[] queryByPks(String selectFields, java.util.Collection<Long> ids) {
        return serviceHelper.query(selectFields, new QFilter[] {new QFilter("id", "in", ids)});
    }

    public DynamicObject[] queryByStructProjectIds(String selectFields, java.util.Collection<Long> ids) {
        return serviceHelper.query(selectFields, new QFilter[] {new QFilter("id", "in", ids)});
    }

    public DynamicObject[] loadByIds(java.util.Collection<Long> ids) {
        return serviceHelper.loadDynamicObjectArray(new QFilter[] {new QFilter("id", "in", ids)});
    }

    public DynamicObject queryByPk(String selectFields, long id) {
        return serviceHelper.queryOne(selectFields, id);
    }

    /** The enabled structure projects that follow the admin org structure (syncorg), other than it. */
    public DynamicObject[] queryAllStructArrBySyncorg() {
        return serviceHelper.query("id,parentorg.id,parentorg.structnumber,parentorg.sourcevid", syncorgFilters());
    }

    public DynamicObject[] queryAllStructArrBySyncorg(java.util.List<Long> structIds, String selectFields) {
        QFilter[] filters = syncorgFilters();
        filters[0] = filters[0].and(new QFilter("id", "in", structIds));
        return serviceHelper.query(selectFields, filters);
    }

    private static QFilter[] syncorgFilters() {
        return new QFilter[] {new QFilter("enable", "=", "1").and(new QFilter("syncorg", "=", "1")),
                new QFilter("id", "!=", 1010L)};
    }

    public Object saveOne(DynamicObject structProject) {
        return serviceHelper.saveOne(structProject);
    }
}
