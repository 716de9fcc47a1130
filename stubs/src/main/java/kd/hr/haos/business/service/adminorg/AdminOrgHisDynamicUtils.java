// Stand-in for the admin-org module's history object utilities (kd.hr.haos), written for this build.
package kd.hr.haos.business.service.adminorg;

import java.util.Date;

import kd.hr.hbp.common.util.HRDateTimeUtils;

public class AdminOrgHisDynamicUtils {
    /** The day of the date at 00:00 (null stays null). */
    public static Date dateWithoutTime(Date date) {
        return HRDateTimeUtils.truncateDate(date);
    }
}
