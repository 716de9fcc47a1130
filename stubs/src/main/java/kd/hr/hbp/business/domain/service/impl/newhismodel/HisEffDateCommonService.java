// Stand-in for the HR base platform's history effect date service (kd.hr.hbp), written for this build.
package kd.hr.hbp.business.domain.service.impl.newhismodel;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

public class HisEffDateCommonService {
    private static final HisEffDateCommonService INSTANCE = new HisEffDateCommonService();

    public static HisEffDateCommonService getInstance() {
        return INSTANCE;
    }

    /** 2999-12-31, the end date of an open-ended version, at midnight in the JVM zone. */
    public Date getDate2999(String timeZone) {
        return Date.from(LocalDate.of(2999, 12, 31).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
