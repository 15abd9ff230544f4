/* Stand-in for the form platform: the metadata of a main entity, read from entities/<name>.json. */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MainEntityType extends DynamicObjectType {
    public MainEntityType(String name) {
        super(name);
    }

    /** A copy with the same properties; properties added to it later stay its own. */
    @Override
    public MainEntityType clone() throws CloneNotSupportedException {
        MainEntityType copy = new MainEntityType(getName());
        getPropertyMap().values().forEach(copy::registerProperty);
        return copy;
    }

    /** Every field of the entity, those of its entries included, by name; primary keys are no fields. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        addFields(this, fields);
        return fields;
    }

    private static void addFields(DynamicObjectType type, Map<String, IDataEntityProperty> fields) {
        for (DynamicProperty p : type.getPropertyMap().values()) {
            if ("entry".equals(p.getType())) {
                addFields(p.getEntryType(), fields);
            } else if (p != type.getPrimaryKey()) {
                fields.put(p.getName(), p);
            }
        }
    }
}
