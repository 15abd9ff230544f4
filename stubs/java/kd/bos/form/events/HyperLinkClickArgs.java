/* Stand-in for the form platform: a click on a hyperlink cell of a list; a plug-in may cancel its default handling. */
package kd.bos.form.events;

import java.util.EventObject;

public class HyperLinkClickArgs extends EventObject {
    private final String fieldName;
    private final int rowIndex;
    private boolean cancel;

    public HyperLinkClickArgs(Object source, String fieldName, int rowIndex) {
        super(source);
        this.fieldName = fieldName;
        this.rowIndex = rowIndex;
    }

    public String getFieldName() {
        return fieldName;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
