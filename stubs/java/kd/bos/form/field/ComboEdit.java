/* Stand-in for the form platform: the edit control of a combo field; the options it is given are shown. */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {
    private List<ComboItem> items = new ArrayList<>();

    public List<ComboItem> getComboItems() {
        return items;
    }

    public void setComboItems(List<ComboItem> items) {
        this.items = items;
        log("options " + items);
    }
}
