/*
 * Stand-in for the form platform: the edit control of a reference field. The runner's "f7" step
 * opens its picker: the listeners may narrow or cancel it, then it opens as a host list form and
 * "return" sets the picked row into the field.
 */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class BasedataEdit extends FieldEdit {
    private QFilter qFilter;
    private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();
    private final List<Consumer<BeforeF7ViewDetailEvent>> viewDetailListeners = new ArrayList<>();

    /** A filter the picker always opens with. */
    public void setQFilter(QFilter qFilter) {
        this.qFilter = qFilter;
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        f7Listeners.add(listener);
    }

    public void addBeforeF7ViewDetailListener(Consumer<BeforeF7ViewDetailEvent> listener) {
        viewDetailListeners.add(listener);
    }

    public IDataEntityProperty getProperty() {
        return getModel().getDataEntityType().getProperty(key);
    }

    /** Opens the picker; returns its show parameter, or null when a listener cancelled it. */
    public ListShowParameter openPicker(int row) {
        DynamicProperty prop = getModel().getDataEntityType().getProperty(key);
        if (prop == null) {
            prop = ((kd.bos.runner.DataModel) getModel()).findProperty(key);
        }
        ListShowParameter p = ShowFormHelper.createShowListForm(prop.getRefEntity(), false, 0, true);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(this, prop, row, p);
        for (BeforeF7SelectListener l : new ArrayList<>(f7Listeners)) {
            l.beforeF7Select(e);
        }
        if (e.isCancel()) {
            log("picker cancelled");
            return null;
        }
        p.getListFilterParameter().getQFilters().addAll(e.getCustomQFilters());
        if (qFilter != null) {
            p.getListFilterParameter().getQFilters().add(qFilter);
        }
        return p;
    }
}
