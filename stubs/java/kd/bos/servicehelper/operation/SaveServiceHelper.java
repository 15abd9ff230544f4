/* Stand-in for the form platform: saves rows into the stand-in store. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.runner.Store;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] objs) {
        Object[] ids = new Object[objs.length];
        for (int i = 0; i < objs.length; i++) {
            ids[i] = Store.get().save(objs[i]).getPkValue();
        }
        return ids;
    }

    public static Object[] update(DynamicObject[] objs) {
        return save(objs);
    }
}
