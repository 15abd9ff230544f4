/*
 * Stand-in for the form platform: the designer's metadata store. Form designs are stored rows of
 * bos_formmeta (id, number, name, modeltype, and basedatafield: the entity id the design is bound to).
 */
package kd.bos.metadata.dao.designer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class DesignerMetaDao {
    public DynamicObject[] getFormDesignMeta(String select, QFilter[] filters) {
        return QueryServiceHelper.query("bos_formmeta", select, filters).toArray(new DynamicObject[0]);
    }
}
