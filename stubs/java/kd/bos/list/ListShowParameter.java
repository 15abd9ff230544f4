/* Stand-in for the form platform: what a list form (a picker, for example) is opened with. */
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private boolean multiSelect;
    private boolean lookUp;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }
}
