/* Stand-in for the form platform: a bigint field of an entity. */
package kd.bos.entity.property;


public class BigIntProp extends FieldProp {
    public BigIntProp(String name) {
        super(name, "bigint", null);
    }
}
