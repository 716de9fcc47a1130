// Stand-in for the HR base platform's history entity utilities (kd.hr.hbp), written for this build.
package kd.hr.hbp.business.history.util;

import java.math.BigDecimal;
import java.util.Objects;

public class HistoryEntityUtils {
    /** Whether two field values are the same (numbers by value, references by id, others by equals). */
    public static boolean compareValues(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
        }
        if (a instanceof kd.bos.dataentity.entity.DynamicObject && b instanceof kd.bos.dataentity.entity.DynamicObject) {
            // References are the same when they point at the same record.
            return compareValues(((kd.bos.dataentity.entity.DynamicObject) a).getPkValue(), ((kd.bos.dataentity.entity.DynamicObject) b).getPkValue());
        }
        return Objects.equals(a, b);
    }
}
