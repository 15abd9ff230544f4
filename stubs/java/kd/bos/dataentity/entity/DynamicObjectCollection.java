/* Stand-in for the form platform: a list of DynamicObjects, used for entries and query results. */
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private final DynamicObjectType type;
    private final DynamicObject parent;

    public DynamicObjectCollection() {
        this(new DynamicObjectType("row"), null);
    }

    public DynamicObjectCollection(DynamicObjectType type, DynamicObject parent) {
        this.type = type;
        this.parent = parent;
    }

    public DynamicObjectCollection(DynamicObjectType type, DynamicObject parent, Collection<DynamicObject> rows) {
        this(type, parent);
        addAll(rows);
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObject getParent() {
        return parent;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type);
        add(row);
        return row;
    }

    @Override
    public boolean add(DynamicObject row) {
        row.setParent(parent);
        return super.add(row);
    }
}
