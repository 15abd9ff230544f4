/* Stand-in for the form platform: a list is about to fetch its rows; the plug-ins may add filters. */
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent extends EventObject {
    private final List<QFilter> customQFilters = new ArrayList<>();

    public SetFilterEvent(Object source) {
        super(source);
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    public void addCustomQFilter(QFilter filter) {
        customQFilters.add(filter);
    }
}
