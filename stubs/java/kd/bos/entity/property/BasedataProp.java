/* Stand-in for the form platform: a reference (base data) field of an entity. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;

public class BasedataProp extends FieldProp {
    public BasedataProp(String name, String refEntity) {
        super(name, "ref", refEntity);
    }

    public String getBaseEntityId() {
        return getRefEntity();
    }

    /** The id property of the referenced entity: as its metadata declares it, else a long. */
    public DynamicProperty getRefIdProp() {
        DynamicProperty id = EntityMetadataCache.getDataEntityType(getRefEntity()).getProperty("id");
        return id != null ? id : new LongProp("id");
    }
}
