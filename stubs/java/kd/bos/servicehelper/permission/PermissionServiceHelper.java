/*
 * Stand-in for the form platform: permission checks, answered from the grants stored as rows of
 * perm_grant (user, app, entity, permitem) that a script seeds with "data". No grant, no right.
 */
package kd.bos.servicehelper.permission;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {
    public static boolean checkPermission(long userId, String appId, String entityNum, String permItemId) {
        return QueryServiceHelper.exists("perm_grant", new QFilter[]{new QFilter("user", "=", userId),
                new QFilter("app", "=", appId), new QFilter("entity", "=", entityNum), new QFilter("permitem", "=", permItemId)});
    }
}
