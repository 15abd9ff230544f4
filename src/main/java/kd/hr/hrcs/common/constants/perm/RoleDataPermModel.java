/*
 * Models reach the page cache as JSON through PermPageCacheUtil, keyed by function id as text, and
 * are read back through the declared types, so every property keeps a getter and setter. All four
 * maps start empty, so a model built fresh has no null map. addAllDataPerm replaces a whole model
 * per function, so a caller passes each group of that function, not only the changed ones.
 */
package kd.hr.hrcs.common.constants.perm;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Description:角色在一个业务职能（hrBuCaFunc）下的数据权限：维度组 id -> 维度组
 */
public class RoleDataPermModel {

    private Long hrBuCaFunc;

    private Map<String, DimGrpModel> dimGroupMap = new HashMap<>();

    private Map<String, DimGrpModel> reDimGroupMap = new HashMap<>();

    private Map<String, Map<String, Object>> orgMap = new HashMap<>();

    /**
     * One set per key, so a repeated value is kept once.
     */
    private Map<String, Set<String>> roleDimRelatDisableMap = new HashMap<>();

    public Long getHrBuCaFunc() {
        return hrBuCaFunc;
    }

    public void setHrBuCaFunc(Long hrBuCaFunc) {
        this.hrBuCaFunc = hrBuCaFunc;
    }

    public Map<String, DimGrpModel> getDimGroupMap() {
        return dimGroupMap;
    }

    public void setDimGroupMap(Map<String, DimGrpModel> dimGroupMap) {
        this.dimGroupMap = dimGroupMap;
    }

    public Map<String, DimGrpModel> getReDimGroupMap() {
        return reDimGroupMap;
    }

    public void setReDimGroupMap(Map<String, DimGrpModel> reDimGroupMap) {
        this.reDimGroupMap = reDimGroupMap;
    }

    public Map<String, Map<String, Object>> getOrgMap() {
        return orgMap;
    }

    public void setOrgMap(Map<String, Map<String, Object>> orgMap) {
        this.orgMap = orgMap;
    }

    public Map<String, Set<String>> getRoleDimRelatDisableMap() {
        return roleDimRelatDisableMap;
    }

    public void setRoleDimRelatDisableMap(Map<String, Set<String>> roleDimRelatDisableMap) {
        this.roleDimRelatDisableMap = roleDimRelatDisableMap;
    }
}
