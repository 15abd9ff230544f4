/* Stand-in for the workflow platform: helpers of the designer's plug-ins. */
package kd.bos.workflow.design.util;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;

public class PluginUtil {
    /** Gives the combo one option per entry: the key is the caption, the value the option's value. */
    public static void setComboForControl(Map<String, Object> items, ComboEdit combo) {
        List<ComboItem> options = items.entrySet().stream()
                .map(e -> new ComboItem(new LocaleString(e.getKey()), String.valueOf(e.getValue())))
                .collect(Collectors.toList());
        combo.setComboItems(options);
    }
}
