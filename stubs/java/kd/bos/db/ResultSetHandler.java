/* Stand-in for the form platform: reads a query's result set. */
package kd.bos.db;

import java.sql.ResultSet;

@FunctionalInterface
public interface ResultSetHandler<T> {
    T handle(ResultSet rs) throws Exception;
}
