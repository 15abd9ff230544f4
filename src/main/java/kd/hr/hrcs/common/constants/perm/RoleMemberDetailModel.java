package kd.hr.hrcs.common.constants.perm;

import java.util.Date;

/**
 * Description:角色成员明细：一个权限档案的分配及其有效期
 */
public class RoleMemberDetailModel {

    private final long permFileId;

    private final Date validStart;

    private final Date validEnd;

    /** Whether the member's data permission is its own ("1") or the role's ("0"). */
    private final String customEnable;

    /** The user-role relation it changes, 0 for a new one. */
    private final Long relateId;

    public RoleMemberDetailModel(long permFileId, Date validStart, Date validEnd, String customEnable, Long relateId) {
        this.permFileId = permFileId;
        this.validStart = validStart;
        this.validEnd = validEnd;
        this.customEnable = customEnable;
        this.relateId = relateId;
    }

    public long getPermFileId() {
        return permFileId;
    }

    public Date getValidStart() {
        return validStart;
    }

    public Date getValidEnd() {
        return validEnd;
    }

    public String getCustomEnable() {
        return customEnable;
    }

    public Long getRelateId() {
        return relateId;
    }
}
