package kd.hr.hrcs.bussiness.servicehelper.perm.hradmin;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Description:HR管理员分组权限：数据授权范围（hrcs_admingrouporg）与职能类型组织（hbss_hrbuca）
 */
public class HRAdminGroupPermHelper {

    /** The group's org structure ranges: one row per structure and admin org (struct, adminorg). */
    public static DynamicObject[] queryDataRange(long adminGroupId) {
        return new HRBaseServiceHelper("hrcs_admingrouporg").query("struct,adminorg",
                new QFilter[]{new QFilter("admingroup", "=", adminGroupId)});
    }

    /** Every HR business unit type, by id: its number, name and whether it is of the default classification. */
    public Map<String, Map<String, Object>> getAllHrBuCaMap() {
        Map<String, Map<String, Object>> map = new LinkedHashMap<>();
        for (DynamicObject buCa : new HRBaseServiceHelper("hbss_hrbuca").query("id,number,name,isdefault", null, "id")) {
            Map<String, Object> info = new LinkedHashMap<>();
            info.put("number", buCa.getString("number"));
            info.put("name", buCa.getString("name"));
            info.put("isdefault", buCa.getBoolean("isdefault"));
            map.put(buCa.getString("id"), info);
        }
        return map;
    }
}
