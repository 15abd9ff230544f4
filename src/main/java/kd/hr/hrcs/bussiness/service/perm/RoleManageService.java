/*
 * Returns the numbers of entities whose permission control is switched off, queried from
 * hrcs_entityctrl on each call.
 */
package kd.hr.hrcs.bussiness.service.perm;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Description:角色管理服务
 */
public class RoleManageService {

    /** Numbers of the entities whose permission control is switched off (hrcs_entityctrl, ctrlperm false). */
    public static Set<String> getNoCtrlPermEntitysFromCache() {
        Set<String> entities = new HashSet<>(16);
        // A set, so an entity type on several rows appears once; with no such rows the result is
        // empty.
        for (DynamicObject row : QueryServiceHelper.query("hrcs_entityctrl", "entitytype",
                new QFilter[] {new QFilter("ctrlperm", "=", Boolean.FALSE)})) {
            entities.add(row.getString("entitytype"));
        }
        return entities;
    }
}
