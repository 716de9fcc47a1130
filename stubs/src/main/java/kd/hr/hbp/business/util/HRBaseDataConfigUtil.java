// Stand-in for the HR base platform's base data settings (kd.hr.hbp), written for this build.
package kd.hr.hbp.business.util;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class HRBaseDataConfigUtil {
    private static final Set<String> AUDITED = ConcurrentHashMap.newKeySet();

    /** Host's part: base data of the entity must be audited before use. */
    public static void setAudit(String entityNumber, boolean audit) {
        if (audit) {
            AUDITED.add(entityNumber);
        } else {
            AUDITED.remove(entityNumber);
        }
    }

    public static boolean getAudit(String entityNumber) {
        return AUDITED.contains(entityNumber);
    }
}
