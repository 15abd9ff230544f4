/* Stand-in for the form platform: the metadata of a checkbox field. */
package kd.bos.metadata.entity.commonfield;

public class CheckBoxField extends Field {
    private int showStyle;

    /** How the checkbox is drawn (a box, a switch, ...). */
    public void setShowStyle(int showStyle) {
        this.showStyle = showStyle;
    }

    @Override
    public String getEditType() {
        return "CheckBoxEdit";
    }

    @Override
    public String getFieldType() {
        return "checkbox";
    }
}
