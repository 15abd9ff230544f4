/* Stand-in for the form platform: a varchar field of an entity. */
package kd.bos.entity.property;


public class VarcharProp extends FieldProp {
    public VarcharProp(String name) {
        super(name, "varchar", null);
    }
}
