// Stand-in for the host platform's field tip (kd.bos), written for this build.
package kd.bos.form;

public class FieldTip {
    private String fieldKey;
    private boolean success;

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
