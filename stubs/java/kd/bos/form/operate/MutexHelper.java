/*
 * Stand-in for the form platform: data locks. A lock is a stored row of bos_datamutex (entity,
 * data id, lock group and the user who holds it), so a later step or another user sees it.
 */
package kd.bos.form.operate;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.Store;

public class MutexHelper {
    public static final String LOCK_ENTITY = "bos_datamutex";

    private static QFilter[] filters(String entityKey, Object dataObjId, String groupId) {
        return new QFilter[]{new QFilter("entitykey", "=", entityKey), new QFilter("objectid", "=", String.valueOf(dataObjId)),
                new QFilter("groupid", "=", groupId)};
    }

    /** Takes the lock; false, with a message, when another page holds it (the page's own lock is kept). */
    public static boolean require(IFormView view, String entityKey, Object dataObjId, String groupId, boolean isStrict, StringBuilder errorMsg) {
        java.util.List<DynamicObject> held = Store.get().query(LOCK_ENTITY, filters(entityKey, dataObjId, groupId));
        if (held.stream().anyMatch(lock -> !view.getPageId().equals(lock.getString("pageid")))) {
            errorMsg.append("data ").append(dataObjId).append(" of ").append(entityKey).append(" is locked");
            return false;
        }
        if (!held.isEmpty()) {
            return true;
        }
        DynamicObject lock = new DynamicObject(EntityMetadataCache.getDataEntityType(LOCK_ENTITY));
        lock.set("entitykey", entityKey);
        lock.set("objectid", String.valueOf(dataObjId));
        lock.set("groupid", groupId);
        lock.set("user", RequestContext.get().getCurrUserId());
        lock.set("pageid", view.getPageId());
        Store.get().save(lock);
        return true;
    }

    public static void release(String entityKey, String groupId, String dataObjId) {
        for (DynamicObject lock : Store.get().query(LOCK_ENTITY, filters(entityKey, dataObjId, groupId))) {
            Store.get().delete(LOCK_ENTITY, lock.getPkValue());
        }
    }

    /** Releases every lock the page took. */
    public static void release(IFormView view) {
        for (DynamicObject lock : Store.get().query(LOCK_ENTITY, new QFilter("pageid", "=", view.getPageId()))) {
            Store.get().delete(LOCK_ENTITY, lock.getPkValue());
        }
    }
}
