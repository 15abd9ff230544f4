/* Stand-in for the form platform: the metadata of a main entity, read from entities/<name>.json. */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    public MainEntityType(String name) {
        super(name);
    }
}
