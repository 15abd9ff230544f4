/* Stand-in for the form platform: a list's filter panel is being set up; plug-ins may add columns. */
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitArgs extends EventObject {
    private final List<FilterColumn> fastFilterColumns = new ArrayList<>();

    public FilterContainerInitArgs(Object source) {
        super(source);
    }

    public List<FilterColumn> getFastFilterColumns() {
        return fastFilterColumns;
    }
}
