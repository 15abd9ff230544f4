/* Stand-in for the form platform: a node of a tree control, serializable to JSON. */
package kd.bos.entity.tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds one tree node's ids, text and display flags, with a child list that stays null until a
 * child is added or the four-argument constructor is told the node is a parent. Both getTreeNode
 * forms search depth-first, this node first, and return the first match or null. A null id matches
 * nothing, and the depth form looks no further than depth levels down.
 */
public class TreeNode implements Serializable {
    private String parentid;
    private String id;
    private String text;
    private List<TreeNode> children;
    private boolean isOpened;
    private Object data;
    private String longNumber;
    private boolean leaf;
    private boolean disabled;
    private String icon;
    private String labelPara;
    private int labelShowType;

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public TreeNode(String parentid, String id, String text, boolean isParent) {
        this(parentid, id, text);
        if (isParent) {
            this.children = new ArrayList<>();
        }
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    public void addChildren(List<TreeNode> nodes) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.addAll(nodes);
    }

    public boolean getIsOpened() {
        return isOpened;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    /** A disabled node is shown but cannot be checked. */
    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    /** The text of the label shown beside the node. */
    public String getLabelPara() {
        return labelPara;
    }

    public void setLabelPara(String labelPara) {
        this.labelPara = labelPara;
    }

    public int getLabelShowType() {
        return labelShowType;
    }

    public void setLabelShowType(int labelShowType) {
        this.labelShowType = labelShowType;
    }

    /** This node or a descendant with the id, or null. */
    public TreeNode getTreeNode(String nodeId) {
        if (nodeId != null && nodeId.equals(id)) {
            return this;
        }
        if (children != null) {
            for (TreeNode child : children) {
                TreeNode found = child.getTreeNode(nodeId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** This node or a descendant with the id, looking no deeper than depth levels below this node. */
    public TreeNode getTreeNode(String nodeId, int depth) {
        if (nodeId != null && nodeId.equals(id)) {
            return this;
        }
        if (children != null && depth > 0) {
            for (TreeNode child : children) {
                TreeNode found = child.getTreeNode(nodeId, depth - 1);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
