package kd.hr.hrcs.bussiness.service.perm;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Description:权限变化通知：记录要提示的员工（hrcs_permnotify）
 */
public class PermNotifyService {

    /** Tells the user that their permission changed. */
    public static void notifyUser(Long userId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_permnotify");
        DynamicObject notice = helper.generateEmptyDynamicObject();
        notice.set("user", userId);
        notice.set("notifytime", new Date());
        helper.saveOne(notice);
    }

    /** Tells every member of the role (hrcs_userrolerelat) that their permission changed. */
    public static void notifyAll(String roleId) {
        for (DynamicObject relat : new HRBaseServiceHelper("hrcs_userrolerelat").query("user",
                new QFilter[]{new QFilter("role", "=", roleId)})) {
            notifyUser(relat.getLong("user.id"));
        }
    }

    /** Tells the role's members whose assignment has the data property (dataproperty) that their permission changed. */
    public static void notifyByDataProperty(String roleId, String dataProperty) {
        for (DynamicObject relat : new HRBaseServiceHelper("hrcs_userrolerelat").query("user",
                new QFilter[]{new QFilter("role", "=", roleId), new QFilter("dataproperty", "=", dataProperty)})) {
            notifyUser(relat.getLong("user.id"));
        }
    }
}
