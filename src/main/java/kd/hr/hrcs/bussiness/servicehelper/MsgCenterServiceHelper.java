package kd.hr.hrcs.bussiness.servicehelper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Description:消息中心的公共服务
 */
public class MsgCenterServiceHelper {

    /** The message publisher with its API rows, or null when there is none with this id. */
    public static DynamicObject getPubDyById(long id) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_msgpublisher");
        return helper.isExists(id) ? helper.loadSingle(id) : null;
    }

    /** Ids of the apps that a business type is linked to (hbss_appbusinesstype): the apps that may subscribe. */
    public static Set<String> getRelationNotNullApp() {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbss_appbusinesstype");
        Set<String> appIds = new HashSet<>(16);
        for (DynamicObject relation : helper.queryOriginalCollection("app.id",
                new QFilter[] {new QFilter("businesstype", "is not null", null)})) {
            appIds.add(relation.getString("app.id"));
        }
        return appIds;
    }

    /** Narrows the consumer-app picker to the apps that may subscribe. */
    public static void setAppFilter(ListShowParameter showParameter) {
        showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", getRelationNotNullApp()));
    }
}
