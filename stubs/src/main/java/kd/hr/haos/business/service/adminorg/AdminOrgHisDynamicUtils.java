// Stand-in for the admin-org module's history object utilities (kd.hr.haos), written for this build.
package kd.hr.haos.business.service.adminorg;

import java.util.Calendar;
import java.util.Date;

public class AdminOrgHisDynamicUtils {
    /** The day of the date at 00:00 (null stays null). */
    public static Date dateWithoutTime(Date date) {
        if (date == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }
}
