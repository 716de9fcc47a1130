package kd.hr.homs.business.service.chgbill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.servicehelper.MetadataServiceHelper;

/** Turns the org change bill's entry rows into admin org objects for saving. */
public class AdminOrgChgBillSaveService {
    private static final AdminOrgChgBillSaveService INSTANCE = new AdminOrgChgBillSaveService();

    public static AdminOrgChgBillSaveService getInstance() {
        return INSTANCE;
    }

    /**
     * Copies each entry row into a new object of the entity, keyed by the entry's org: id and boid
     * are the org id (adminorg), the other values are taken over as they are. The objects go into
     * dynArr at the rows' positions and the org ids into orgIdList.
     */
    public void infoCopyBoid(DynamicObject[] entries, String entityName, DynamicObject[] dynArr, List<Long> orgIdList) {
        for (int i = 0; i < entries.length; i++) {
            DynamicObject entry = entries[i];
            DynamicObject org = new DynamicObject(MetadataServiceHelper.getDataEntityType(entityName));
            for (IDataEntityProperty property : entry.getDataEntityType().getProperties()) {
                String name = property.getName();
                if (!"id".equalsIgnoreCase(name) && !"adminorg".equalsIgnoreCase(name)) {
                    org.set(name, entry.get(name));
                }
            }
            long orgId = entry.getLong("adminorg.id");
            org.set("id", orgId);
            org.set("boid", orgId);
            dynArr[i] = org;
            orgIdList.add(orgId);
        }
    }
}
