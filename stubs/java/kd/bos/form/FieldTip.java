/* Stand-in for the form platform: a tip shown at a field; a successful one clears the field's error tip. */
package kd.bos.form;

public class FieldTip {
    private String fieldKey;
    private String tip;
    private boolean success;

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getTip() {
        return tip;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
