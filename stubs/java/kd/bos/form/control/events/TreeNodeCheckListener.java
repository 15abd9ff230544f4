/* Stand-in for the form platform: hears tree nodes checked or unchecked. */
package kd.bos.form.control.events;

public interface TreeNodeCheckListener {
    default void treeNodeCheck(TreeNodeCheckEvent e) {
    }
}
