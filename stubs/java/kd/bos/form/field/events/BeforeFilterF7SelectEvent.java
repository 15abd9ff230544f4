/* Stand-in for the form platform: the picker of a list's filter field is about to open; plug-ins may narrow it. */
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class BeforeFilterF7SelectEvent extends EventObject {
    private final String fieldName;
    private final List<QFilter> customQFilters = new ArrayList<>();

    public BeforeFilterF7SelectEvent(Object source, String fieldName) {
        super(source);
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    public void addCustomQFilter(QFilter filter) {
        customQFilters.add(filter);
    }
}
