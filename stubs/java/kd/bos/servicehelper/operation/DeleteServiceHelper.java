/* Stand-in for the form platform: deletes rows from the stand-in store. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.Store;

public class DeleteServiceHelper {
    public static int delete(String entity, QFilter[] filters) {
        int count = 0;
        for (DynamicObject row : Store.get().query(entity, filters)) {
            count += Store.get().delete(entity, row.getPkValue());
        }
        return count;
    }
}
