/* Stand-in for the form platform: hears clicks and double clicks on tree nodes. */
package kd.bos.form.control.events;

public interface TreeNodeClickListener {
    default void treeNodeClick(TreeNodeEvent e) {
    }

    default void treeNodeDoubleClick(TreeNodeEvent e) {
    }
}
