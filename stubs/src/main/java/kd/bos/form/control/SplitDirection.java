// Stand-in for the host platform's split panel side (kd.bos), written for this build.
package kd.bos.form.control;

public enum SplitDirection {
    left, right
}
