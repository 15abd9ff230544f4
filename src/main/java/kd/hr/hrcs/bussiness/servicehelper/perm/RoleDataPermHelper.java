package kd.hr.hrcs.bussiness.servicehelper.perm;

import java.util.Map;

import kd.bos.form.IFormView;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;
import kd.hr.hrcs.common.constants.perm.RoleDataPermModel;

/**
 * Description:角色数据权限
 */
public class RoleDataPermHelper {

    /**
     * The role's data permissions as stored (hrcs_roledimension), by business function: each
     * dimension in its group, with its limit (notlimit) and values.
     */
    public static Map<String, RoleDataPermModel> loadDimData(IFormView view, PermPageCacheUtil permPageCacheUtil) {
        return RoleMemberAssignSaveService.assembleRoleDataPermModelList(RoleServiceHelper.getRoleId(view), false);
    }

    /** Caches the role's stored data permissions, both as the ones being edited and as the original ones. */
    public static void loadPermData(IFormView view, PermPageCacheUtil permPageCacheUtil) {
        Map<String, RoleDataPermModel> dataPerms = loadDimData(view, permPageCacheUtil);
        permPageCacheUtil.addAllDataPerm(dataPerms);
        permPageCacheUtil.setOriginalDataPerm(dataPerms);
    }
}
