/*
 * Getter and setter names follow JavaBean rules, so bean and JSON tools see the properties
 * haschildren, includesub and admincontainssub under these lowercase names. Unset booleans read as
 * false and seq as 0, while the two Long ids stay null until set, which keeps an absent id apart
 * from 0.
 */
package kd.hr.hrcs.common.constants.perm;

/**
 * Description:维度树选择器的分录行：一个选中的节点，页面缓存中保存完整的分录
 */
public class PermDimTreeEntryModel {

    private String id;

    private String number;

    private String name;

    /**
     * False until set, so a row reads as having no children.
     */
    private boolean haschildren;

    private int seq;

    /**
     * Null until set; a boxed Long keeps a missing id apart from 0.
     */
    private Long currentotclassifyid;

    private Long currentstructprojectid;

    /**
     * includesub and admincontainssub both default to false, so a row built without them includes
     * neither.
     */
    private boolean includesub;

    private boolean admincontainssub;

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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isHaschildren() {
        return haschildren;
    }

    public void setHaschildren(boolean haschildren) {
        this.haschildren = haschildren;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public Long getCurrentotclassifyid() {
        return currentotclassifyid;
    }

    public void setCurrentotclassifyid(Long currentotclassifyid) {
        this.currentotclassifyid = currentotclassifyid;
    }

    public Long getCurrentstructprojectid() {
        return currentstructprojectid;
    }

    public void setCurrentstructprojectid(Long currentstructprojectid) {
        this.currentstructprojectid = currentstructprojectid;
    }

    public boolean isIncludesub() {
        return includesub;
    }

    public void setIncludesub(boolean includesub) {
        this.includesub = includesub;
    }

    public boolean isAdmincontainssub() {
        return admincontainssub;
    }

    public void setAdmincontainssub(boolean admincontainssub) {
        this.admincontainssub = admincontainssub;
    }
}
