/* Stand-in for the form platform: the metadata of a flex panel and the controls it holds. */
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.metadata.form.ControlAp;

public class FlexPanelAp extends ControlAp {
    private final List<ControlAp> items = new ArrayList<>();

    public List<ControlAp> getItems() {
        return items;
    }

    public void setJustifyContent(String justifyContent) {
        properties.put("justifyContent", justifyContent);
    }

    public void setAlignContent(String alignContent) {
        properties.put("alignContent", alignContent);
    }

    public void setAlignItems(String alignItems) {
        properties.put("alignItems", alignItems);
    }

    public void setWrap(boolean wrap) {
        properties.put("wrap", wrap);
    }

    public void setOverflow(String overflow) {
        properties.put("overflow", overflow);
    }

    /** A panel holding the runtime controls of its items. */
    @Override
    public Control buildRuntimeControl() {
        Container panel = (Container) super.buildRuntimeControl();
        items.forEach(item -> panel.getItems().add(item.buildRuntimeControl()));
        return panel;
    }

    @Override
    protected String getControlType() {
        return "Container";
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        List<Map<String, Object>> children = new ArrayList<>();
        items.forEach(item -> children.add(item.createControl()));
        map.put("items", children);
        return map;
    }
}
