/* Stand-in for the form platform: an item (an operation the user may click) of an operation column. */
package kd.bos.form.operatecol;

public class OperationColItem {
    private final String operationKey;
    private boolean visible;

    public OperationColItem(String operationKey, boolean visible) {
        this.operationKey = operationKey;
        this.visible = visible;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
