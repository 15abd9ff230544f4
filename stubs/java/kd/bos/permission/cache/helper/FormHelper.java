/* Stand-in for the form platform: entity numbers and names from the stored bos_entityobject rows. */
package kd.bos.permission.cache.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;

public class FormHelper {
    public static Map<String, String> getAllEntityNameMap(String lang) {
        Map<String, String> map = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_entityobject", "number,name", null)) {
            map.put(row.getString("number"), row.getString("name"));
        }
        return map;
    }
}
