/* Stand-in for the form platform: the view of a list form with a tree beside the list. */
package kd.bos.list;

public interface ITreeListView extends IListView {
    ITreeModel getTreeModel();
}
