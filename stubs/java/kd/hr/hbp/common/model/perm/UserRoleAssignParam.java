/* Stand-in for the HR base platform: one assignment of a role to a permission file, as handed to the assign operations. */
package kd.hr.hbp.common.model.perm;

import java.util.Date;

public class UserRoleAssignParam {
    private String roleId;
    private Long permFileId;
    private Date validStart;
    private Date validEnd;
    /** userRoleAdd or userRoleModify. */
    private String operationType;
    /** The assignment changed, 0 for a new one. */
    private Long relateId;
    /** The page that assigns. */
    private String pageSource;
    /** "1" when the member has its own data permission, "0" when it takes the role's. */
    private String customEnable;

    /** The member's own data permission, as JSON, when customEnable is "1". */
    private String customDataPerm;

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public Long getPermFileId() {
        return permFileId;
    }

    public void setPermFileId(Long permFileId) {
        this.permFileId = permFileId;
    }

    public Date getValidStart() {
        return validStart;
    }

    public void setValidStart(Date validStart) {
        this.validStart = validStart;
    }

    public Date getValidEnd() {
        return validEnd;
    }

    public void setValidEnd(Date validEnd) {
        this.validEnd = validEnd;
    }

    public String getOperationType() {
        return operationType;
    }

    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }

    public Long getRelateId() {
        return relateId;
    }

    public void setRelateId(Long relateId) {
        this.relateId = relateId;
    }

    public String getPageSource() {
        return pageSource;
    }

    public void setPageSource(String pageSource) {
        this.pageSource = pageSource;
    }

    public String getCustomEnable() {
        return customEnable;
    }

    public void setCustomEnable(String customEnable) {
        this.customEnable = customEnable;
    }

    public String getCustomDataPerm() {
        return customDataPerm;
    }

    public void setCustomDataPerm(String customDataPerm) {
        this.customDataPerm = customDataPerm;
    }
}
