/* Stand-in for the form platform: an operation about to run; a plug-in may cancel it. */
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeDoOperationEventArgs extends EventObject {
    private boolean cancel;

    public BeforeDoOperationEventArgs(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
