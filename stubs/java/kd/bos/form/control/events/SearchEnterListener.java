/* Stand-in for the form platform: hears the enter key in a search box. */
package kd.bos.form.control.events;

public interface SearchEnterListener {
    void search(SearchEnterEvent e);
}
