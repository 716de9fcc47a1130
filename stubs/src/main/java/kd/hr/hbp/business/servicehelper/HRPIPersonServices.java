// Stand-in for the person module's queries (hrpi), reading persons' org relations from the store; written for this build.
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.InMemoryStore;
import kd.bos.orm.query.QFilter;

/**
 * A person's org relation is a record of hrpi_empposorgrel: person (hrpi_person: name, headsculpture), adminorg (the
 * admin org's boid), position (the position's boid), isprimary, startdate..enddate.
 */
public final class HRPIPersonServices {
    static final String RELATION = "hrpi_empposorgrel";

    private HRPIPersonServices() {
    }

    /** The relations on the date (null: today) whose field is one of the ids, meeting the extra filter. */
    public static List<DynamicObject> relations(String field, List<?> ids, Date date, QFilter extra) {
        Date day = date == null ? new Date() : date;
        return InMemoryStore.load(RELATION, new QFilter[] {new QFilter(field, "in", ids), new QFilter("startdate", "<=", day),
                new QFilter("enddate", ">=", day), extra}, "id");
    }

    /**
     * IHRPIDepempService.listMainEmpOrgRelByAdminOrg: per org (Long id) with relations on "dateTime" that meet
     * "customFilter", their "count" (the org's own relations: the project asks without sub-orgs).
     */
    static Map<String, Object> listMainEmpOrgRelByAdminOrg(Object[] args) {
        Map<?, ?> request = (Map<?, ?>) args[0];
        Map<Long, Map<String, Object>> data = new HashMap<>();
        for (DynamicObject rel : relations("adminorg", (List<?>) request.get("orgIds"), (Date) request.get("dateTime"),
                (QFilter) request.get("customFilter"))) {
            data.computeIfAbsent(rel.getLong("adminorg"), k -> new HashMap<>()).merge("count", 1, (a, b) -> (Integer) a + 1);
        }
        Map<String, Object> result = new HashMap<>();
        result.put("success", Boolean.TRUE);
        result.put("data", data);
        return result;
    }

    /** IHRPIPersonService.getPersonByOrgs(orgIds, date): one row (adminorg, name) a relation. */
    static List<Map<String, Object>> getPersonByOrgs(Object[] args) {
        return rows(relations("adminorg", (List<?>) args[0], (Date) args[1], null));
    }

    /** IHRPIEmployeeService.getOrgHisPerson(date, positionIds): one row (positionId, name, headsculpture) a relation. */
    static List<Map<String, Object>> getOrgHisPerson(Object[] args) {
        return rows(relations("position", (List<?>) args[1], (Date) args[0], null));
    }

    private static List<Map<String, Object>> rows(List<DynamicObject> relations) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject rel : relations) {
            Map<String, Object> row = new HashMap<>();
            row.put("adminorg", rel.getLong("adminorg"));
            row.put("positionId", rel.getLong("position"));
            row.put("name", rel.getString("person.name"));
            row.put("headsculpture", rel.getString("person.headsculpture"));
            rows.add(row);
        }
        return rows;
    }
}
