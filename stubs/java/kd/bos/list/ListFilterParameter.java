/* Stand-in for the form platform: the filters a list form opens with. */
package kd.bos.list;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter implements Serializable {
    private final List<QFilter> qFilters = new ArrayList<>();
    private QFilter filter;

    public QFilter getFilter() {
        return filter;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    @Override
    public String toString() {
        List<QFilter> all = new ArrayList<>(qFilters);
        if (filter != null) {
            all.add(filter);
        }
        return all.toString();
    }
}
