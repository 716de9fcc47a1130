// Stand-in for the admin-org module's history entity keys (kd.hr.haos), written for this build.
package kd.hr.haos.business.service.adminorg;

public enum AdminOrgHisDynKey {
    ADMIN_ORG_KEY("haos_adminorgdetail"),
    ADMIN_STRUCT_KEY("haos_adminorgstruct"),
    ADMIN_SORT_KEY("haos_orgsortcode"),
    ADMIN_GROUP_KEY("haos_adminorggroup"),
    ADMIN_COMPANY_KEY("haos_adminorgcompany"),
    ADMIN_DEPARTMENT_KET("haos_adminorgdepartment");

    private final String dynKey;

    AdminOrgHisDynKey(String dynKey) {
        this.dynKey = dynKey;
    }

    /** Every history entity of an org. */
    public static java.util.List<AdminOrgHisDynKey> getOrgHisDynKeyList() {
        return java.util.Arrays.asList(values());
    }

    public String getDynKey() {
        return dynKey;
    }
}
