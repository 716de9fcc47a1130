package kd.sdk.odc.homs.service;

import kd.sdk.odc.homs.model.SetFilterEvent;

/** Extension point "kd.sdk.odc.homs.service.IBatchBillFilterService": extra org picker filters on the batch bill. */
public interface IBatchBillFilterService {
    void setFilter(SetFilterEvent setFilterEvent);
}
