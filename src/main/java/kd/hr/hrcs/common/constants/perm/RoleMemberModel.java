/*
 * Pairs a role id with a live, initially empty list of details that callers may append to; each
 * detail is immutable, so changing one means replacing it.
 */
package kd.hr.hrcs.common.constants.perm;

import java.util.ArrayList;
import java.util.List;

/**
 * Description:角色成员：一个角色与其成员明细
 */
public class RoleMemberModel {

    private String roleId;

    private List<RoleMemberDetailModel> details = new ArrayList<>();

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public List<RoleMemberDetailModel> getDetails() {
        return details;
    }

    public void setDetails(List<RoleMemberDetailModel> details) {
        this.details = details;
    }
}
