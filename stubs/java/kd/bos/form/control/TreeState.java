/* Stand-in for the form platform: what the user has focused, selected and checked in a tree. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TreeState {
    private Map<String, Object> focusNode;
    private final List<Map<String, Object>> selectedNodes = new ArrayList<>();
    private final List<Map<String, Object>> checkedNodes = new ArrayList<>();

    public Map<String, Object> getFocusNode() {
        return focusNode;
    }

    public void setFocusNode(Map<String, Object> focusNode) {
        this.focusNode = focusNode;
    }

    public List<Map<String, Object>> getSelectedNodes() {
        return selectedNodes;
    }

    public List<String> getSelectedNodeId() {
        List<String> ids = new ArrayList<>();
        selectedNodes.forEach(n -> ids.add((String) n.get("id")));
        return ids;
    }

    public List<Map<String, Object>> getCheckedNodes() {
        return checkedNodes;
    }

    public List<String> getCheckedNodeIds() {
        List<String> ids = new ArrayList<>();
        checkedNodes.forEach(n -> ids.add((String) n.get("id")));
        return ids;
    }
}
