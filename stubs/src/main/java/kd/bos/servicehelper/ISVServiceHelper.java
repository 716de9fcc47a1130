// Stand-in for the host platform's developer (ISV) service (kd.bos), written for this build.
package kd.bos.servicehelper;

import kd.bos.entity.ISVInfo;

/** The developer of this installation; the host sets it (none set: no id and no name). */
public class ISVServiceHelper {
    private static ISVInfo isvInfo = new ISVInfo(null, null);

    public static void setISVInfo(ISVInfo info) {
        isvInfo = info;
    }

    public static ISVInfo getISVInfo() {
        return isvInfo;
    }
}
