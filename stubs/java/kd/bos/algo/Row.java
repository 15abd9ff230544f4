/* Stand-in for the form platform: one row of a DataSet, read by column index or by column name. */
package kd.bos.algo;

import java.util.List;

public class Row {
    private final List<String> columns;
    private final Object[] values;

    public Row(List<String> columns, Object[] values) {
        this.columns = columns;
        this.values = values;
    }

    public Object get(String column) {
        int index = columns.indexOf(column.toLowerCase());
        if (index < 0) {
            throw new IllegalArgumentException("no column " + column + " in " + columns);
        }
        return values[index];
    }

    public String getString(int index) {
        Object v = values[index];
        return v == null ? null : v.toString();
    }

    public String getString(String column) {
        Object v = get(column);
        return v == null ? null : v.toString();
    }

    public Long getLong(String column) {
        Object v = get(column);
        return v == null ? null : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString());
    }
}
