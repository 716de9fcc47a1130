// Stand-in for the admin-org module's org team sync service (kd.hr.haos), written for this build.
package kd.hr.haos.business.service.orgteam;

import kd.bos.dataentity.entity.DynamicObject;

/** Keeps an org team (haos_adminorgteam) in step with the admin org version it stands for. */
public class OrgTeamSynService {
    private static final OrgTeamSynService INSTANCE = new OrgTeamSynService();
    private static final String[] BIZ_FIELDS = {"name", "simplename", "enable", "bsed", "bsled", "datastatus",
            "iscurrentversion", "establishmentdate", "parentorg", "structnumber", "index", "org"};

    public static OrgTeamSynService getInstance() {
        return INSTANCE;
    }

    /** The prefix of the team numbers of a structure project: its id. */
    public static String getNumberByPrefixId(Long structProjectId) {
        return String.valueOf(structProjectId);
    }

    public static String getOrgTeamNumberPrefix(Long structProjectId) {
        return getNumberByPrefixId(structProjectId) + "_";
    }

    /** Copies the org's business fields onto the team; its number is the org number with the prefix. */
    public void synOrgTeamBizFields(DynamicObject orgTeam, DynamicObject adminOrg, String numberPrefix) {
        for (String field : BIZ_FIELDS) {
            if (adminOrg.containsProperty(field)) {
                orgTeam.set(field, adminOrg.get(field));
            }
        }
        orgTeam.set("number", numberPrefix + adminOrg.getString("number"));
    }

    /** A new org team (haos_adminorgteam) standing for the admin org in the basic info's structure project. */
    public DynamicObject createAddNewOrgTeam(DynamicObject adminOrg, kd.hr.haos.business.service.adminorg.bean.OrgTeamBasicInfoBO basicInfo,
                                             String numberPrefix) {
        DynamicObject orgTeam = new kd.hr.hbp.business.servicehelper.HRBaseServiceHelper("haos_adminorgteam").generateEmptyDynamicObject();
        synOrgTeamBizFields(orgTeam, adminOrg, numberPrefix);
        orgTeam.set("boid", adminOrg.get("boid"));
        orgTeam.set("adminorg", adminOrg.get("boid"));
        orgTeam.set("structproject", basicInfo.getStructProjectId());
        orgTeam.set("otclassify", basicInfo.getOtClassifyId());
        return orgTeam;
    }

    /** Copies the admin org structure row's place in the tree onto the org team structure row. */
    public void synOrgTeamStructBizFields(DynamicObject orgTeamStruct, DynamicObject adminOrgStruct) {
        if (orgTeamStruct == null || adminOrgStruct == null) {
            return;
        }
        orgTeamStruct.set("parentorgteam", adminOrgStruct.getLong("parentorg.id"));
        for (String field : new String[]{"structlongnumber", "level", "isroot", "enable", "bsed", "bsled"}) {
            orgTeamStruct.set(field, adminOrgStruct.get(field));
        }
    }
}
