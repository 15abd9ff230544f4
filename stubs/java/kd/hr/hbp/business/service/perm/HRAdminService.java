/* Stand-in for the HR base platform: whether the current user is an HR domain admin, i.e. belongs to an admin group. */
package kd.hr.hbp.business.service.perm;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class HRAdminService {
    public static boolean isHrAdmin() {
        return QueryServiceHelper.exists("perm_useradmingroup",
                new QFilter[]{new QFilter("user", "=", RequestContext.get().getCurrUserId())});
    }
}
