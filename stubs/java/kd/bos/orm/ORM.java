/* Stand-in for the form platform: the ORM, here its id generation from the stand-in store. */
package kd.bos.orm;

import kd.bos.runner.Store;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entityName) {
        return Store.get().genId();
    }

    public long[] genLongIds(String entityName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.get().genId();
        }
        return ids;
    }
}
