/* Stand-in for the HR base platform: extension point of a role's data-permission dimensions. */
package kd.hr.hbp.business.extpoint.permission.role;

import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;

public interface IRoleDimF7CustomFilterPlugin {
    /** Whether the dimension's "not limit" checkbox stays enabled; the caller honours only a false. */
    default Boolean enableNotLimitCheckBox(String hrBuCaFunc, String dimId, boolean enable) {
        return enable;
    }

    default List<TreeNode> postProcessTreeNode(List<TreeNode> nodes, Map<String, Object> params) {
        return nodes;
    }
}
