/* Stand-in for the form platform: loads whole rows of the stand-in store. */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.Store;

/**
 * The select argument is ignored throughout: whole stored rows come back, while the platform loads
 * only the selected fields.
 */
public class BusinessDataServiceHelper {
    public static DynamicObject[] load(String entity, String select, QFilter[] filters) {
        return load(entity, select, filters, null);
    }

    public static DynamicObject[] load(String entity, String select, QFilter[] filters, String orderBy) {
        return QueryServiceHelper.sort(Store.get().query(entity, filters), orderBy).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return Store.get().exists(entity, pk) ? Store.get().find(entity, pk) : null;
    }

    public static DynamicObject loadSingle(Object pk, String entity, String select) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingle(String entity, String select, QFilter[] filters) {
        DynamicObject[] rows = load(entity, select, filters);
        return rows.length == 0 ? null : rows[0];
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }
}
