// Stand-in for the admin-org module's org team repository (kd.hr.haos), written for this build.
package kd.hr.haos.business.domain.repository.orgteam;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class OTQueryRepository {
    private static final OTQueryRepository INSTANCE = new OTQueryRepository();

    public static OTQueryRepository getInstance() {
        return INSTANCE;
    }

    public DynamicObject genEmptyDy() {
        return new HRBaseServiceHelper("haos_adminorgteam").generateEmptyDynamicObject();
    }
}
