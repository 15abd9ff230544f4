package kd.hr.hrcs.common.constants.perm;

import kd.bos.entity.tree.TreeNode;

/**
 * Description:权限树节点工具：节点 ID 以层级结尾（root#FIRST、#cloud、#app、#entity、#permItem）
 */
public class PermTreeUtil {

    private static final String[] LEVELS = {"#FIRST", "#cloud", "#app", "#entity", "#permItem"};

    /** A new node with the same parent, id and text, without children, so it can be added to another tree. */
    public static TreeNode copyNewTreeNode(TreeNode node) {
        TreeNode copy = new TreeNode(node.getParentid(), node.getId(), node.getText());
        copy.setIsOpened(node.getIsOpened());
        return copy;
    }

    /** The depth of a node from its id: root 0, cloud 1, app 2, entity 3, permission item 4. */
    public static int getTreeNodeLevel(String nodeId) {
        for (int i = 0; i < LEVELS.length; i++) {
            if (nodeId.endsWith(LEVELS[i])) {
                return i;
            }
        }
        return LEVELS.length;
    }
}
