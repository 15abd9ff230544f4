/* Stand-in for the form platform: a checkbox field of an entity. */
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {
    public BooleanProp(String name) {
        super(name, "checkbox", null);
    }
}
