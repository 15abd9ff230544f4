/* Stand-in for the form platform: a field's value changed. */
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class PropertyChangedArgs extends EventObject {
    private final DynamicProperty property;
    private final ChangeData[] changeSet;

    public PropertyChangedArgs(Object source, DynamicProperty property, ChangeData[] changeSet) {
        super(source);
        this.property = property;
        this.changeSet = changeSet;
    }

    public DynamicProperty getProperty() {
        return property;
    }

    public ChangeData[] getChangeSet() {
        return changeSet;
    }
}
