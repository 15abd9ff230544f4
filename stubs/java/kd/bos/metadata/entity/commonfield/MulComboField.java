/* Stand-in for the form platform: the metadata of a combo field of several chosen values. */
package kd.bos.metadata.entity.commonfield;

public class MulComboField extends Field {
    @Override
    public String getEditType() {
        return "ComboEdit";
    }

    @Override
    public String getFieldType() {
        return "text";
    }
}
