/* Stand-in for the form platform: the edit control of a model field. */
package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    public String getFieldKey() {
        return key;
    }

    /** The model's property this control edits, or null when the model has none. */
    public IDataEntityProperty getProperty() {
        return view.getModel().getDataEntityType().getProperty(key);
    }
}
