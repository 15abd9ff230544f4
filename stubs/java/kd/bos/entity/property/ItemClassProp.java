/* Stand-in for the form platform: a reference field whose entity is named by another field of the row. */
package kd.bos.entity.property;

public class ItemClassProp extends FieldProp {
    private final String typePropName;

    public ItemClassProp(String name, String typePropName) {
        super(name, "ref", null);
        this.typePropName = typePropName;
    }

    public String getTypePropName() {
        return typePropName;
    }
}
