/* Stand-in for the form platform: a tree node checked or unchecked. */
package kd.bos.form.control.events;

public class TreeNodeCheckEvent extends TreeNodeEvent {
    private final Boolean checked;

    public TreeNodeCheckEvent(Object source, Object parentNodeId, Object nodeId, Boolean checked) {
        super(source, parentNodeId, nodeId);
        this.checked = checked;
    }

    public Boolean getChecked() {
        return checked;
    }
}
