/* Stand-in for the form platform: the rows of a multi-language field, one a language. */
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class LocaleDynamicObjectCollection extends DynamicObjectCollection {
    public LocaleDynamicObjectCollection(DynamicObjectType type, DynamicObject parent) {
        super(type, parent);
    }
}
