/* Stand-in for the form platform: one property of an entity, read from entity or form metadata. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    private String name;
    private String type;
    private String refEntity;
    private DynamicObjectType entryType;
    private Object displayName;
    private DynamicObjectType parent;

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

    /** The Java type of the property's values. */
    @Override
    public Class<?> getPropertyType() {
        switch (type) {
            case "date":
                return java.util.Date.class;
            case "number":
                return java.math.BigDecimal.class;
            case "integer":
                return Integer.class;
            case "long":
            case "bigint":
                return Long.class;
            case "checkbox":
                return Boolean.class;
            case "multilang":
                return kd.bos.dataentity.entity.ILocaleString.class;
            case "ref":
                return kd.bos.dataentity.entity.DynamicObject.class;
            case "entry":
                return kd.bos.dataentity.entity.DynamicObjectCollection.class;
            default:
                return String.class;
        }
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

    /** The stand-in store keeps each field under its name, so that is its column. */
    @Override
    public String getAlias() {
        return name;
    }

    @Override
    public DynamicObjectType getParent() {
        return parent;
    }

    void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }
}
