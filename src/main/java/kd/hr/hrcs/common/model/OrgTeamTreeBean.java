/*
 * Plain bean for one node of the org and team tree. The Long ids stay null until set, and leaf,
 * includesub and includeSubAdminOrg start false, so a bare node reads as a non-leaf with both
 * include flags off. Its property names differ from PermDimTreeEntryModel's (includeSubAdminOrg
 * against admincontainssub, structProject against currentstructprojectid, currentClassify against
 * currentotclassifyid), so a copy by property name between the two does not carry those values
 * across.
 */
package kd.hr.hrcs.common.model;

/**
 * Description:组织&团队树节点：一个组织或团队及其所在的组织架构项目
 */
public class OrgTeamTreeBean {

    /**
     * A Long here, while PermDimTreeEntryModel keeps its id as text, so moving an id between them
     * needs a conversion.
     */
    private Long id;

    private String name;

    private String number;

    private boolean leaf;

    /** Whether the current user administers it, so that it may be picked. */
    private boolean hasPerm;

    private String structLongNumber;

    private Long structProject;

    /** The project the node's project relies on, or null. */
    private Long structProjectRelyOn;

    /** The org type (classify) of the node. */
    private Long currentClassify;

    /** The text of the node's label, e.g. that it is disabled. */
    private String labelPara;

    /**
     * Lowercase, giving the property name includesub, the same as in PermDimTreeEntryModel.
     */
    private boolean includesub;

    /**
     * Camel case, so its bean property is includeSubAdminOrg; isIncludeSubAdminOrg and
     * setIncludeSubAdminOrg pair up under that name.
     */
    private boolean includeSubAdminOrg;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    public boolean isHasPerm() {
        return hasPerm;
    }

    public void setHasPerm(boolean hasPerm) {
        this.hasPerm = hasPerm;
    }

    public String getStructLongNumber() {
        return structLongNumber;
    }

    public void setStructLongNumber(String structLongNumber) {
        this.structLongNumber = structLongNumber;
    }

    public Long getStructProject() {
        return structProject;
    }

    public void setStructProject(Long structProject) {
        this.structProject = structProject;
    }

    public Long getStructProjectRelyOn() {
        return structProjectRelyOn;
    }

    public void setStructProjectRelyOn(Long structProjectRelyOn) {
        this.structProjectRelyOn = structProjectRelyOn;
    }

    public Long getCurrentClassify() {
        return currentClassify;
    }

    public void setCurrentClassify(Long currentClassify) {
        this.currentClassify = currentClassify;
    }

    public String getLabelPara() {
        return labelPara;
    }

    public void setLabelPara(String labelPara) {
        this.labelPara = labelPara;
    }

    public boolean isIncludesub() {
        return includesub;
    }

    public void setIncludesub(boolean includesub) {
        this.includesub = includesub;
    }

    public boolean isIncludeSubAdminOrg() {
        return includeSubAdminOrg;
    }

    public void setIncludeSubAdminOrg(boolean includeSubAdminOrg) {
        this.includeSubAdminOrg = includeSubAdminOrg;
    }
}
