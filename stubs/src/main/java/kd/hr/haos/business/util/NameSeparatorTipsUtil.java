// Stand-in for the admin-org module's name separator tips (kd.hr.haos), written for this build.
package kd.hr.haos.business.util;

public class NameSeparatorTipsUtil {
    /** The separators that an org name may not hold, as shown to the user. */
    public String getAllSeparator() {
        return "!、_、\\";
    }
}
