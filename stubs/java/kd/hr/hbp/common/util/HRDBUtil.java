/* Stand-in for the HR base platform: runs SQL on the stand-in database. */
package kd.hr.hbp.common.util;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;

public class HRDBUtil {
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return DB.query(route, sql, params, handler);
    }
}
