/* Stand-in for the form platform: what a bill or base data form is opened with, including the row to edit. */
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
    private Object pkId;

    /** The bill opens in this status. */
    public void setBillStatus(BillOperationStatus status) {
        setStatus(OperationStatus.valueOf(status.name()));
    }

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }
}
