package kd.hr.hrcs.bussiness.servicehelper.perm;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;
import kd.hr.hrcs.common.constants.perm.DimGrpModel;
import kd.hr.hrcs.common.constants.perm.DimModel;
import kd.hr.hrcs.common.constants.perm.RoleDataPermModel;

/**
 * Description:角色数据权限
 */
public class RoleDataPermHelper {

    /**
     * The role's data permissions as stored (hrcs_roledimension), by business function: each
     * dimension in its group, with its limit (notlimit).
     */
    public static Map<String, RoleDataPermModel> loadDimData(IFormView view, PermPageCacheUtil permPageCacheUtil) {
        Map<String, RoleDataPermModel> dataPerms = new HashMap<>(16);
        for (DynamicObject row : new HRBaseServiceHelper("hrcs_roledimension").query(new QFilter[] {
                new QFilter("role", "=", RoleServiceHelper.getRoleId(view)), new QFilter("relate", "=", 0L)})) {
            String buCaId = row.getString("bucafunc");
            DynamicObject dimension = row.getDynamicObject("dimension");
            if (buCaId == null || dimension == null) {
                continue;
            }
            RoleDataPermModel dataPerm = dataPerms.computeIfAbsent(buCaId, k -> {
                RoleDataPermModel model = new RoleDataPermModel();
                model.setHrBuCaFunc(Long.valueOf(k));
                return model;
            });
            DimModel dim = new DimModel();
            dim.setDimId(dimension.getString("id"));
            dim.setDimNumber(dimension.getString("number"));
            dim.setLimit(row.getString("notlimit"));
            DimGrpModel group = dataPerm.getDimGroupMap().computeIfAbsent(String.valueOf(dimension.getString("dimgroup")),
                k -> {
                    DimGrpModel model = new DimGrpModel();
                    model.setDimMap(new TreeMap<>());
                    return model;
                });
            group.getDimMap().put(dim.getDimId(), dim);
        }
        return dataPerms;
    }

    /** Caches the role's stored data permissions, both as the ones being edited and as the original ones. */
    public static void loadPermData(IFormView view, PermPageCacheUtil permPageCacheUtil) {
        Map<String, RoleDataPermModel> dataPerms = loadDimData(view, permPageCacheUtil);
        permPageCacheUtil.addAllDataPerm(dataPerms);
        permPageCacheUtil.setOriginalDataPerm(dataPerms);
    }
}
