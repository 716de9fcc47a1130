// Stand-in for the admin-org module's batch bill helper (kd.hr.haos), written for this build.
package kd.hr.haos.business.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Long names of admin orgs (haos_adminorgdetail): the names from the top org down to the org,
 * joined by "_", following parentorg.
 */
public class OrgBatchBillHelper {
    private static final String SEPARATOR = "_";

    public static String getOrgLongName(Long orgId, Date date, String structId) {
        return getOrgLongNameByFid(Collections.singleton(orgId), date, structId).get(orgId);
    }

    public static Map<Long, String> getOrgLongNameByFid(Set<Long> orgIds, Date date, String structId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_adminorgdetail");
        Map<Long, String> result = new HashMap<>();
        for (Long orgId : orgIds) {
            List<String> names = new ArrayList<>();
            Set<Long> seen = new HashSet<>();
            Long id = orgId;
            while (id != null && id != 0L && seen.add(id)) {
                DynamicObject org = helper.queryOriginalOne("id,name,parentorg", new QFilter("id", "=", id));
                if (org == null) {
                    break;
                }
                names.add(0, org.getString("name"));
                id = org.getLong("parentorg");
            }
            if (!names.isEmpty()) {
                result.put(orgId, String.join(SEPARATOR, names));
            }
        }
        return result;
    }
}
