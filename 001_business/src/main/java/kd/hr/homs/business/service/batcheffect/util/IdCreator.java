package kd.hr.homs.business.service.batcheffect.util;

import kd.bos.orm.ORM;
import kd.hr.haos.business.service.adminorg.AdminOrgHisDynKey;

/**
 * Hands out new version ids, taken from the platform id sequence of the admin org history entity.
 */
public class IdCreator {

    public long getId() {
        return ORM.create().genLongId(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey());
    }
}
