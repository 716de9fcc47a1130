// Stand-in for the admin-org module's admin org constants (kd.hr.haos), written for this build.
package kd.hr.haos.common.constants.masterdata;

public interface AdminOrgConstants {
    /** How a version's belong company changed: not at all, with its parent's company, or itself. */
    enum CompanyChangeType {
        NO_CHANGE("0"), FOLLOW_CHANGE("1"), SELF_CHANGE("2");

        private final String code;

        CompanyChangeType(String code) {
            this.code = code;
        }

        public String code() {
            return code;
        }
    }
}
