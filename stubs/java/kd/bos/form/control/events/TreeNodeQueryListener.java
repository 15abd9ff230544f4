/* Stand-in for the form platform: hears a lazy tree node expanded, to load its children. */
package kd.bos.form.control.events;

public interface TreeNodeQueryListener {
    void queryTreeNodeChildren(TreeNodeEvent e);
}
