package kd.hr.hrcs.common.util;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;

/**
 * Description:实体字段树工具
 */
public class EntityFieldTreeUtil {

    /**
     * The type of the field that a path reaches from an entity: each segment but the last must be
     * a reference field, whose entity the next segment is read on. A reference field's type is the
     * number of the entity it refers to; any other field's type is its own; an unknown field has none.
     */
    public static String getType(String entityNumber, String[] fieldPath) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityNumber);
        for (int i = 0; i < fieldPath.length; i++) {
            DynamicProperty property = type.getProperty(fieldPath[i]);
            if (property == null) {
                return null;
            }
            boolean isRef = "ref".equals(property.getType());
            if (i == fieldPath.length - 1) {
                return isRef ? property.getRefEntity() : property.getType();
            }
            if (!isRef) {
                return null;
            }
            type = EntityMetadataCache.getDataEntityType(property.getRefEntity());
        }
        return entityNumber;
    }
}
