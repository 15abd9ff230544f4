/* Stand-in for the HR base platform: the apps of the HR clouds, from the stand-in store (bos_devportal_bizapp). */
package kd.hr.hbp.business.servicehelper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.Store;

public class HRAppServiceHelper {
    /** Ids of the apps of the HR clouds; apps that extend another (masterid set) only when asked. */
    public static Set<String> getAllHRAppIds(boolean includeExtApps) {
        Set<String> ids = new HashSet<>();
        for (DynamicObject app : Store.get().query("bos_devportal_bizapp", new QFilter("bizcloud", "in", HRCloudServiceHelper.getAllHRPermCloudOrderByAsc()))) {
            if (includeExtApps || app.getString("masterid") == null || app.getString("masterid").isEmpty()) {
                ids.add(app.getString("id"));
            }
        }
        return ids;
    }
}
