package kd.hr.hrcs.bussiness.service.perm;

import kd.hr.hrcs.bussiness.servicehelper.perm.RoleServiceHelper;

/**
 * Description:HR权限缓存管理
 */
public class HRPermCacheMgr {

    /** Clears the permission caches of the app, so that the next check reads the saved permissions. */
    public static void clearAllCache() {
        RoleServiceHelper.removeOperationRuleCache();
    }
}
