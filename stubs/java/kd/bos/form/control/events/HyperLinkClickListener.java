/* Stand-in for the form platform: hears clicks on the hyperlink cells of a grid. */
package kd.bos.form.control.events;

public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent e);
}
