/*
 * Its sorted map keeps the dimensions in key order; the getter hands out the live map, so edits
 * change the model itself.
 */
package kd.hr.hrcs.common.constants.perm;

import java.util.TreeMap;

/**
 * Description:角色数据权限中的一个维度组：维度编码 -> 维度
 */
public class DimGrpModel {

    private TreeMap<String, DimModel> dimMap = new TreeMap<>();

    public TreeMap<String, DimModel> getDimMap() {
        return dimMap;
    }

    public void setDimMap(TreeMap<String, DimModel> dimMap) {
        this.dimMap = dimMap;
    }
}
