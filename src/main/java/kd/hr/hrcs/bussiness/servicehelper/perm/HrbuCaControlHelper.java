/*
 * Collects the business functions that a role's dimensions are set for and caches them as JSON
 * under allHrBuCaMap, each function id mapping to a map that holds its name.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;

/**
 * Description:业务职能控制
 */
public class HrbuCaControlHelper {

    /**
     * Caches the business functions the role's dimensions (hrcs_roledimension) are set for, by id
     * with their names ("allHrBuCaMap"); with replace the cached ones go, else they are added to.
     */
    public static void getBusinessFunction(String roleId, IFormView view, boolean replace) {
        PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(view.getPageCache());
        // Without replace, the map starts from the cached one, so earlier functions stay and are
        // not loaded again.
        Map<String, Map<String, Object>> buCaMap = replace ? new LinkedHashMap<>() : permPageCacheUtil.getAllHrBuCaMap();
        for (DynamicObject row : new HRBaseServiceHelper("hrcs_roledimension").query("bucafunc",
                new QFilter[] {new QFilter("role", "=", roleId)})) {
            String buCaId = row.getString("bucafunc");
            // Rows with no function are skipped, and an id already in the map is loaded only once.
            if (buCaId == null || buCaMap.containsKey(buCaId)) {
                continue;
            }
            // Each new id costs one query; if no hbss_hrbuca record exists, the id itself stands
            // as the name.
            DynamicObject buCa = new HRBaseServiceHelper("hbss_hrbuca").queryOne("id,name", Long.valueOf(buCaId));
            Map<String, Object> info = new HashMap<>(2);
            info.put("name", buCa == null ? buCaId : buCa.getString("name"));
            buCaMap.put(buCaId, info);
        }
        // The JSON is written even when nothing was added.
        permPageCacheUtil.put("allHrBuCaMap", SerializationUtils.toJsonString(buCaMap));
    }
}
