/* Stand-in for the HR base platform: a role's header as the role operations take it. */
package kd.hr.hbp.common.model.perm.op;

import java.util.Date;

import kd.bos.dataentity.entity.ILocaleString;

public class RoleBean {
    private String id;
    private String number;
    private ILocaleString name;
    private String type;
    private String group;
    private String createAdminGroup;
    private ILocaleString remark;
    private String property;
    private String interSection;
    private String useScope;
    private long modifier;
    private Date modifyTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public ILocaleString getName() {
        return name;
    }

    public void setName(ILocaleString name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getCreateAdminGroup() {
        return createAdminGroup;
    }

    public void setCreateAdminGroup(String createAdminGroup) {
        this.createAdminGroup = createAdminGroup;
    }

    public ILocaleString getRemark() {
        return remark;
    }

    public void setRemark(ILocaleString remark) {
        this.remark = remark;
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public String getInterSection() {
        return interSection;
    }

    public void setInterSection(String interSection) {
        this.interSection = interSection;
    }

    public String getUseScope() {
        return useScope;
    }

    public void setUseScope(String useScope) {
        this.useScope = useScope;
    }

    public long getModifier() {
        return modifier;
    }

    public void setModifier(long modifier) {
        this.modifier = modifier;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }
}
