// Stand-in for the host platform's large IN-list setting (kd.bos), written for this build.
package kd.bos.orm.query.hugein;

public class HugeInConfig {
    /** Lists at or above this size go through a temp table (system property "hugein.threshold", default 1000). */
    public static int inThreshold() {
        return Integer.getInteger("hugein.threshold", 1000);
    }
}
