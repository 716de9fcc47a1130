// Stand-in for the admin-org module's change type repository (kd.hr.haos), over the store (haos_changetype); written for this build.
package kd.hr.haos.business.domain.repository.adorg;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.repository.HAOSBaseRepository;

public class ChangeTypeRepository extends HAOSBaseRepository {
    private static final ChangeTypeRepository INSTANCE = new ChangeTypeRepository();

    public ChangeTypeRepository() {
        super("haos_changetype");
    }

    public static ChangeTypeRepository getInstance() {
        return INSTANCE;
    }

    public DynamicObject[] loadByIds(List<Long> ids) {
        return serviceHelper.loadDynamicObjectArray(new QFilter[] {new QFilter("id", "in", ids)});
    }

    /** The enabled change types ("enable" = "1"). */
    public DynamicObject[] queryOriginalArrayAllByEnabled(String selectFields) {
        return serviceHelper.queryOriginalArray(selectFields, new QFilter[] {new QFilter("enable", "=", "1")});
    }
}
