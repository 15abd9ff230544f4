/* Stand-in for the HR base platform: an admin group a role is open to. */
package kd.hr.hbp.common.model.perm.op;

public class RoleOpenScopeBean {
    private long adminGroupId;

    public long getAdminGroupId() {
        return adminGroupId;
    }

    public void setAdminGroupId(long adminGroupId) {
        this.adminGroupId = adminGroupId;
    }
}
