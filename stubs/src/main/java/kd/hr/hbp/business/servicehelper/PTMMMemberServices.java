// Stand-in for the project team member module's query (ptmm), reading project members from the store; written for this build.
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.InMemoryStore;
import kd.bos.orm.query.QFilter;

final class PTMMMemberServices {
    private PTMMMemberServices() {
    }

    /**
     * IPTMMQueryMemberService.getMemberHis(teamIds, date): the members of the teams on the date (null: today), records of
     * ptmm_projectmember (projectteam: the team's boid, person: hrpi_person, projectrole: hbpm_projectrole,
     * startdate..enddate). One row per head (a member whose role is the team's main head role): projectTeamId, name,
     * headPicutre, the team's other members ("subordinateNum") and all its members ("count").
     */
    static List<Map<String, Object>> getMemberHis(Object[] args) {
        Date day = args[1] == null ? new Date() : (Date) args[1];
        Map<Long, List<DynamicObject>> teams = new HashMap<>();
        for (DynamicObject member : InMemoryStore.load("ptmm_projectmember", new QFilter[] {new QFilter("projectteam", "in", args[0]),
                new QFilter("startdate", "<=", day), new QFilter("enddate", ">=", day)}, "id")) {
            teams.computeIfAbsent(member.getLong("projectteam"), k -> new ArrayList<>()).add(member);
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        teams.forEach((team, members) -> {
            List<DynamicObject> heads = new ArrayList<>();
            members.stream().filter(m -> m.getBoolean("projectrole.ismainhead")).forEach(heads::add);
            for (DynamicObject head : heads) {
                Map<String, Object> row = new HashMap<>();
                row.put("projectTeamId", team);
                row.put("name", head.getString("person.name"));
                row.put("headPicutre", head.getString("person.headsculpture"));
                row.put("subordinateNum", members.size() - heads.size());
                row.put("count", members.size());
                rows.add(row);
            }
        });
        return rows;
    }
}
