package kd.hr.hrcs.bussiness.servicehelper.perm.dimension;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Description:实体权限控制服务
 */
public class EntityCtrlServiceHelper {

    /** Entity number to its place in the permission tree of the app, or null when the app sets no order. */
    public static Map<String, Integer> getPermTreeSeq(String appId) {
        Map<String, Integer> seq = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("hrcs_entityctrl", "entitytype,seq",
                new QFilter[] {new QFilter("bizapp", "=", appId)})) {
            seq.put(row.getString("entitytype"), row.getInt("seq"));
        }
        return seq.isEmpty() ? null : seq;
    }
}
