package kd.hr.hrcs.bussiness.servicehelper.perm;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Description:HR权限服务
 */
public class HRPermServiceHelper {

    /**
     * The lowest level of the admin groups the current user belongs to (1 is the top); -1 when
     * the user is in no admin group.
     */
    public static long getUserGroupMinLevel() {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("perm_useradmingroup");
        DynamicObject[] rows = helper.query("usergroup.level",
                new QFilter[]{new QFilter("user", "=", RequestContext.get().getCurrUserId())});
        long min = -1L;
        for (DynamicObject row : rows) {
            long level = row.getLong("usergroup.level");
            if (min == -1L || level < min) {
                min = level;
            }
        }
        return min;
    }

    /** The orgs of the current user's permission files. */
    public static List<Long> getUserPermFile() {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_userpermfile");
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject row : helper.queryOriginalArray("org.id",
                new QFilter[]{new QFilter("user", "=", RequestContext.get().getCurrUserId())})) {
            orgIds.add(row.getLong("org.id"));
        }
        return orgIds;
    }
}
