// Stand-in for the host platform's confirm box types (kd.bos), written for this build.
package kd.bos.form;

public enum ConfirmTypes {
    Default
}
