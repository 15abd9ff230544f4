/* Stand-in for the form platform: a long field of an entity. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.ISimpleProperty;

public class LongProp extends FieldProp implements ISimpleProperty {
    public LongProp(String name) {
        super(name, "long", null);
    }
}
