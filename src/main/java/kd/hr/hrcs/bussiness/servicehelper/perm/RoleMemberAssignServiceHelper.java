package kd.hr.hrcs.bussiness.servicehelper.perm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.operate.MutexHelper;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Description:角色成员分配服务：角色的用户角色关系（hrcs_userrolerelat）、分配锁与角色信息
 */
public class RoleMemberAssignServiceHelper {

    private static final String USER_ROLE_RELAT = "hrcs_userrolerelat";

    /**
     * One page of the role's relations that pass the filters, in the given order (by id when
     * none); pageIndex counts from 0.
     */
    public static DynamicObject[] getUserInfoByRole(String roleId, List<QFilter> qFilters, String orderBy, int pageIndex, int pageSize) {
        DynamicObject[] relations = new HRBaseServiceHelper(USER_ROLE_RELAT).query("id", roleFilters(roleId, qFilters),
                orderBy == null || orderBy.isBlank() ? "id" : orderBy);
        int start = Math.min(relations.length, pageIndex * pageSize);
        return Arrays.copyOfRange(relations, start, Math.min(relations.length, start + pageSize));
    }

    /** The number of the role's relations that pass the filters. */
    public static int getUserCountByRole(String roleId, List<QFilter> qFilters) {
        return new HRBaseServiceHelper(USER_ROLE_RELAT).query("id", roleFilters(roleId, qFilters)).length;
    }

    private static QFilter[] roleFilters(String roleId, List<QFilter> qFilters) {
        List<QFilter> filters = new ArrayList<>(qFilters);
        filters.add(new QFilter("role", "=", roleId));
        return filters.toArray(new QFilter[0]);
    }

    /** Whether members get a validity period: the permission parameter (hrcs_permconfig) says so. */
    public static boolean enablePermValidateTime() {
        return new HRBaseServiceHelper("hrcs_permconfig").isExists(new QFilter("enablevalidtime", "=", Boolean.TRUE));
    }

    /** Takes the member-assignment lock of the view's role; a role already being assigned is told. */
    public static void roleAssignMembHandleLock(IFormView view) {
        RoleServiceHelper.handleLock(RoleServiceHelper.getRoleId(view), "perm_role", view, "assign",
                ResManager.loadKDString("该角色正在分配成员，请稍后再试。", "RoleMemberAssignServiceHelper_0", "hrmp-hrcs-business"));
    }

    /** Whether a data lock of this group is held on the data. */
    public static boolean isMutexDataLock(String dataId, String entityKey, String groupId) {
        return mutexDataLockUser(dataId, entityKey, groupId).length > 0;
    }

    /** The locks of this group held on the data, with their user. */
    public static DynamicObject[] mutexDataLockUser(String dataId, String entityKey, String groupId) {
        return new HRBaseServiceHelper(MutexHelper.LOCK_ENTITY).query("user",
                new QFilter[]{new QFilter("entitykey", "=", entityKey), new QFilter("objectid", "=", dataId), new QFilter("groupid", "=", groupId)});
    }

    public static DynamicObject getPermRoleById(String roleId) {
        return new HRBaseServiceHelper("perm_role").queryOne(roleId);
    }

    /** The HR role that extends the permission role of the same id, or null. */
    public static DynamicObject getHRRoleById(String roleId) {
        return new HRBaseServiceHelper("hrcs_role").queryOne(roleId);
    }

    /** Whether the role has a data range: dimensions of its own data permission. */
    public static boolean roleExistDataRange(String roleId) {
        return new HRBaseServiceHelper("hrcs_roledimension").isExists(new QFilter[]{new QFilter("role", "=", roleId),
            new QFilter("relate", "=", 0L)});
    }

    /** The user-role relation, or null when it was deleted. */
    public static DynamicObject getRelationInfoById(Long relationId) {
        return new HRBaseServiceHelper(USER_ROLE_RELAT).queryOne(relationId);
    }

    /** Tells the user that someone is modifying the role, so the page opens for viewing. */
    public static void showRoleEditTips(IFormView view) {
        view.showTipNotification(ResManager.loadKDString("角色正在被修改，以查看方式打开。", "RoleMemberAssignServiceHelper_1", "hrmp-hrcs-business"));
    }

    /** Tells the user that someone is assigning this relation, so the page opens for viewing. */
    public static void showRoleAssignEditTips(IFormView view, String relationId) {
        view.showTipNotification(ResManager.loadKDString("该角色成员正在被调整，以查看方式打开。", "RoleMemberAssignServiceHelper_2", "hrmp-hrcs-business"));
    }

    public static DynamicObject getPermFileById(Long permFileId) {
        return new HRBaseServiceHelper("hrcs_userpermfile").queryOne(permFileId);
    }

    /** The permission-file group membership of the file, or null. */
    public static DynamicObject getGrpByPermFile(Long permFileId) {
        return new HRBaseServiceHelper("hrcs_permfilegrpmember").queryOne("permfilegrp", new QFilter("permfile", "=", permFileId));
    }

    /** The department of the user's main (not part-time) job, or null. */
    public static Long getMainDepIdByUser(Long userId) {
        DynamicObject user = new HRBaseServiceHelper("bos_user").queryOne(userId);
        return user == null ? null : user.getDynamicObjectCollection("entryentity").stream()
            .filter(job -> !job.getBoolean("ispartjob") && job.get("dpt") != null)
            .map(job -> job.getLong("dpt.id")).findFirst().orElse(null);
    }

    /** The role's platform record, holding its name. */
    public static DynamicObject getRoleName(String roleId) {
        return new HRBaseServiceHelper("perm_role").queryOne("id,number,name", roleId);
    }

    /** True while members are being assigned to the role: its assign lock is held. */
    public static boolean isRoleAssigning(String roleId, String roleName) {
        return isMutexDataLock(roleId, "perm_role", "assign");
    }
}
