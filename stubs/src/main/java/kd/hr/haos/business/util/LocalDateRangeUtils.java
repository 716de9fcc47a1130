// Stand-in for the admin-org module's date-range helpers (kd.hr.haos), written for this build.
package kd.hr.haos.business.util;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.haos.common.util.LocalDateRange;

public final class LocalDateRangeUtils {
    private LocalDateRangeUtils() {
    }

    /** The effect range [bsed, bsled] of a version. */
    public static LocalDateRange getEffectRange(DynamicObject dy) {
        return LocalDateRange.ofClosed(dy.getDate("bsed"), dy.getDate("bsled"));
    }

    public static void setEffectRange(DynamicObject dy, LocalDateRange range) {
        dy.set("bsed", getStartDate(range));
        dy.set("bsled", getEndInclusiveDate(range));
    }

    public static void synEffectRange(DynamicObject from, DynamicObject to) {
        to.set("bsed", from.getDate("bsed"));
        to.set("bsled", from.getDate("bsled"));
    }

    public static Date getDate(LocalDate date) {
        return date == null ? null : Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    public static Date getStartDate(LocalDateRange range) {
        return getDate(range.getStart());
    }

    public static Date getEndInclusiveDate(LocalDateRange range) {
        return getDate(range.getEndInclusive());
    }
}
