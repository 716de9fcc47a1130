// Stand-in for the admin-org module's closed date range (kd.hr.haos), written for this build.
package kd.hr.haos.common.util;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public final class LocalDateRange {
    public static final LocalDateRange ALL = new LocalDateRange(LocalDate.MIN, LocalDate.MAX);
    private final LocalDate start;
    private final LocalDate endInclusive;

    private LocalDateRange(LocalDate start, LocalDate endInclusive) {
        this.start = start;
        this.endInclusive = endInclusive;
    }

    public static LocalDateRange ofClosed(Date start, Date endInclusive) {
        return new LocalDateRange(toLocal(start), toLocal(endInclusive));
    }

    static LocalDate toLocal(Date date) {
        if (date == null) {
            return null;
        }
        return date instanceof java.sql.Date ? ((java.sql.Date) date).toLocalDate()
                : date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    public LocalDate getStart() {
        return start;
    }

    public LocalDate getEndInclusive() {
        return endInclusive;
    }

    public boolean contains(LocalDate date) {
        return !date.isBefore(start) && !date.isAfter(endInclusive);
    }

    public boolean overlaps(LocalDateRange other) {
        return !start.isAfter(other.endInclusive) && !other.start.isAfter(endInclusive);
    }

    public boolean encloses(LocalDateRange other) {
        return !other.start.isBefore(start) && !other.endInclusive.isAfter(endInclusive);
    }

    public LocalDateRange intersection(LocalDateRange other) {
        LocalDate s = start.isAfter(other.start) ? start : other.start;
        LocalDate e = endInclusive.isBefore(other.endInclusive) ? endInclusive : other.endInclusive;
        if (s.isAfter(e)) {
            throw new IllegalArgumentException("ranges do not overlap: " + this + " " + other);
        }
        return new LocalDateRange(s, e);
    }

    public LocalDateRange span(LocalDateRange other) {
        return new LocalDateRange(start.isBefore(other.start) ? start : other.start,
                endInclusive.isAfter(other.endInclusive) ? endInclusive : other.endInclusive);
    }

    /** The parts of this range that none of the given ranges covers, in date order. */
    public List<LocalDateRange> subtract(List<LocalDateRange> others) {
        List<LocalDateRange> sorted = new ArrayList<>(others);
        sorted.sort(Comparator.comparing(LocalDateRange::getStart));
        List<LocalDateRange> result = new ArrayList<>();
        LocalDate cursor = start;
        for (LocalDateRange other : sorted) {
            if (!other.overlaps(this) || other.endInclusive.isBefore(cursor)) {
                continue;
            }
            if (other.start.isAfter(cursor)) {
                result.add(new LocalDateRange(cursor, other.start.minusDays(1)));
            }
            if (!other.endInclusive.isBefore(endInclusive)) {
                return result;
            }
            cursor = other.endInclusive.plusDays(1);
        }
        result.add(new LocalDateRange(cursor, endInclusive));
        return result;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LocalDateRange && Objects.equals(start, ((LocalDateRange) o).start)
                && Objects.equals(endInclusive, ((LocalDateRange) o).endInclusive);
    }

    @Override
    public int hashCode() {
        return Objects.hash(start, endInclusive);
    }

    @Override
    public String toString() {
        return "[" + start + ", " + endInclusive + "]";
    }
}
