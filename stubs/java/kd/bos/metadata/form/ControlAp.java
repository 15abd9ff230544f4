/* Stand-in for the form platform: the metadata of a control; createControl gives the map a page's metadata holds. */
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;
import kd.bos.runner.FormView;

public abstract class ControlAp {
    private String key;
    private String id;
    private LocaleString name;
    /** Layout and style properties, sent with the control's metadata. */
    protected final Map<String, Object> properties = new LinkedHashMap<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setId(String id) {
        this.id = id;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setWidth(LocaleString width) {
        properties.put("width", width.toString());
    }

    public void setHeight(LocaleString height) {
        properties.put("height", height.toString());
    }

    public void setFontSize(int fontSize) {
        properties.put("fontSize", fontSize);
    }

    public void setForeColor(String foreColor) {
        properties.put("foreColor", foreColor);
    }

    public void setStyle(Style style) {
        properties.put("margin", style.getMargin() == null ? null : style.getMargin().getSides());
    }

    /** The runtime control the host makes for this metadata: one of getControlType(), with the key. */
    public Control buildRuntimeControl() {
        Control control = FormView.newControl(getControlType());
        control.setKey(key);
        return control;
    }

    /** The simple class name of the runtime control the host makes for this metadata. */
    protected abstract String getControlType();

    public Map<String, Object> createControl() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", id == null ? key : id);
        map.put("key", key);
        map.put("type", getControlType());
        if (name != null) {
            map.put("name", name.toString());
        }
        map.putAll(properties);
        return map;
    }
}
