/* Stand-in for the form platform: the sort the user set on an entry grid's column. */
package kd.bos.entity.property.entryfilter;

public class EntrySortItemInfo {
    private String sortColumnName;
    private int sortStyle;

    public String getSortColumnName() {
        return sortColumnName;
    }

    public void setSortColumnName(String sortColumnName) {
        this.sortColumnName = sortColumnName;
    }

    /** 0 none, 1 ascending, 2 descending. */
    public int getSortStyle() {
        return sortStyle;
    }

    public void setSortStyle(int sortStyle) {
        this.sortStyle = sortStyle;
    }
}
