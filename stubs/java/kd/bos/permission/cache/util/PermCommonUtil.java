/* Stand-in for the form platform: permission helpers. */
package kd.bos.permission.cache.util;

import kd.bos.algo.DataSet;

public class PermCommonUtil {
    /** The permission log is on when the system property perm.log.enable is true. */
    public static boolean isEnablePermLog() {
        return Boolean.getBoolean("perm.log.enable");
    }

    public static void closeDataSet(DataSet... dataSets) {
        if (dataSets == null) {
            return;
        }
        for (DataSet ds : dataSets) {
            if (ds != null) {
                ds.close();
            }
        }
    }
}
