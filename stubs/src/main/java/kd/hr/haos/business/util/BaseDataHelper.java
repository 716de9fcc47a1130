// Stand-in for the admin-org module's base data helper (kd.hr.haos), written for this build.
package kd.hr.haos.business.util;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class BaseDataHelper {
    /** The base data of the entity that the org may use. */
    public static QFilter getBaseDataFilter(String entityNumber, Long orgId) {
        return BaseDataServiceHelper.getBaseDataFilter(entityNumber, orgId);
    }

    /** The base data of the entity that the orgs may use. */
    /** Admin orgs managed by the HR orgs (their "org"). */
    public static QFilter getAdminOrgBaseDataFilter(String entityNumber, List<Long> orgIds) {
        return new QFilter("org", "in", orgIds);
    }

    public static QFilter getBaseDataFilter(String entityNumber, List<Long> orgIds) {
        return BaseDataServiceHelper.getBaseDataFilter(entityNumber, orgIds);
    }
}
