/*
 * Stand-in for the form platform: the edit control of a reference field. The runner's "f7" step
 * opens its picker: the listeners may narrow or cancel it, then it opens as a host list form and
 * "return" sets the picked row into the field.
 */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        f7Listeners.add(listener);
    }

    /** Opens the picker; returns its show parameter, or null when a listener cancelled it. */
    public ListShowParameter openPicker(int row) {
        DynamicProperty prop = getModel().getDataEntityType().getProperty(key);
        String entity = prop == null ? key : prop.getRefEntity();
        ListShowParameter p = ShowFormHelper.createShowListForm(entity, false, 0, true);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(this, key, row, p);
        for (BeforeF7SelectListener l : new ArrayList<>(f7Listeners)) {
            l.beforeF7Select(e);
        }
        if (e.isCancel()) {
            log("picker cancelled");
            return null;
        }
        p.getListFilterParameter().getQFilters().addAll(e.getCustomQFilters());
        return p;
    }
}
