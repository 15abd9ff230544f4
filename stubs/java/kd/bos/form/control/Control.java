/* Stand-in for the form platform: a control of a form, made from the form's metadata. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;

/**
 * Keeps key, view and click listeners; click notifies a copy of the listener list, and getModel
 * needs a view set.
 */
public class Control {
    protected String key;
    protected IFormView view;
    private final List<ClickListener> clickListeners = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    /** The user clicks the control. */
    public void click() {
        EventObject e = new EventObject(this);
        for (ClickListener l : new ArrayList<>(clickListeners)) {
            l.click(e);
        }
    }

    protected void log(String text) {
        kd.bos.runner.Log.add(view, key + " " + text);
    }
}
