// Stand-in for the host platform's base data sharing (kd.bos), written for this build.
package kd.bos.servicehelper.basedata;

import java.util.Collections;
import java.util.List;

import kd.bos.orm.query.QFilter;

/** Base data is visible to the orgs that created it ("createorg"); data without one is shared. */
public class BaseDataServiceHelper {
    /** Base data is under org control when its entity's records carry a control strategy. */
    public static Boolean checkBaseDataCtrl(String entityNumber) {
        return kd.bos.orm.InMemoryStore.type(entityNumber).getProperties().containsKey("ctrlstrategy");
    }

    public static QFilter getBaseDataFilter(String entityNumber, Long orgId) {
        return getBaseDataFilter(entityNumber, Collections.singletonList(orgId));
    }

    public static QFilter getBaseDataFilter(String entityNumber, List<Long> orgIds) {
        return new QFilter("createorg", "in", orgIds).or(new QFilter("createorg", "is null"));
    }
}
