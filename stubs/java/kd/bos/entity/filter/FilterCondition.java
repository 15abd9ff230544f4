/* Stand-in for the form platform: filter rows (field, comparison, value) that a FilterBuilder turns into QFilters. */
package kd.bos.entity.filter;

import java.util.List;

import kd.bos.entity.property.entryfilter.EntryFilterItemInfo;

public class FilterCondition {
    private final List<EntryFilterItemInfo> filterRows;

    public FilterCondition(List<EntryFilterItemInfo> filterRows) {
        this.filterRows = filterRows;
    }

    public List<EntryFilterItemInfo> getFilterRows() {
        return filterRows;
    }
}
