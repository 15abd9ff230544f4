/*
 * Travels with its group and RoleDataPermModel through the page cache as JSON, so each property
 * keeps a getter and setter for the round trip; the ids and the limit flag are text, and the value
 * map starts empty rather than null.
 */
package kd.hr.hrcs.common.constants.perm;

import java.util.HashMap;
import java.util.Map;

/**
 * Description:角色数据权限中的一个维度：是否不限，以及所选的维度值（值id -> id、number、name）
 */
public class DimModel {

    private String dimId;

    private String dimNumber;

    /** "1": the dimension is not limited; "0": only the chosen values. */
    private String limit;

    /**
     * Empty for a fresh model, meaning no value is chosen yet.
     */
    private Map<String, Map<String, Object>> dimValues = new HashMap<>();

    public String getDimId() {
        return dimId;
    }

    public void setDimId(String dimId) {
        this.dimId = dimId;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getLimit() {
        return limit;
    }

    public void setLimit(String limit) {
        this.limit = limit;
    }

    public Map<String, Map<String, Object>> getDimValues() {
        return dimValues;
    }

    public void setDimValues(Map<String, Map<String, Object>> dimValues) {
        this.dimValues = dimValues;
    }
}
