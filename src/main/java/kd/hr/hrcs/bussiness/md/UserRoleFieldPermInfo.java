package kd.hr.hrcs.bussiness.md;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Description:角色在一个应用的一个实体上的字段权限
 */
public class UserRoleFieldPermInfo implements Serializable {

    private String appId;

    private String entityNum;

    /** One map a field: field (its key) and permType (the field's permission). */
    private List<Map<String, String>> fieldPermModelList = new ArrayList<>();

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public void setEntityNum(String entityNum) {
        this.entityNum = entityNum;
    }

    public List<Map<String, String>> getFieldPermModelList() {
        return fieldPermModelList;
    }

    public void setFieldPermModelList(List<Map<String, String>> fieldPermModelList) {
        this.fieldPermModelList = fieldPermModelList;
    }

    /** Set when the entity's field permissions are removed with it; such an entry is not saved. */
    private boolean emptyFlag;

    public boolean isEmptyFlag() {
        return emptyFlag;
    }

    public void setEmptyFlag(boolean emptyFlag) {
        this.emptyFlag = emptyFlag;
    }
}
