/* Stand-in for the form platform: a toolbar whose item clicks reach its listeners. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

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
    }
}
