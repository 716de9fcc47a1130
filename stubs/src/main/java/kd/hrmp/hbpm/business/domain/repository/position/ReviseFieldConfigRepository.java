// Stand-in for the position module's revise field settings (kd.hrmp.hbpm), written for this build.
package kd.hrmp.hbpm.business.domain.repository.position;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** The position fields the revise page shows: hbpm_revisefieldconfig rows, field key in "number". */
public class ReviseFieldConfigRepository {
    private static final ReviseFieldConfigRepository INSTANCE = new ReviseFieldConfigRepository();

    public static ReviseFieldConfigRepository getInstance() {
        return INSTANCE;
    }

    public DynamicObject[] queryAllField() {
        return new HRBaseServiceHelper("hbpm_revisefieldconfig").query("number", new QFilter[0]);
    }
}
