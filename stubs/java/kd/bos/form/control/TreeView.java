/* Stand-in for the form platform: a tree control; the runner plays the user's clicks on it. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {
    private final List<TreeNode> roots = new ArrayList<>();
    private final TreeState treeState = new TreeState();
    private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();
    private final List<TreeNodeCheckListener> checkListeners = new ArrayList<>();
    private boolean multi;

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        clickListeners.add(listener);
    }

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        checkListeners.add(listener);
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    public TreeState getTreeState() {
        return treeState;
    }

    public void addNode(TreeNode node) {
        roots.add(node);
        log("addNode " + describe(node));
    }

    public void addNodes(List<TreeNode> nodes) {
        nodes.forEach(this::addNode);
    }

    public void deleteAllNodes() {
        roots.clear();
        log("deleteAllNodes");
    }

    public List<TreeNode> getRoots() {
        return roots;
    }

    public TreeNode findNode(String id) {
        for (TreeNode root : roots) {
            TreeNode found = root.getTreeNode(id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String describe(TreeNode node) {
        StringBuilder s = new StringBuilder(node.getId() + " " + node.getText());
        if (node.getChildren() != null && !node.getChildren().isEmpty()) {
            s.append(" [");
            for (TreeNode child : node.getChildren()) {
                s.append(child == node.getChildren().get(0) ? "" : ", ").append(describe(child));
            }
            s.append(']');
        }
        return s.toString();
    }

    private Map<String, Object> nodeMap(String id) {
        TreeNode node = findNode(id);
        Map<String, Object> map = new HashMap<>();
        map.put("id", id);
        map.put("text", node == null ? null : node.getText());
        map.put("parentid", node == null ? null : node.getParentid());
        map.put("isParent", node != null && node.getChildren() != null && !node.getChildren().isEmpty());
        return map;
    }

    /** The user clicks a node: it gets the focus and is selected (added to the selection in multi mode). */
    public void clickNode(String id) {
        Map<String, Object> node = nodeMap(id);
        treeState.setFocusNode(node);
        if (!multi) {
            treeState.getSelectedNodes().clear();
        }
        treeState.getSelectedNodes().removeIf(n -> id.equals(n.get("id")));
        treeState.getSelectedNodes().add(node);
        TreeNodeEvent e = new TreeNodeEvent(this, node.get("parentid"), id);
        for (TreeNodeClickListener l : new ArrayList<>(clickListeners)) {
            l.treeNodeClick(e);
        }
    }

    /** The user double-clicks a node: the click comes first, then the double click. */
    public void doubleClickNode(String id) {
        clickNode(id);
        TreeNodeEvent e = new TreeNodeEvent(this, treeState.getFocusNode().get("parentid"), id);
        for (TreeNodeClickListener l : new ArrayList<>(clickListeners)) {
            l.treeNodeDoubleClick(e);
        }
    }

    public void checkNode(String id, boolean checked) {
        Map<String, Object> node = nodeMap(id);
        treeState.getCheckedNodes().removeIf(n -> id.equals(n.get("id")));
        if (checked) {
            treeState.getCheckedNodes().add(node);
        }
        TreeNodeCheckEvent e = new TreeNodeCheckEvent(this, node.get("parentid"), id, checked);
        for (TreeNodeCheckListener l : new ArrayList<>(checkListeners)) {
            l.treeNodeCheck(e);
        }
    }
}
