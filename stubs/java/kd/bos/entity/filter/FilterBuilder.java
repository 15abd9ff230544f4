/* Stand-in for the form platform: turns a filter condition on an entity into QFilters, one a row; a list value compares with "in". */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.entryfilter.EntryFilterItemInfo;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
    private final FilterCondition condition;
    private final List<QFilter> qFilters = new ArrayList<>();

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.condition = condition;
    }

    public void buildFilter() {
        qFilters.clear();
        for (EntryFilterItemInfo row : condition.getFilterRows()) {
            String op = row.getValue() instanceof List ? "in" : row.getCompareType();
            qFilters.add(new QFilter(row.getPropName(), op, row.getValue()));
        }
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }
}
