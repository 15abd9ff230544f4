/* Stand-in for the HR base platform: extension point of the role field chooser, which narrows the fields offered. */
package kd.hr.hbp.business.extpoint.permission.role;

import kd.bos.list.ListShowParameter;

public interface IRoleFieldChoosePlugin {
    default void filterField(String entityNum, ListShowParameter fsp) {
    }
}
