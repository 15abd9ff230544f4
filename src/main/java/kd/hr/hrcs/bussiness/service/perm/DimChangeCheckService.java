/*
 * Counts how many business functions have a data permission on the page that differs from the one
 * the page loaded, reading both maps from the page cache.
 */
package kd.hr.hrcs.bussiness.service.perm;

import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IFormView;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;
import kd.hr.hrcs.common.constants.perm.RoleDataPermModel;

/**
 * Description:维度权限变化检查
 */
public class DimChangeCheckService {

    /** The number of business functions whose data permission differs from the one the page loaded. */
    public static int checkDimDiff(IFormView view) {
        PermPageCacheUtil cacheUtil = new PermPageCacheUtil(view.getPageCache());
        Map<String, RoleDataPermModel> original = cacheUtil.getOriginalDataPerm();
        Map<String, RoleDataPermModel> current = cacheUtil.getAllDataPerm();
        Set<String> funcs = new HashSet<>(original.keySet());
        funcs.addAll(current.keySet());
        // Models are compared by their fastjson form, and a function on only one side counts too:
        // original {a,b} and current {b,c} with b unchanged gives 2.
        return (int) funcs.stream().filter(func -> !Objects.equals(JSON.toJSON(original.get(func)), JSON.toJSON(current.get(func)))).count();
    }
}
