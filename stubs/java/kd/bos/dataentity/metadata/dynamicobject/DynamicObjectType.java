/* Stand-in for the form platform: the type of a DynamicObject, with its properties and entries. */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;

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

    public DynamicProperty getProperty(String name) {
        return properties.get(name);
    }

    public void registerProperty(DynamicProperty property) {
        properties.put(property.getName(), property);
    }
}
