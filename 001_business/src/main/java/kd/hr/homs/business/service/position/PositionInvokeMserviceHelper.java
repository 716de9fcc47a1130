/*
 * Runs the batch administrative-org info query in the "haos" service for the given org ids at a
 * base date, and returns its result unchecked-cast to a map of maps.
 */
package kd.hr.homs.business.service.position;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.hr.hbp.business.servicehelper.HRMServiceHelper;

public class PositionInvokeMserviceHelper {
    public Map<String, Map<String, Object>> adminOrgInfoQuery(List<Long> orgIdList, Date baseDate) {
        return (Map<String, Map<String, Object>>) HRMServiceHelper.invokeHRMPService("haos", "IHAOSBatchAdminOrgInfoQueryService",
                "adminOrgInfoQuery", new Object[]{orgIdList,baseDate});
    }
}
