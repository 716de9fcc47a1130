// Stand-in for the host platform's message box buttons (kd.bos), written for this build.
package kd.bos.form;

public enum MessageBoxOptions {
    OK, OKCancel
}
