/* Stand-in for the HR base platform: the extension point of a role's member assignment. */
package kd.hr.hbp.business.extpoint.permission.role;

import kd.bos.list.ListShowParameter;

public interface IRoleAssignMemCusPlugin {
    /** Narrows the permission-file picker before it opens. */
    default void customPermFileF7(ListShowParameter listShowParameter) {
    }
}
