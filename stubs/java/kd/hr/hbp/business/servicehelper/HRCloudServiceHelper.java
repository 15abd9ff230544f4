/* Stand-in for the HR base platform: the HR clouds, read from the platform's cloud table (t_meta_bizcloud). */
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class HRCloudServiceHelper {
    /** Ids of the HR clouds that hold permissions, in their sequence order. */
    public static List<String> getAllHRPermCloudOrderByAsc() {
        return DB.query(DBRoute.meta, "select fid from t_meta_bizcloud order by fseq asc, fid asc", rs -> {
            List<String> ids = new ArrayList<>();
            while (rs.next()) {
                ids.add(rs.getString(1));
            }
            return ids;
        });
    }

    /** Ids of the HR clouds, in their sequence order. */
    public static List<String> getAllHRCommonCloudIdsSort() {
        return getAllHRPermCloudOrderByAsc();
    }

    public static List<String> getAllHRCloudId() {
        return getAllHRPermCloudOrderByAsc();
    }
}
