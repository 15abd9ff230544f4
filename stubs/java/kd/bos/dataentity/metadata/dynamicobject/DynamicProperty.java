/* Stand-in for the form platform: one property of an entity, read from entity or form metadata. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    private String name;
    private String type;
    private String refEntity;
    private DynamicObjectType entryType;
    private Object displayName;

    public DynamicProperty() {
    }

    public DynamicProperty(String name, String type, String refEntity, DynamicObjectType entryType) {
        this.name = name;
        this.type = type;
        this.refEntity = refEntity;
        this.entryType = entryType;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** text, date, number, checkbox, combo, ref or entry. */
    public String getType() {
        return type;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public DynamicObjectType getEntryType() {
        return entryType;
    }

    @Override
    public Object getDisplayName() {
        return displayName;
    }

    public void setDisplayName(Object displayName) {
        this.displayName = displayName;
    }
}
