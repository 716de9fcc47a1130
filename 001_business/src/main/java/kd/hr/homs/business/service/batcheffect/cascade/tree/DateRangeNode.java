/*
 * Pairs a value with the date range it holds over; MultiVersionTree keeps one per master version,
 * listed by org.
 */
package kd.hr.homs.business.service.batcheffect.cascade.tree;

import kd.hr.haos.common.util.LocalDateRange;

/**
 * A value that holds over a date range.
 */
public class DateRangeNode<T> {

    private final LocalDateRange dateRange;
    private final T val;

    public DateRangeNode(LocalDateRange dateRange, T val) {
        this.dateRange = dateRange;
        this.val = val;
    }

    public LocalDateRange getDateRange() {
        return dateRange;
    }

    public T getVal() {
        return val;
    }
}
