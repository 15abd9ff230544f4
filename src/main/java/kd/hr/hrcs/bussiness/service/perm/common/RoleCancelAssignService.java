package kd.hr.hrcs.bussiness.service.perm.common;

import java.util.List;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Description:取消角色分配
 */
public class RoleCancelAssignService {

    /** Removes the user-role relations of these ids: their members no longer hold the role. */
    public static void roleCancelAssign(List<Long> userRoleRelateIds) {
        HRBaseServiceHelper relateHelper = new HRBaseServiceHelper("hrcs_userrolerelat");
        for (Object relateId : userRoleRelateIds) {
            relateHelper.delete(relateId);
        }
    }
}
