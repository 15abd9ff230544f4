/* Stand-in for the form platform: a tree control; the runner plays the user's clicks on it. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;

public class TreeView extends Control {
    private final List<TreeNode> roots = new ArrayList<>();
    private final TreeState treeState = new TreeState();
    private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();
    private final List<TreeNodeCheckListener> checkListeners = new ArrayList<>();
    private final List<TreeNodeQueryListener> queryListeners = new ArrayList<>();
    private boolean multi;

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        clickListeners.add(listener);
    }

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        checkListeners.add(listener);
    }

    public void addTreeNodeQueryListener(TreeNodeQueryListener listener) {
        queryListeners.add(listener);
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    public TreeState getTreeState() {
        return treeState;
    }

    /** Adds a node under its parent when the tree holds the parent, else as a root. */
    public void addNode(TreeNode node) {
        TreeNode parent = findNode(node.getParentid());
        if (parent != null) {
            if (parent.getChildren() == null) {
                parent.setChildren(new ArrayList<>());
            }
            parent.getChildren().removeIf(c -> c.getId().equals(node.getId()));
            parent.getChildren().add(node);
        } else {
            roots.add(node);
        }
        log("addNode " + describe(node));
    }

    public void addNodes(List<TreeNode> nodes) {
        nodes.forEach(this::addNode);
    }

    public void focusNode(TreeNode node) {
        treeState.setFocusNode(nodeMap(node.getId()));
        log("focusNode " + node.getId());
    }

    /** The user expands a node: the query listeners load its children. */
    public void expandNode(String id) {
        TreeNode node = findNode(id);
        TreeNodeEvent e = new TreeNodeEvent(this, node == null ? null : node.getParentid(), id);
        for (TreeNodeQueryListener l : new ArrayList<>(queryListeners)) {
            l.queryTreeNodeChildren(e);
        }
    }

    public void deleteAllNodes() {
        roots.clear();
        log("deleteAllNodes");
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
        map.put("isParent", node != null && node.getChildren() != null);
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

    /** The user checks or unchecks a node; a disabled node does not take it. */
    public void checkNode(String id, boolean checked) {
        TreeNode found = findNode(id);
        if (found != null && found.isDisabled()) {
            log("node " + id + " is disabled");
            return;
        }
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

    /** A plug-in clicks a node for the user: it is selected and the click listeners hear it. */
    public void treeNodeClick(String parentId, String nodeId) {
        log("treeNodeClick " + nodeId);
        clickNode(nodeId);
    }

    /** A plug-in checks nodes: no check event is raised. */
    public void checkNodes(List<String> nodeIds) {
        for (String id : nodeIds) {
            treeState.getCheckedNodes().removeIf(n -> id.equals(n.get("id")));
            treeState.getCheckedNodes().add(nodeMap(id));
        }
        log("checkNodes " + nodeIds);
    }

    /** A plug-in checks nodes, loaded or not, without their children: no check event is raised. */
    public void checkNodesWithoutChild(List<TreeNode> nodes) {
        checkNodes(nodes.stream().map(TreeNode::getId).collect(Collectors.toList()));
    }

    /** A plug-in unchecks nodes without their children: no check event is raised. */
    public void unCheckNodesWithoutChild(List<String> nodeIds) {
        treeState.getCheckedNodes().removeIf(n -> nodeIds.contains(n.get("id")));
        log("uncheckNodes " + nodeIds);
    }

    /** A plug-in unchecks a node: no check event is raised. */
    public void uncheckNode(String nodeId) {
        treeState.getCheckedNodes().removeIf(n -> nodeId.equals(n.get("id")));
        log("uncheckNode " + nodeId);
    }

    /** A plug-in removes a node with its children. */
    public void deleteNode(String id) {
        if (!roots.removeIf(n -> n.getId().equals(id))) {
            TreeNode node = findNode(id);
            TreeNode parent = node == null ? null : findNode(node.getParentid());
            if (parent != null) {
                parent.getChildren().removeIf(n -> n.getId().equals(id));
            }
        }
        log("deleteNode " + id);
    }

    public void deleteNodes(List<String> ids) {
        ids.forEach(this::deleteNode);
    }

    /** A plug-in opens a node on the client: no query event is raised. */
    public void expand(String id) {
        log("expand " + id);
    }
}
