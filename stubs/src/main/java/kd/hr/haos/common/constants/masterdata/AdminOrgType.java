// Stand-in for the admin-org module's standard admin org types (kd.hr.haos), written for this build.
package kd.hr.haos.common.constants.masterdata;

public enum AdminOrgType {
    GROUP(1010L), COMPANY(1020L), REGION(1030L), DEPARTMENT(1040L);

    private final long id;

    AdminOrgType(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    /** The type of the standard type id, or null for none. */
    public static AdminOrgType getById(Long id) {
        for (AdminOrgType type : values()) {
            if (id != null && type.id == id) {
                return type;
            }
        }
        return null;
    }
}
