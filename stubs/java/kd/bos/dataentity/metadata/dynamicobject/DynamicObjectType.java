/* Stand-in for the form platform: the type of a DynamicObject, with its properties and entries. */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {
    private final String name;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public Map<String, DynamicProperty> getPropertyMap() {
        return properties;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection list = new DataEntityPropertyCollection();
        list.addAll(properties.values());
        return list;
    }

    public DynamicProperty getProperty(String name) {
        return properties.get(name);
    }

    /** The id property, when the entity declares it as a simple one. */
    public ISimpleProperty getPrimaryKey() {
        DynamicProperty id = properties.get("id");
        return id instanceof ISimpleProperty ? (ISimpleProperty) id : null;
    }

    public void addProperty(DynamicProperty property) {
        registerProperty(property);
    }

    public void registerProperty(DynamicProperty property) {
        if (property.getParent() == null) {
            property.setParent(this);
        }
        properties.put(property.getName(), property);
    }
}
