// Stand-in for the host platform's instance info (kd.bos), written for this build.
package kd.bos.instance;

public class Instance {

    /** A debug instance only when the host sets the system property "instance.debug" to true. */
    public static boolean isDebugInstance() {
        return Boolean.getBoolean("instance.debug");
    }
}
