/*
 * Stand-in for the form platform: a data set, a plain in-memory list of rows with named columns
 * (lower case), read once from the start like a cursor.
 */
package kd.bos.algo;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.runner.H2;
import kd.bos.runner.Values;

public class DataSet implements Iterator<Row>, AutoCloseable {
    private final List<String> columns;
    private final List<Object[]> rows;
    private int cursor;

    public DataSet(List<String> columns, List<Object[]> rows) {
        this.columns = columns;
        this.rows = rows;
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        return new Row(columns, rows.get(cursor++));
    }

    @Override
    public void close() {
        cursor = rows.size();
    }

    private static int tempTables;

    List<String> columns() {
        return columns;
    }

    int index(String column) {
        int i = columns.indexOf(column.trim().toLowerCase());
        if (i < 0) {
            throw new IllegalArgumentException("no column " + column + " in " + columns);
        }
        return i;
    }

    /** The rows not read yet; reading them here uses the data set up, as the platform's operators do. */
    List<Object[]> remaining() {
        List<Object[]> rest = new ArrayList<>(rows.subList(cursor, rows.size()));
        cursor = rows.size();
        return rest;
    }

    public DataSet copy() {
        return new DataSet(columns, new ArrayList<>(rows.subList(cursor, rows.size())));
    }

    public JoinDataSet join(DataSet other) {
        return new JoinDataSet(this, other);
    }

    public DataSet union(DataSet other) {
        List<Object[]> all = remaining();
        all.addAll(other.remaining());
        return new DataSet(columns, all);
    }

    /** Sorts by "column [asc|desc]" items. */
    public DataSet orderBy(String[] items) {
        Comparator<Object[]> order = (a, b) -> 0;
        for (String item : items) {
            String[] words = item.trim().split("\\s+");
            int i = index(words[0]);
            Comparator<Object[]> c = (a, b) -> Values.compare(a[i], b[i]);
            order = order.thenComparing(words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? c.reversed() : c);
        }
        List<Object[]> sorted = remaining();
        sorted.sort(order);
        return new DataSet(columns, sorted);
    }

    public DataSet where(String expression) {
        return filter(expression, null);
    }

    public DataSet filter(String expression) {
        return filter(expression, null);
    }

    /**
     * Keeps the rows that meet an SQL-like condition on the columns, evaluated by the stand-in
     * database; a name of the variables map stands for its value (a collection for in lists).
     */
    public DataSet filter(String expression, Map<String, Object> variables) {
        List<Object[]> rest = remaining();
        List<Object> params = new ArrayList<>();
        String condition = expression;
        if (variables != null) {
            StringBuilder sb = new StringBuilder();
            Matcher m = Pattern.compile("\\b\\w+\\b").matcher(expression);
            while (m.find()) {
                Object v = variables.get(m.group());
                if (v == null && !variables.containsKey(m.group())) {
                    continue;
                }
                Collection<?> values = v instanceof Collection ? (Collection<?>) v : null;
                m.appendReplacement(sb, values == null ? "?" : "(" + String.join(",", java.util.Collections.nCopies(Math.max(values.size(), 1), "?")) + ")");
                if (values == null) {
                    params.add(v);
                } else if (values.isEmpty()) {
                    params.add(null);
                } else {
                    params.addAll(values);
                }
            }
            m.appendTail(sb);
            condition = sb.toString();
        }
        String table = "ds_filter_" + (++tempTables);
        StringBuilder create = new StringBuilder("create local temporary table " + table + " (ds_row int");
        for (String c : columns) {
            create.append(", ").append(c).append(" varchar");
        }
        try (Statement st = H2.connection().createStatement()) {
            st.execute(create.append(')').toString());
            try (PreparedStatement insert = H2.connection().prepareStatement("insert into " + table + " values (?"
                    + ", ?".repeat(columns.size()) + ")")) {
                for (int r = 0; r < rest.size(); r++) {
                    insert.setInt(1, r);
                    for (int i = 0; i < columns.size(); i++) {
                        Object v = rest.get(r)[i];
                        insert.setObject(i + 2, v == null ? null : v.toString());
                    }
                    insert.executeUpdate();
                }
            }
            List<Object[]> kept = new ArrayList<>();
            try (PreparedStatement q = H2.connection().prepareStatement("select ds_row from " + table + " where "
                    + condition + " order by ds_row")) {
                for (int i = 0; i < params.size(); i++) {
                    q.setObject(i + 1, params.get(i) == null ? null : params.get(i).toString());
                }
                try (ResultSet rs = q.executeQuery()) {
                    while (rs.next()) {
                        kept.add(rest.get(rs.getInt(1)));
                    }
                }
            }
            st.execute("drop table " + table);
            return new DataSet(columns, kept);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
