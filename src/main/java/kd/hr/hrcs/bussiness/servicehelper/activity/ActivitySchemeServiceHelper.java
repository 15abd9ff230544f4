package kd.hr.hrcs.bussiness.servicehelper.activity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Description:活动方案服务
 */
public class ActivitySchemeServiceHelper {

    private static final HRBaseServiceHelper SERVICE_HELPER = new HRBaseServiceHelper("hrcs_activityscheme");

    /**
     * The activity scheme of this number and version, with its actschemeentry narrowed to the rows
     * of one activity, or null when there is no such scheme.
     */
    public static DynamicObject getByNumberAndVersionAndActivityId(String selectProperties, String number,
            String version, long activityId) {
        DynamicObject scheme = SERVICE_HELPER.queryOne(selectProperties,
                new QFilter[]{new QFilter("number", "=", number), new QFilter("version", "=", version)});
        if (scheme != null) {
            scheme.getDynamicObjectCollection("actschemeentry").removeIf(entry -> entry.getLong("activity") != activityId);
        }
        return scheme;
    }
}
