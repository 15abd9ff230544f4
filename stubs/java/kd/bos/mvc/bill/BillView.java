/* Stand-in for the form platform: the view of a bill or base data form (a form that edits an entity). */
package kd.bos.mvc.bill;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.runner.FormView;

public class BillView extends FormView {
    public BillView(FormShowParameter parameter, JSONObject meta, FormView parent) {
        super(parameter, meta, parent);
    }

    public void setBillStatus(BillOperationStatus status) {
        getFormShowParameter().setStatus(OperationStatus.valueOf(status.name()));
        log("billStatus " + status);
    }
}
