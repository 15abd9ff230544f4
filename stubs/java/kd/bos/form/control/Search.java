/* Stand-in for the form platform: a search box; the runner plays the text a user enters. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {
    private final List<SearchEnterListener> enterListeners = new ArrayList<>();

    private String searchKey;

    /** The text last entered. */
    public String getSearchKey() {
        return searchKey;
    }

    public void addEnterListener(SearchEnterListener listener) {
        enterListeners.add(listener);
    }

    /** The user enters a text and presses enter. */
    public void enter(String text) {
        searchKey = text;
        SearchEnterEvent e = new SearchEnterEvent(this, text);
        for (SearchEnterListener l : new ArrayList<>(enterListeners)) {
            l.search(e);
        }
    }
}
