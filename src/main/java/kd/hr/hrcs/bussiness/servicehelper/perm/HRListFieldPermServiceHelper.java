/*
 * Reads a role's field permission rows from hrcs_rolefieldperm and groups them into one
 * UserRoleFieldPermInfo per app and entity pair, each holding a list of maps with "field" and
 * "permType".
 */
package kd.hr.hrcs.bussiness.servicehelper.perm;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hrcs.bussiness.md.UserRoleFieldPermInfo;

/**
 * Description:角色字段权限服务
 */
public class HRListFieldPermServiceHelper {

    /**
     * The role's field permissions (hrcs_rolefieldperm), keyed by appId@entityNumber; the app and
     * entity, when given, narrow them.
     */
    public static Map<String, UserRoleFieldPermInfo> getRoleFieldPermInfoFromDatabase(String appId, String entityNum,
            String roleId) {
        // The role filter always applies; a null appId or entityNum leaves that side open, so with
        // both null every app and entity of the role comes back.
        QFilter filter = new QFilter("role", "=", roleId);
        if (appId != null) {
            filter.and(new QFilter("bizapp", "=", appId));
        }
        if (entityNum != null) {
            filter.and(new QFilter("entitytype", "=", entityNum));
        }
        // Groups keep the order in which their first row arrives from the query.
        Map<String, UserRoleFieldPermInfo> result = new LinkedHashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("hrcs_rolefieldperm", "bizapp,entitytype,field,permtype",
                new QFilter[] {filter})) {
            // App "1001" with entity "hrcs_role" gives the key "1001@hrcs_role"; every row with
            // that key adds to the same info.
            String key = row.getString("bizapp") + "@" + row.getString("entitytype");
            UserRoleFieldPermInfo info = result.computeIfAbsent(key, k -> new UserRoleFieldPermInfo());
            // For later rows of a key these setters write the same values again, since both values
            // make up the key.
            info.setAppId(row.getString("bizapp"));
            info.setEntityNum(row.getString("entitytype"));
            Map<String, String> fieldPerm = new HashMap<>(2);
            fieldPerm.put("field", row.getString("field"));
            fieldPerm.put("permType", row.getString("permtype"));
            info.getFieldPermModelList().add(fieldPerm);
        }
        return result;
    }
}
