/* Stand-in for the form platform: a control being looked up; a plug-in may hand back another one. */
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.control.Control;

public class OnGetControlArgs extends EventObject {
    private final String key;
    private Control control;

    public OnGetControlArgs(Object source, String key, Control control) {
        super(source);
        this.key = key;
        this.control = control;
    }

    public String getKey() {
        return key;
    }

    public Control getControl() {
        return control;
    }

    public void setControl(Control control) {
        this.control = control;
    }
}
