package kd.sdk.odc.homs.model;

import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * Event handed to the batch bill filter extension: the operation that opens the org picker and
 * the filter list that the extension may add to.
 */
public class SetFilterEvent {
    private String eventName;
    private List<QFilter> filterList;

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public List<QFilter> getFilterList() {
        return filterList;
    }

    public void setFilterList(List<QFilter> filterList) {
        this.filterList = filterList;
    }
}
