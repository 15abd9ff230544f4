/* Stand-in for the form platform: an operation about to run; a plug-in may cancel it. */
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;

public class BeforeDoOperationEventArgs extends EventObject {
    private boolean cancel;

    public BeforeDoOperationEventArgs(Object source) {
        super(source);
    }

    /** The rows selected in the list the operation runs on; none on a form that is not a list. */
    public ListSelectedRowCollection getListSelectedData() {
        IFormView view = ((FormOperate) getSource()).getView();
        return view instanceof IListView ? ((IListView) view).getSelectedRows() : new ListSelectedRowCollection();
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
