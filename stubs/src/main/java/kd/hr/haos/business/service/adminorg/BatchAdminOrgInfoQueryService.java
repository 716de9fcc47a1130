// Stand-in for the admin-org module's batch admin org info service (kd.hr.haos), written for this build.
package kd.hr.haos.business.service.adminorg;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.haos.business.domain.repository.adorg.AdOrgRepository;

/** Served as haos IHAOSBatchAdminOrgInfoQueryService.adminOrgInfoQuery through HRMServiceHelper. */
public class BatchAdminOrgInfoQueryService {
    /** Per admin org (boid as text) in force on the date: id, number, name, org (its business org id), parentorg. */
    public static Map<String, Map<String, Object>> adminOrgInfoQuery(List<Long> orgIds, Date date) {
        Map<String, Map<String, Object>> result = new HashMap<>();
        for (Long orgId : orgIds) {
            DynamicObject version = AdOrgRepository.getInstance().loadByBoIdAndDate(orgId, date);
            if (version != null) {
                Map<String, Object> info = new HashMap<>();
                info.put("id", orgId);
                info.put("number", version.getString("number"));
                info.put("name", version.getString("name"));
                info.put("org", version.getLong("org"));
                info.put("parentorg", version.getLong("parentorg"));
                result.put(String.valueOf(orgId), info);
            }
        }
        return result;
    }
}
