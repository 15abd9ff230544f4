/*
 * Caches a role's function permissions and links entities to the business functions that their
 * entity controls set apart. setAssignedAppEntity reads the role's permission detail rows by SQL
 * and hands them to PermPageCacheUtil as a list of maps. getAllEntitySpecFunc builds an entity
 * number to function id map from hrcs_entityctrl. reloadAssignedBuCaFunc walks the app nodes of
 * the role's tree and looks up each entity in that map. It groups the functions found by cloud,
 * and it stores an entity to app to function map in the cache.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;

/**
 * Description:角色功能权限
 */
public class HRRoleFunctionPermHelper {

    /** Caches the role's function permissions (entityNumber, appId, permItemId) in the view's page cache. */
    public static void setAssignedAppEntity(IFormView view, String roleId) {
        // Joins each role permission header to its detail rows by fid; the role id is the only
        // bound parameter.
        String sql = "SELECT rolepd.fentitytypeid, rolepd.fbizappid, rolepd.fpermitemid FROM t_perm_roleperm rolep "
            + "INNER JOIN t_perm_rolepermdetial rolepd ON (rolepd.fid = rolep.fid) WHERE rolep.froleid = ?";
        // Columns are read by position in select order: entity type, app, permission item. A role
        // with no rows yields an empty list, which is still passed to the cache.
        List<Map<String, String>> funcPermDataList = DB.query(DBRoute.permission, sql, new Object[]{roleId}, rs -> {
            List<Map<String, String>> rows = new ArrayList<>();
            while (rs.next()) {
                Map<String, String> row = new HashMap<>(4);
                row.put("entityNumber", rs.getString(1));
                row.put("appId", rs.getString(2));
                row.put("permItemId", rs.getString(3));
                rows.add(row);
            }
            return rows;
        });
        new PermPageCacheUtil(view.getPageCache()).updateFuncPermDataList(funcPermDataList);
    }

    /** Entity number to the business function its entity control (hrcs_entityctrl) sets apart. */
    public static Map<String, Long> getAllEntitySpecFunc() {
        Map<String, Long> result = new HashMap<>(16);
        // Only controls with a function id above 0 are read; if two rows share an entity, the
        // later one wins.
        for (DynamicObject row : QueryServiceHelper.query("hrcs_entityctrl", "entitytype,bucafunc",
                new QFilter[]{new QFilter("bucafunc", ">", 0L)})) {
            result.put(row.getString("entitytype"), row.getLong("bucafunc"));
        }
        return result;
    }

    /**
     * Cloud id to the business functions of the entities in the role's tree, from the entity
     * controls; the entity number to app id to function map goes to the cache as well.
     */
    public static Map<String, Set<String>> reloadAssignedBuCaFunc(Map<String, Map<String, String>> nodeMap,
            Map<String, Map<String, String>> parentMap, PermPageCacheUtil permPageCacheUtil) {
        Map<String, Long> entitySpecFunc = getAllEntitySpecFunc();
        Map<String, Set<String>> cloudBuCaFunc = new HashMap<>(16);
        Map<String, Map<String, String>> entityBuCaFuncMap = new HashMap<>(16);
        for (Map.Entry<String, Map<String, String>> app : nodeMap.entrySet()) {
            // Only keys ending in "#app" are app nodes; other nodes, and apps with no entity map,
            // are skipped.
            if (!app.getKey().endsWith("#app") || app.getValue() == null) {
                continue;
            }
            Map<String, String> appInfo = parentMap.get(app.getKey());
            // An app with no parentMap entry has no known cloud, so it is skipped.
            if (appInfo == null) {
                continue;
            }
            // The cloud id is the app's parentId up to the first '#', and the app id is the app
            // key up to it; a parentId with no '#' gives indexOf -1, and substring throws.
            String cloudId = appInfo.get("parentId").substring(0, appInfo.get("parentId").indexOf('#'));
            String appId = app.getKey().substring(0, app.getKey().indexOf('#'));
            for (String entityNodeId : app.getValue().keySet()) {
                // Entity node ids have the form "dentity|entityNum@app#entity", so
                // "x|hrcs_role@1001#entity" yields "hrcs_role".
                String entityNum = entityNodeId.substring(entityNodeId.indexOf('|') + 1, entityNodeId.indexOf('@'));
                Long buCaFunc = entitySpecFunc.get(entityNum);
                if (buCaFunc != null) {
                    // The set drops a function repeated within a cloud; ids are kept as strings.
                    cloudBuCaFunc.computeIfAbsent(cloudId, k -> new HashSet<>()).add(buCaFunc.toString());
                    entityBuCaFuncMap.computeIfAbsent(entityNum, k -> new HashMap<>(2)).put(appId, buCaFunc.toString());
                }
            }
        }
        // The map is cached even when empty, so an earlier map for the role is replaced.
        permPageCacheUtil.setEntityBuCaFuncMap(entityBuCaFuncMap);
        return cloudBuCaFunc;
    }
}
