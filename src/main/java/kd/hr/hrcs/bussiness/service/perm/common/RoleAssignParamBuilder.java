/*
 * Builds UserRoleAssignParam objects that assign a role to permission files, all through one
 * private builder that fills the role, file, validity, custom flag, relation id, operation type
 * and page source. The file-id batch and the update variant set customEnable "0". The model batch
 * copies each detail's own flag. The custom variant sets "1" and attaches the member's data
 * permission as a JSON string. Each public method returns new objects, and none reads existing
 * assignments.
 */
package kd.hr.hrcs.bussiness.service.perm.common;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.hr.hbp.common.model.perm.UserRoleAssignParam;
import kd.hr.hrcs.bussiness.md.UserRoleFieldPermInfo;
import kd.hr.hrcs.common.constants.perm.RoleDataPermModel;
import kd.hr.hrcs.common.constants.perm.RoleMemberDetailModel;
import kd.hr.hrcs.common.constants.perm.RoleMemberModel;

/**
 * Description:构建用户角色分配参数
 */
public class RoleAssignParamBuilder {

    /** New assignments of the role to each permission file, all with the same validity, taking the role's data permission. */
    public static List<UserRoleAssignParam> buildNewAssignParamBatch(String roleId, List<Long> permFileIds, Date validStart, Date validEnd,
            String operationType, String pageSource) {
        List<UserRoleAssignParam> params = new ArrayList<>();
        for (Long permFileId : permFileIds) {
            // Every element gets relateId 0L and the same validity; an empty id list returns an
            // empty list.
            params.add(build(roleId, permFileId, validStart, validEnd, "0", 0L, operationType, pageSource));
        }
        return params;
    }

    /** New assignments of the model's role, one for each detail with its own validity. */
    public static List<UserRoleAssignParam> buildNewAssignParamBatch(RoleMemberModel model, String operationType, String pageSource) {
        List<UserRoleAssignParam> params = new ArrayList<>();
        for (RoleMemberDetailModel detail : model.getDetails()) {
            // Each detail supplies its own validity, customEnable and relateId; the list keeps the
            // order of getDetails().
            params.add(build(model.getRoleId(), detail.getPermFileId(), detail.getValidStart(), detail.getValidEnd(),
                    detail.getCustomEnable(), detail.getRelateId(), operationType, pageSource));
        }
        return params;
    }

    /**
     * One assignment with the member's own data permission (customEnable "1"); the field
     * permission stays the role's.
     */
    public static List<UserRoleAssignParam> buildAssignParamCustomSingle(String roleId, Long permFileId, Date validStart, Date validEnd,
            List<RoleDataPermModel> dataPerms, Map<String, UserRoleFieldPermInfo> fieldPerms, String operationType, Long relateId,
            String pageSource) {
        UserRoleAssignParam param = build(roleId, permFileId, validStart, validEnd, "1", relateId, operationType, pageSource);
        // The data permission models travel as one fastjson string; two models give a two-element
        // JSON array.
        param.setCustomDataPerm(JSON.toJSONString(dataPerms));
        // Always a one-element list, the same shape the batch builders return.
        List<UserRoleAssignParam> params = new ArrayList<>();
        params.add(param);
        return params;
    }

    /** A changed assignment that takes the role's data permission. */
    public static UserRoleAssignParam buildUpdateAssignParamSingle(String roleId, Long permFileId, Date validStart, Date validEnd,
            String operationType, Long relateId, String pageSource) {
        // Differs from the file-id batch only in taking the caller's relateId instead of 0L.
        return build(roleId, permFileId, validStart, validEnd, "0", relateId, operationType, pageSource);
    }

    /**
     * The custom data permission is left unset here; only the custom variant adds it. customEnable
     * and relateId come before operationType in this signature, unlike the public methods, so a
     * new caller must pass them in that order.
     */
    private static UserRoleAssignParam build(String roleId, Long permFileId, Date validStart, Date validEnd, String customEnable,
            Long relateId, String operationType, String pageSource) {
        UserRoleAssignParam param = new UserRoleAssignParam();
        param.setRoleId(roleId);
        param.setPermFileId(permFileId);
        param.setValidStart(validStart);
        param.setValidEnd(validEnd);
        param.setCustomEnable(customEnable);
        param.setRelateId(relateId);
        param.setOperationType(operationType);
        param.setPageSource(pageSource);
        return param;
    }
}
