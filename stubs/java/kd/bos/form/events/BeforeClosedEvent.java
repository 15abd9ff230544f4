/* Stand-in for the form platform: a form is about to close; a plug-in may cancel. */
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeClosedEvent extends EventObject {
    private boolean cancel;
    private boolean checkDataChange = true;

    public BeforeClosedEvent(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public void setCheckDataChange(boolean checkDataChange) {
        this.checkDataChange = checkDataChange;
    }

    public boolean isCheckDataChange() {
        return checkDataChange;
    }
}
