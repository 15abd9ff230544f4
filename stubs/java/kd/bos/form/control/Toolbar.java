/*
 * Stand-in for the form platform: a toolbar whose item clicks reach its listeners; an item bound
 * to an operation (the form's "operations": {"<item>": "<operation>"}) then runs it.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.runner.FormView;

public class Toolbar extends Control {
    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    public void addItemClickListener(ItemClickListener listener) {
        itemClickListeners.add(listener);
    }

    /** The user clicks an item: beforeItemClick may cancel, then itemClick. */
    public void clickItem(String itemKey) {
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey, itemKey);
        for (ItemClickListener l : new ArrayList<>(itemClickListeners)) {
            if (l instanceof kd.bos.form.plugin.IFormPlugin) {
                ((kd.bos.form.plugin.IFormPlugin) l).beforeItemClick(before);
            }
        }
        if (before.isCancel()) {
            log("item " + itemKey + " cancelled");
            return;
        }
        ItemClickEvent e = new ItemClickEvent(this, itemKey, itemKey);
        for (ItemClickListener l : new ArrayList<>(itemClickListeners)) {
            l.itemClick(e);
        }
        JSONObject operations = ((FormView) view).getMeta().getJSONObject("operations");
        if (operations != null && operations.containsKey(itemKey)) {
            view.invokeOperation(operations.getString(itemKey));
        }
    }
}
