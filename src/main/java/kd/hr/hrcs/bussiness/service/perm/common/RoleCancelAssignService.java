package kd.hr.hrcs.bussiness.service.perm.common;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Description:取消角色分配
 */
public class RoleCancelAssignService {

    /**
     * Removes the user-role relations of these ids with their members' own data ranges: their
     * members no longer hold the role.
     */
    public static void roleCancelAssign(List<Long> userRoleRelateIds) {
        HRBaseServiceHelper relateHelper = new HRBaseServiceHelper("hrcs_userrolerelat");
        HRBaseServiceHelper dimensionHelper = new HRBaseServiceHelper("hrcs_roledimension");
        for (Object relateId : userRoleRelateIds) {
            relateHelper.delete(relateId);
            dimensionHelper.deleteByFilter(new QFilter[]{new QFilter("relate", "=", relateId)});
        }
    }
}
