/* Stand-in for the form platform: a text field of an entity. */
package kd.bos.entity.property;


public class TextProp extends FieldProp {
    public TextProp(String name) {
        super(name, "text", null);
    }
}
