/* Stand-in for the form platform: the user opens the detail of a reference field's value; a listener may cancel the default page. */
package kd.bos.form.field.events;

import java.util.EventObject;

public class BeforeF7ViewDetailEvent extends EventObject {
    private final int rowKey;
    private boolean cancel;

    public BeforeF7ViewDetailEvent(Object source, int rowKey) {
        super(source);
        this.rowKey = rowKey;
    }

    public int getRowKey() {
        return rowKey;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
