package kd.hr.homs.common.constants.fastchg;

/**
 * Constants of the admin org revise log (homs_reviseorglog).
 */
public class AdminOrgReviseLogConstants {
    /** The "revise" change operation (haos_changeoperat id) written on every revise log. */
    public static final Long CHANGE_OPERAT_REVISE = 1070L;

    private AdminOrgReviseLogConstants() {
    }
}
