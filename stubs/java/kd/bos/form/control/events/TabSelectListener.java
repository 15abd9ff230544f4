/* Stand-in for the form platform: hears a tab page selected. */
package kd.bos.form.control.events;

public interface TabSelectListener {
    void tabSelected(TabSelectEvent e);
}
