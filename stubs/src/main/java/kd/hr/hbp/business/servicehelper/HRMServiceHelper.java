// Stand-in for the HR base platform's cross-app service call (kd.hr.hbp), written for this build.
package kd.hr.hbp.business.servicehelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import kd.bos.ext.hr.ruleengine.utils.RuleEngine;

/**
 * Calls the sibling module's service method under app, service and method name; each one that the project calls is
 * there from the start, answering from the store and the host's grants. Any other call returns null.
 */
public class HRMServiceHelper {
    private static final Map<String, Function<Object[], Object>> SERVICES = new ConcurrentHashMap<>();

    static {
        register("brm", "IBRMPolicyService", "addPolicy", args -> RuleEngine.addPolicy((Map<String, Object>) args[0]));
        register("brm", "IBRMPolicyService", "deletePolicy", args -> RuleEngine.deletePolicy((java.util.List<Long>) args[0]));
        register("brm", "IBRMRuleService", "batchCallRuleEngineForOriginal",
                args -> RuleEngine.batchCall((java.util.List<Map<String, Object>>) args[0]));
        register("haos", "IHAOSBatchAdminOrgInfoQueryService", "adminOrgInfoQuery", args -> kd.hr.haos.business.service.adminorg
                .BatchAdminOrgInfoQueryService.adminOrgInfoQuery((java.util.List<Long>) args[0], (java.util.Date) args[1]));
        for (String method : new String[] {"getUserAdminOrgs", "getAuthorizedAdminOrgSet", "getAuthorizedAdminOrgsF7", "getUserAdminOrgsF7"}) {
            register("hrcs", "IHRCSBizDataPermissionService", method, HRCSPermissionServices::adminOrgs);
        }
        register("hrcs", "IHRCSBizDataPermissionService", "getAllAdminOrgs", HRCSPermissionServices::allAdminOrgs);
        register("hrcs", "IHRCSBizDataPermissionService", "getAuthorizedAdminOrgsF7WithSubInfo", HRCSPermissionServices::adminOrgsWithSub);
        register("hrcs", "IHRCSBizDataPermissionService", "getAuthorizedOrgTeams", HRCSPermissionServices::orgTeams);
        register("hrcs", "IHRCSBizDataPermissionService", "getAuthorizedOrgTeamsF7", HRCSPermissionServices::orgTeams);
        register("hrcs", "IHRCSBizDataPermissionService", "getUserStructProjectsF7", HRCSPermissionServices::structProjects);
        register("hrcs", "IHRCSDataPermissionService", "getDataRuleForBdProp", HRCSPermissionServices::dataRule);
        register("hrpi", "IHRPIDepempService", "listMainEmpOrgRelByAdminOrg", HRPIPersonServices::listMainEmpOrgRelByAdminOrg);
        register("hrpi", "IHRPIPersonService", "getPersonByOrgs", HRPIPersonServices::getPersonByOrgs);
        register("hrpi", "IHRPIEmployeeService", "getOrgHisPerson", HRPIPersonServices::getOrgHisPerson);
        register("hbpm", "IPositionService", "queryPositionHisByOrgIds", HBPMPositionServices::queryPositionHisByOrgIds);
        register("hbpm", "IProjectRoleService", "getCountByProjectId", HBPMPositionServices::getCountByProjectId);
        register("ptmm", "IPTMMQueryMemberService", "getMemberHis", PTMMMemberServices::getMemberHis);
    }

    private static void register(String app, String service, String method, Function<Object[], Object> impl) {
        SERVICES.put(app + "." + service + "." + method, impl);
    }

    public static Object invokeHRMPService(String app, String service, String method, Object[] args) {
        Function<Object[], Object> impl = SERVICES.get(app + "." + service + "." + method);
        return impl == null ? null : impl.apply(args);
    }

    public static Object invokeHRService(String app, String service, String method, Object[] args) {
        return invokeHRMPService(app, service, method, args);
    }
}
