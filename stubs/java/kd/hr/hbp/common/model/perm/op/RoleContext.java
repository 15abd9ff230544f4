/* Stand-in for the HR base platform: named values handed along a role operation. */
package kd.hr.hbp.common.model.perm.op;

import java.util.HashMap;
import java.util.Map;

public class RoleContext {
    private final Map<String, String> values = new HashMap<>();

    public void putString(String key, String value) {
        values.put(key, value);
    }

    public String getString(String key) {
        return values.get(key);
    }
}
