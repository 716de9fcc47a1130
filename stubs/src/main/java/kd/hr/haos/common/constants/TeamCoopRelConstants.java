// Stand-in for the admin-org module's team cooperation constants (kd.hr.haos), written for this build.
package kd.hr.haos.common.constants;

public interface TeamCoopRelConstants {
    /** Preset cooperation type: affiliation (the org's parent). */
    Long AFFILIATION_ID = 1010L;
}
