/* Stand-in for the form platform: runs SQL with parameters on the stand-in H2 database. */
package kd.bos.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.runner.H2;
import kd.bos.runner.Store;

public class DB {
    /**
     * The route arguments of the methods below are never used: every statement runs on the one H2
     * connection, whereas the platform runs it on the database its route names.
     */
    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement st = H2.connection().prepareStatement(sql);
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                st.setObject(i + 1, params[i]);
            }
        }
        return st;
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement st = prepare(sql, params)) {
            return st.execute();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement st = prepare(sql, params)) {
            return st.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement st = prepare(sql, params); ResultSet rs = st.executeQuery()) {
            return handler.handle(rs);
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    /** Reads the query's rows into an in-memory DataSet; columns are named by their lower-case labels. */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, rs -> {
            ResultSetMetaData meta = rs.getMetaData();
            List<String> columns = new ArrayList<>();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                columns.add(meta.getColumnLabel(i).toLowerCase());
            }
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[columns.size()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                rows.add(row);
            }
            return new DataSet(columns, rows);
        });
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static long genLongId(String table) {
        return Store.get().genId();
    }
}
