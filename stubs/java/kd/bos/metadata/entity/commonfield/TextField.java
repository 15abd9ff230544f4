/* Stand-in for the form platform: the metadata of a text field. */
package kd.bos.metadata.entity.commonfield;

public class TextField extends Field {
    @Override
    public String getEditType() {
        return "TextEdit";
    }

    @Override
    public String getFieldType() {
        return "text";
    }
}
