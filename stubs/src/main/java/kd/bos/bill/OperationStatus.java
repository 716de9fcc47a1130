// Stand-in for the host platform's form operation status (kd.bos), written for this build.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
