/* Stand-in for the form platform: an inner join of two data sets on equal key columns, then the selected columns. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final List<String[]> keys = new ArrayList<>();
    private String[] leftFields;
    private String[] rightFields = new String[0];

    JoinDataSet(DataSet left, DataSet right) {
        this.left = left;
        this.right = right;
    }

    public JoinDataSet on(String leftField, String rightField) {
        keys.add(new String[] {leftField.trim().toLowerCase(), rightField.trim().toLowerCase()});
        return this;
    }

    /** Fields named from either side; a name the left side holds is read from the left. */
    public JoinDataSet select(String[] fields) {
        this.leftFields = fields;
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    public DataSet finish() {
        List<Object[]> leftRows = left.remaining();
        List<Object[]> rightRows = right.remaining();
        List<String> columns = new ArrayList<>();
        List<int[]> sources = new ArrayList<>();
        for (String f : leftFields) {
            String name = f.trim().toLowerCase();
            int i = left.columns().indexOf(name);
            sources.add(i >= 0 ? new int[] {0, i} : new int[] {1, right.index(name)});
            columns.add(name);
        }
        for (String f : rightFields) {
            String name = f.trim().toLowerCase();
            sources.add(new int[] {1, right.index(name)});
            columns.add(name);
        }
        List<Object[]> rows = new ArrayList<>();
        for (Object[] l : leftRows) {
            for (Object[] r : rightRows) {
                boolean match = true;
                for (String[] key : keys) {
                    Object a = l[left.index(key[0])];
                    Object b = r[right.index(key[1])];
                    match &= a != null && b != null && Objects.equals(a.toString(), b.toString());
                }
                if (match) {
                    Object[] row = new Object[sources.size()];
                    for (int i = 0; i < row.length; i++) {
                        int[] s = sources.get(i);
                        row[i] = (s[0] == 0 ? l : r)[s[1]];
                    }
                    rows.add(row);
                }
            }
        }
        return new DataSet(columns, rows);
    }
}
