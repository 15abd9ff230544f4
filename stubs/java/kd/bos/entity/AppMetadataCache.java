/* Stand-in for the form platform: app metadata, read from the platform's app table (t_meta_bizapp). */
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class AppMetadataCache {
    /** The app with this number, or null when there is none. */
    public static AppInfo getAppInfo(String appNumber) {
        return DB.query(DBRoute.meta, "select fid, fname from t_meta_bizapp where fnumber = ?", new Object[] {appNumber},
            rs -> rs.next() ? new AppInfo(rs.getString(1), appNumber, new LocaleString(rs.getString(2))) : null);
    }

    public static AppInfo getAppInfoByNumber(String appNumber) {
        return getAppInfo(appNumber);
    }

    /** The menu with this id of the app with this number (menus: t_meta_appmenu), or null when there is none. */
    public static AppMenuInfo getAppMenuInfoByAppNumAndMenuId(String appNumber, String menuId) {
        return DB.query(DBRoute.meta, "select m.fid from t_meta_appmenu m"
                + " join t_meta_bizapp a on a.fid = m.fappid where a.fnumber = ? and m.fid = ?", new Object[] {appNumber, menuId},
            rs -> rs.next() ? new AppMenuInfo(rs.getString(1)) : null);
    }
}
