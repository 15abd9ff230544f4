/*
 * Stand-in for the form platform: the filters and sorts the user set on an entry grid whose
 * filtering and sorting run on the server; the host keeps it in the page cache under
 * "entryQueryParam.<entry>".
 */
package kd.bos.entity.property.entryfilter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.filter.FilterCondition;

public class EntryQueryParam {
    private List<EntryFilterItemInfo> filterItems = new ArrayList<>();
    private List<EntrySortItemInfo> sortItems = new ArrayList<>();

    public List<EntryFilterItemInfo> getFilterItems() {
        return filterItems;
    }

    public void setFilterItems(List<EntryFilterItemInfo> filterItems) {
        this.filterItems = filterItems;
    }

    public List<EntrySortItemInfo> getSortItems() {
        return sortItems;
    }

    public void setSortItems(List<EntrySortItemInfo> sortItems) {
        this.sortItems = sortItems;
    }

    public FilterCondition buildFilterCondition() {
        return new FilterCondition(filterItems);
    }
}
