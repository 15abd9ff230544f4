/* Stand-in for the form platform: an entry (rows) of an entity. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryProp extends DynamicProperty {
    public EntryProp(String name, DynamicObjectType itemType) {
        super(name, "entry", null, itemType);
    }

    public DynamicObjectType getItemType() {
        return getEntryType();
    }
}
