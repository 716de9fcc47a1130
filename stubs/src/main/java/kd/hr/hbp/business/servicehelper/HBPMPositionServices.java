// Stand-in for the position module's queries (hbpm), reading positions and project roles from the store; written for this build.
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.InMemoryStore;
import kd.bos.orm.query.QFilter;

final class HBPMPositionServices {
    private HBPMPositionServices() {
    }

    /** Enabled versions of the entity, not discarded, in force on the date (null: today), whose field is one of the ids. */
    static List<DynamicObject> versions(String entity, String field, List<?> ids, Date date) {
        Date day = date == null ? new Date() : date;
        return InMemoryStore.load(entity, new QFilter[] {new QFilter(field, "in", ids), new QFilter("bsed", "<=", day),
                new QFilter("bsled", ">=", day), new QFilter("enable", "=", "1"), new QFilter("datastatus", "!=", "-2")}, "id");
    }

    /**
     * IPositionService.queryPositionHisByOrgIds(orgIds, date): code 200 and, per position (hbpm_positionhr) of the orgs,
     * its id, boid, number, name, adminorg (boid) and isleader ("1" or "0").
     */
    static Map<String, Object> queryPositionHisByOrgIds(Object[] args) {
        List<Map<String, Object>> data = new ArrayList<>();
        for (DynamicObject position : versions("hbpm_positionhr", "adminorg", (List<?>) args[0], (Date) args[1])) {
            Map<String, Object> row = new HashMap<>();
            for (String field : new String[] {"id", "boid", "number", "name", "adminorg"}) {
                row.put(field, "name".equals(field) || "number".equals(field) ? position.getString(field) : position.getLong(field));
            }
            row.put("isleader", position.getBoolean("isleader") ? "1" : "0");
            data.add(row);
        }
        Map<String, Object> result = new HashMap<>();
        result.put("code", 200);
        result.put("data", data);
        return result;
    }

    /**
     * IProjectRoleService.getCountByProjectId(teamIds, date): per project team with roles (hbpm_projectrole: projectteam
     * (the team's boid), name, ismainhead), its id ("projectGroupId"), "roleCount" and the main head role's name
     * ("mainHeadRole"), as text.
     */
    static List<Map<String, String>> getCountByProjectId(Object[] args) {
        Map<Long, Map<String, String>> teams = new HashMap<>();
        for (DynamicObject role : versions("hbpm_projectrole", "projectteam", (List<?>) args[0], (Date) args[1])) {
            Map<String, String> team = teams.computeIfAbsent(role.getLong("projectteam"), k -> new HashMap<>());
            team.put("projectGroupId", String.valueOf(role.getLong("projectteam")));
            team.merge("roleCount", "1", (a, b) -> String.valueOf(Integer.parseInt(a) + 1));
            team.putIfAbsent("mainHeadRole", "");
            if (role.getBoolean("ismainhead")) {
                team.put("mainHeadRole", role.getString("name"));
            }
        }
        return new ArrayList<>(teams.values());
    }
}
