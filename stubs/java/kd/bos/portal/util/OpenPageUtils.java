/* Stand-in for the form platform: opens pages of the portal. */
package kd.bos.portal.util;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

public class OpenPageUtils {
    /** Opens the form of an app's menu in a new tab of the main page; an unknown menu opens nothing. */
    public static void openMenu(IFormView view, String menuId, String appId) {
        String[] menu = DB.query(DBRoute.meta, "select fformid, fname from t_meta_appmenu where fid = ? and fappid = ?",
            new Object[] {menuId, appId}, rs -> rs.next() ? new String[] {rs.getString(1), rs.getString(2)} : null);
        if (menu == null) {
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(menu[0]);
        parameter.setCaption(menu[1]);
        parameter.setAppId(appId);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(parameter);
    }
}
