// Stand-in for the HR permission module's data permission queries (hrcs), answered from the host's grants; written for this build.
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.InMemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.model.AuthorizedOrgTeamResult;
import kd.hr.hbp.common.model.AuthorizedStructResult;
import kd.hr.hbp.common.model.OrgSubInfo;

/**
 * hrcs IHRCSBizDataPermissionService and IHRCSDataPermissionService: the orgs (boids) the user was granted for the
 * entity ({@link PermissionServiceHelper#grantOrgs}); arguments (user id, app, entity, ...).
 */
final class HRCSPermissionServices {
    private HRCSPermissionServices() {
    }

    static HasPermOrgResult granted(Object[] args) {
        return PermissionServiceHelper.getAllPermOrgs(((Number) args[0]).longValue(), (String) args[2]);
    }

    /** getUserAdminOrgs, getAuthorizedAdminOrgSet, getAuthorizedAdminOrgsF7, getUserAdminOrgsF7 (within the custom parameter's structure, if any). */
    static AuthorizedOrgResult adminOrgs(Object[] args) {
        HasPermOrgResult granted = granted(args);
        List<Long> orgs = granted.getHasPermOrgs();
        Object struct = args.length > 5 && args[5] instanceof Map ? ((Map<?, ?>) args[5]).get("structproject") : null;
        if (struct != null && !granted.hasAllOrgPerm()) {
            Set<Long> inStruct = values("haos_adminorgstruct", "adminorg", new QFilter("structproject", "=", struct));
            orgs.retainAll(inStruct);
        }
        return new AuthorizedOrgResult(granted.hasAllOrgPerm(), orgs);
    }

    /** getAuthorizedAdminOrgsF7WithSubInfo: each granted org (a grant names the org alone) in each structure that holds it. */
    static AuthorizedOrgResultWithSub adminOrgsWithSub(Object[] args) {
        HasPermOrgResult granted = granted(args);
        List<OrgSubInfo> orgs = new ArrayList<>();
        InMemoryStore.load("haos_adminorgstruct", new QFilter[] {new QFilter("adminorg", "in", granted.getHasPermOrgs()),
                new QFilter("iscurrentversion", "=", true)}, "id").forEach(r -> orgs.add(new OrgSubInfo(r.getLong("adminorg"), false,
                        r.getString("structlongnumber"), r.getLong("structproject"))));
        return new AuthorizedOrgResultWithSub(granted.hasAllOrgPerm(), orgs);
    }

    /** IHRCSDataPermissionService.getDataRuleForBdProp: the granted orgs (by boid) as a filter; none with every org granted. */
    static QFilter dataRule(Object[] args) {
        HasPermOrgResult granted = granted(args);
        return granted.hasAllOrgPerm() ? null : new QFilter("boid", "in", granted.getHasPermOrgs());
    }

    /** getAllAdminOrgs(includeDisabled): the boids of every admin org, or of the enabled ones. */
    static List<Long> allAdminOrgs(Object[] args) {
        QFilter filter = Boolean.TRUE.equals(args[0]) ? null : new QFilter("enable", "=", "1");
        return new ArrayList<>(values("haos_adminorgdetail", "boid", filter));
    }

    /** getAuthorizedOrgTeams, getAuthorizedOrgTeamsF7: the granted org teams by their classification. */
    static AuthorizedOrgTeamResult orgTeams(Object[] args) {
        HasPermOrgResult granted = granted(args);
        Map<Long, List<Long>> teams = new HashMap<>();
        for (DynamicObject team : InMemoryStore.load("haos_adminorgteam",
                new QFilter[] {new QFilter("boid", "in", granted.getHasPermOrgs())}, "id")) {
            List<Long> ids = teams.computeIfAbsent(team.getLong("otclassify"), k -> new ArrayList<>());
            if (!ids.contains(team.getLong("boid"))) {
                ids.add(team.getLong("boid"));
            }
        }
        return new AuthorizedOrgTeamResult(granted.hasAllOrgPerm(), teams);
    }

    /** getUserStructProjectsF7: the structures that hold a granted org. */
    static AuthorizedStructResult structProjects(Object[] args) {
        HasPermOrgResult granted = granted(args);
        return new AuthorizedStructResult(granted.hasAllOrgPerm(), new ArrayList<>(values("haos_adminorgstruct", "structproject",
                new QFilter("adminorg", "in", granted.getHasPermOrgs()))));
    }

    private static Set<Long> values(String entity, String field, QFilter filter) {
        Set<Long> values = new TreeSet<>();
        InMemoryStore.load(entity, filter == null ? null : new QFilter[] {filter}, "id").forEach(r -> values.add(r.getLong(field)));
        return values;
    }
}
