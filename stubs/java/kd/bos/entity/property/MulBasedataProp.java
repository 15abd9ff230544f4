/* Stand-in for the form platform: a field that refers to several rows of another entity. */
package kd.bos.entity.property;

import java.util.Arrays;
import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataProp extends FieldProp {
    private DynamicObjectType itemType;

    public MulBasedataProp(String name, String refEntity) {
        super(name, "mulref", refEntity);
    }

    public String getBaseEntityId() {
        return getRefEntity();
    }

    /** The type of the field's rows: each holds one referenced row in fbasedataid. */
    public DynamicObjectType getItemType() {
        if (itemType == null) {
            itemType = new DynamicObjectType(getName());
            itemType.registerProperty(new BasedataProp("fbasedataid", getRefEntity()));
        }
        return itemType;
    }

    /** The field's value from ids: an array, a collection, or a text of ids split by "," or ";". */
    public DynamicObjectCollection toCollection(Object value) {
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        Collection<?> ids = value instanceof Object[] ? Arrays.asList((Object[]) value)
                : value instanceof Collection ? (Collection<?>) value : Arrays.asList(String.valueOf(value).split("[,;]"));
        DynamicObjectCollection rows = new DynamicObjectCollection(getItemType(), null);
        for (Object id : ids) {
            if (id != null && !id.toString().isBlank()) {
                rows.addNew().set("fbasedataid", id instanceof String ? ((String) id).trim() : id);
            }
        }
        return rows;
    }
}
