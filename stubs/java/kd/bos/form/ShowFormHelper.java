/* Stand-in for the form platform: builds the show parameters of a list picker over an entity. */
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    public static ListShowParameter createShowListForm(String billFormId, boolean isMultiSelect, int f7Style, boolean isLookUp) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_listf7");
        p.setBillFormId(billFormId);
        p.setMultiSelect(isMultiSelect);
        p.setLookUp(isLookUp);
        p.getOpenStyle().setShowType(ShowType.Modal);
        return p;
    }

    public static ListShowParameter createShowListForm(String billFormId, boolean isMultiSelect) {
        return createShowListForm(billFormId, isMultiSelect, 0, false);
    }
}
