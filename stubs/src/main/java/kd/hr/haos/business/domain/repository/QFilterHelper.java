// Stand-in for the admin-org module's filter helper (kd.hr.haos), written for this build.
package kd.hr.haos.business.domain.repository;

import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

public class QFilterHelper {
    /** Always false ("1 != 1"): every stored record has an id. */
    public static QFilter create1NotEquals1Filter() {
        return new QFilter("id", "is null");
    }

    /** Always true ("1 = 1"): every stored record has an id. */
    public static QFilter create1Equals1Filter() {
        return new QFilter("id", "is not null");
    }

    /** The current (not history-version) records. */
    public static QFilter createValidHisCurrentDataFilter() {
        return new QFilter("iscurrentversion", QCP.equals, "1");
    }
}
