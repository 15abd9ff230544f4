/* Stand-in for the HR base platform: extension point of role field permissions, which narrows the entities offered per app. */
package kd.hr.hbp.business.extpoint.permission.role;

import java.util.List;
import java.util.Map;

public interface IRoleFieldPermPlugin {
    default Map<String, List<String>> getFilterEntityMap(Map<String, List<String>> originEntityMap) {
        return originEntityMap;
    }
}
