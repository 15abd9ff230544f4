/* Stand-in for the HR base platform: an admin group that may assign a role, and whether it may change it. */
package kd.hr.hbp.common.model.perm.op;

public class RoleAssignScopeBean {
    private long adminGroupId;
    private boolean modifiable;

    public long getAdminGroupId() {
        return adminGroupId;
    }

    public void setAdminGroupId(long adminGroupId) {
        this.adminGroupId = adminGroupId;
    }

    public boolean isModifiable() {
        return modifiable;
    }

    public void setModifiable(boolean modifiable) {
        this.modifiable = modifiable;
    }
}
