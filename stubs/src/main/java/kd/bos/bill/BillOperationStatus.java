// Stand-in for the host platform's bill status (kd.bos), written for this build.
package kd.bos.bill;

public enum BillOperationStatus {
    EDIT, VIEW
}
