// Stand-in for the host platform's form open style (kd.bos), written for this build.
package kd.bos.form;

public enum ShowType {
    Modal, MainNewTabPage, NewTabPage, InContainer
}
