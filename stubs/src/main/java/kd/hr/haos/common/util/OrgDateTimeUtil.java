// Stand-in for the admin-org module's date constants (kd.hr.haos), written for this build.
package kd.hr.haos.common.util;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

public final class OrgDateTimeUtil {
    /** 2999-12-31, the end date of an open-ended version. */
    public static final Date BSLED = Date.from(LocalDate.of(2999, 12, 31).atStartOfDay(ZoneId.systemDefault()).toInstant());

    private OrgDateTimeUtil() {
    }
}
