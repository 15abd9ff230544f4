/* Stand-in for the form platform: the view of a list form, as the plug-ins see it. */
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    /** Fetches the rows again, with the plug-ins' filters. */
    void refresh();

    void clearSelection();

    ListSelectedRowCollection getSelectedRows();

    /** The focused row. */
    ListSelectedRow getCurrentSelectedRowInfo();
}
