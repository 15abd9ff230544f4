/* Stand-in for the form platform: the metadata of a field's edit control, with the field it binds. */
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp {
    private Field field;

    public void setField(Field field) {
        this.field = field;
    }

    /** Whether a change of the field is sent to the server at once. */
    public void setFireUpdEvt(boolean fireUpdEvt) {
        properties.put("fireUpdEvt", fireUpdEvt);
    }

    public void setFieldStyle(int fieldStyle) {
        properties.put("fieldStyle", fieldStyle);
    }

    @Override
    protected String getControlType() {
        return field.getEditType();
    }

    /** Also names the field's type, which the host adds to the form's data model. */
    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        map.put("fieldType", field.getFieldType());
        return map;
    }
}
