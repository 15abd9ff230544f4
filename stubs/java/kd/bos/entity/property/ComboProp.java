/* Stand-in for the form platform: a combo field, with its items ({"type": "combo", "items": {"1": "Name"}}). */
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.ValueMapItem;

public class ComboProp extends FieldProp {
    private final List<ValueMapItem> comboItems = new ArrayList<>();

    public ComboProp(String name, Map<String, Object> items) {
        super(name, "combo", null);
        if (items != null) {
            items.forEach((value, itemName) -> comboItems.add(new ValueMapItem(value, new LocaleString(String.valueOf(itemName)))));
        }
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }
}
