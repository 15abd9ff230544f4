/* Stand-in for the form platform: a tab control; the runner plays the user's selection of a page. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Control {
    private final List<TabSelectListener> tabSelectListeners = new ArrayList<>();

    public void addTabSelectListener(TabSelectListener listener) {
        tabSelectListeners.add(listener);
    }

    /** The user selects a page of the tab. */
    public void selectTab(String pageKey) {
        log("select " + pageKey);
        TabSelectEvent e = new TabSelectEvent(this, pageKey);
        for (TabSelectListener l : new ArrayList<>(tabSelectListeners)) {
            l.tabSelected(e);
        }
    }

    /** A plug-in shows a page of the tab: no select event is raised. */
    public void activeTab(String pageKey) {
        log("activeTab " + pageKey);
    }
}
