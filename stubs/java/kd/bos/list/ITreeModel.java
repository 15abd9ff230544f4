/* Stand-in for the form platform: the tree of a tree list: its root and the current node. */
package kd.bos.list;

import kd.bos.entity.tree.TreeNode;

public interface ITreeModel {
    TreeNode getRoot();

    void setRoot(TreeNode root);

    String getCurrentNodeId();

    void setCurrentNodeId(String nodeId);
}
