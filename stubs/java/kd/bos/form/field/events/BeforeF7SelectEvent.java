/* Stand-in for the form platform: a reference field's picker about to open; listeners may narrow or cancel it. */
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;

public class BeforeF7SelectEvent extends EventObject {
    private final IDataEntityProperty property;
    private final int row;
    private final FormShowParameter formShowParameter;
    private final List<QFilter> customQFilters = new ArrayList<>();
    private boolean cancel;

    public BeforeF7SelectEvent(Object source, IDataEntityProperty property, int row, FormShowParameter formShowParameter) {
        super(source);
        this.property = property;
        this.row = row;
        this.formShowParameter = formShowParameter;
    }

    /** The field whose picker opens. */
    public IDataEntityProperty getProperty() {
        return property;
    }

    public int getRow() {
        return row;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
