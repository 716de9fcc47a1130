package kd.sdk.odc.homs.service;

import java.util.Map;

/** Extension point: change the node detail the new org chart sends to the front end. */
public interface INewOrgChartQueryDetailService {
    void afterQueryDetailForExtend(Map<String, Object> resultForFront);
}
