// Stand-in for the admin-org module's call into person data (kd.hr.haos), reading the store (hrpi_empposorgrel); written for this build.
package kd.hr.haos.business.rpc;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.InMemoryStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRPIPersonServices;

public class HRPIRPCServiceHelper {
    /**
     * Per org on the date (null: today): its charge persons (hrpi_chargeperson: adminorg, isprimary,
     * person.name/number/headsculpture), one row each, or one bare row; each row holds the org's
     * person count ("count", from hrpi_empposorgrel).
     */
    public static List<Map<String, Object>> getPersonCountAndChargeInfo(List<Long> orgIds, Date date) {
        Date day = date == null ? new Date() : date;
        Map<Long, List<Map<String, Object>>> persons = getPersonCountAndChangeInfo(new java.util.HashSet<>(orgIds), day);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Long orgId : orgIds) {
            int count = persons.getOrDefault(orgId, new ArrayList<>()).size();
            List<Map<String, Object>> orgRows = new ArrayList<>();
            for (DynamicObject charge : InMemoryStore.load("hrpi_chargeperson", new QFilter[] {new QFilter("adminorg", "=", orgId)}, "id")) {
                Map<String, Object> row = new HashMap<>();
                row.put("isprimary", charge.getBoolean("isprimary"));
                row.put("number", charge.getString("person.number"));
                row.put("name", charge.getString("person.name"));
                row.put("headsculpture", charge.getString("person.headsculpture"));
                orgRows.add(row);
            }
            if (orgRows.isEmpty()) {
                orgRows.add(new HashMap<>());
            }
            for (Map<String, Object> row : orgRows) {
                row.put("adminorg", orgId);
                row.put("count", count);
                rows.add(row);
            }
        }
        return rows;
    }

    /** The persons assigned to each org on the date (name, headsculpture), by org id. */
    public static Map<Long, List<Map<String, Object>>> getPersonCountAndChangeInfo(Set<Long> orgIds, Date date) {
        Map<Long, List<Map<String, Object>>> result = new HashMap<>();
        for (DynamicObject rel : HRPIPersonServices.relations("adminorg", new ArrayList<>(orgIds), date, null)) {
            Map<String, Object> person = new HashMap<>();
            person.put("name", rel.getString("person.name"));
            person.put("headsculpture", rel.getString("person.headsculpture"));
            result.computeIfAbsent(rel.getLong("adminorg"), k -> new ArrayList<>()).add(person);
        }
        return result;
    }
}
