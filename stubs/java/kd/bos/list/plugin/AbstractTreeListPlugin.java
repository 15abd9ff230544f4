/*
 * Stand-in for the form platform: the base of the plug-ins of a tree list. When the list first
 * binds its data, the host raises initializeTree and initTreeToolbar, then fetches the rows.
 */
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.list.ITreeListView;
import kd.bos.list.ITreeModel;

public abstract class AbstractTreeListPlugin extends AbstractListPlugin {
    public ITreeModel getTreeModel() {
        return ((ITreeListView) getView()).getTreeModel();
    }

    public void initializeTree(EventObject e) {
    }

    public void initTreeToolbar(EventObject e) {
    }

    /** The search box of the tree: a tree list that searches overrides it. */
    public void search(SearchEnterEvent e) {
    }
}
