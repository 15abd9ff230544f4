package kd.hr.hrcs.bussiness.servicehelper.perm.dimension;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Description:权限项关联服务
 */
public class PermRelateServiceHelper {

    /** Permission item ids to numbers and numbers to ids, in one map. */
    public static Map<String, String> queryPermItems() {
        Map<String, String> result = new HashMap<>(16);
        for (DynamicObject item : QueryServiceHelper.query("perm_permitem", "id,number", null)) {
            result.put(item.getString("id"), item.getString("number"));
            result.put(item.getString("number"), item.getString("id"));
        }
        return result;
    }

    /** App id to entity number to the numbers of the permission items controlled independently (hrcs_independentperm). */
    public static Map<String, Map<String, List<String>>> queryAllIndependentPerm() {
        Map<String, Map<String, List<String>>> result = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("hrcs_independentperm", "bizapp,entitytype,permitem", null)) {
            result.computeIfAbsent(row.getString("bizapp"), k -> new HashMap<>(16))
                .computeIfAbsent(row.getString("entitytype"), k -> new ArrayList<>()).add(row.getString("permitem"));
        }
        return result;
    }
}
