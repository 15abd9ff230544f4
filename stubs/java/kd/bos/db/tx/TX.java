/*
 * Stand-in for the form platform: transactions over the stand-in store. The outermost transaction
 * keeps the store's tables as they were; when one of its handles is marked for rollback, closing
 * it puts them back.
 */
package kd.bos.db.tx;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.runner.Store;

public class TX {
    private static Map<String, Map<Object, DynamicObject>> before;
    private static boolean rollback;

    /** Joins the open transaction, or opens one. */
    public static synchronized TXHandle required() {
        if (before != null) {
            return new TXHandle(false);
        }
        before = new LinkedHashMap<>();
        Store.get().tables().forEach((entity, rows) -> before.put(entity, new LinkedHashMap<>(rows)));
        rollback = false;
        return new TXHandle(true);
    }

    static synchronized void markRollback() {
        rollback = true;
    }

    static synchronized void end(boolean outermost) {
        if (!outermost) {
            return;
        }
        if (rollback) {
            Store.get().tables().clear();
            Store.get().tables().putAll(before);
        }
        before = null;
    }
}
