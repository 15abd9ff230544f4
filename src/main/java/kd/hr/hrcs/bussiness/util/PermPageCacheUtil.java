package kd.hr.hrcs.bussiness.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.md.UserRoleFieldPermInfo;
import kd.hr.hrcs.common.constants.perm.RoleDataPermModel;

/**
 * Description:角色权限页面缓存：功能权限、维度、数据权限和动态控件都以 JSON 存在页面缓存中
 */
public class PermPageCacheUtil {

    private static final String ALL_DATA_PERM = "allDataPerm";

    private static final String ORIGINAL_DATA_PERM = "originalDataPerm";

    private static final String ASSIGNED_DIM_INFO = "assignedDimInfo";

    private static final String ASSIGNED_HRBUCA_DIM = "assignedHrBuCaDim";

    private static final String FUNC_PERM_DATA_LIST = "funcPermDataList";

    private static final String ENTITY_BUCA_FUNC_MAP = "entityBuCaFuncMap";

    private static final String ALL_APP_HRBUCA_MAP = "allAppHrBuCaMap";

    private final IPageCache pageCache;

    private final String pageId;

    public PermPageCacheUtil(IPageCache pageCache) {
        this.pageCache = pageCache;
        this.pageId = null;
    }

    /**
     * The cache of the view, or of its parent view when fromParent is true; the view's page id
     * names its dynamic control entries.
     */
    public PermPageCacheUtil(IFormView view, boolean fromParent) {
        IFormView owner = fromParent ? view.getParentView() : view;
        this.pageCache = owner.getPageCache();
        this.pageId = owner.getPageId();
    }

    public IPageCache getPageCache() {
        return pageCache;
    }

    public String get(String key) {
        return pageCache.get(key);
    }

    public void put(String key, String value) {
        pageCache.put(key, value);
    }

    public void remove(String key) {
        pageCache.remove(key);
    }

    private <T> T read(String key, TypeReference<T> type, T empty) {
        String json = pageCache.get(key);
        return HRStringUtils.isEmpty(json) ? empty : JSON.parseObject(json, type);
    }

    private void write(String key, Object value) {
        pageCache.put(key, JSON.toJSONString(value));
    }

    /** The data permission of every business function, keyed by the function id as text. */
    public Map<String, RoleDataPermModel> getAllDataPerm() {
        return read(ALL_DATA_PERM, new TypeReference<Map<String, RoleDataPermModel>>() {
        }, new HashMap<>());
    }

    /** Adds the models to the cached ones, replacing those of the same function. */
    public void addAllDataPerm(Map<String, RoleDataPermModel> dataPerms) {
        Map<String, RoleDataPermModel> all = getAllDataPerm();
        all.putAll(dataPerms);
        write(ALL_DATA_PERM, all);
    }

    public RoleDataPermModel getDataPerm(String hrBuCaFunc) {
        return getAllDataPerm().get(hrBuCaFunc);
    }

    public void setOriginalDataPerm(Map<String, RoleDataPermModel> dataPerms) {
        write(ORIGINAL_DATA_PERM, dataPerms);
    }

    /** The data permission as the page loaded it. */
    public Map<String, RoleDataPermModel> getOriginalDataPerm() {
        return read(ORIGINAL_DATA_PERM, new TypeReference<Map<String, RoleDataPermModel>>() {
        }, new HashMap<>());
    }

    /**
     * Caches the dimensions the role's data permission uses: by dimension id, and by business
     * function then dimension id (see dimInfo).
     */
    public void setAssignedDimIntoCache(String roleId) {
        QFilter filter = new QFilter("role", "=", roleId).and(new QFilter("relate", "=", 0L));
        cacheDims(new LinkedHashMap<>(), new LinkedHashMap<>(), new HRBaseServiceHelper("hrcs_roledimension").query(new QFilter[]{filter}));
    }

    /**
     * Keeps the dimensions of the assigned business functions only, and adds to each the
     * dimensions that its data permission has (hrcs_bucafuncdim) and it lacks.
     */
    private void addBuCaFuncDims(Set<String> assigned) {
        Map<String, Map<String, Map<String, Object>>> hrBuCaDim = getAssignedHrBuCaDim();
        hrBuCaDim.keySet().retainAll(assigned);
        QFilter filter = new QFilter("bucafunc", "in", assigned.stream().map(Long::valueOf).collect(Collectors.toList()));
        cacheDims(getAssignedDimInfo(), hrBuCaDim, new HRBaseServiceHelper("hrcs_bucafuncdim").query(new QFilter[]{filter}));
    }

    /** Adds the dimension of each row (with its business function, bucafunc) that the caches lack, and writes them. */
    private void cacheDims(Map<String, Map<String, Object>> dimInfo, Map<String, Map<String, Map<String, Object>>> hrBuCaDim,
            DynamicObject[] rows) {
        for (DynamicObject row : rows) {
            Map<String, Object> info = dimInfo(row.getDynamicObject("dimension"));
            dimInfo.putIfAbsent((String) info.get("dimId"), info);
            hrBuCaDim.computeIfAbsent(row.getString("bucafunc"), k -> new LinkedHashMap<>()).putIfAbsent((String) info.get("dimId"), info);
        }
        write(ASSIGNED_DIM_INFO, dimInfo);
        write(ASSIGNED_HRBUCA_DIM, hrBuCaDim);
    }

    /**
     * A dimension as its controls show it: dimId, dimensionNumber, name, showType, dataSource and
     * dimGroup; a checkbox dimension also the rows of its data source (enumList with their ids as
     * text, the keys of its values; enumIdList; enumNameList), an org/team dimension the structure
     * projects (structProjects: id and name).
     */
    private static Map<String, Object> dimInfo(DynamicObject dim) {
        Map<String, Object> info = new HashMap<>();
        info.put("dimId", dim.getString("id"));
        info.put("dimensionNumber", dim.getString("number"));
        info.put("name", dim.getString("name"));
        info.put("showType", dim.getString("showtype"));
        info.put("dataSource", dim.getString("datasource"));
        info.put("dimGroup", dim.getString("dimgroup"));
        if (HRStringUtils.equals("checkbox", dim.getString("showtype"))) {
            List<String> enumList = new ArrayList<>();
            List<Long> enumIdList = new ArrayList<>();
            List<String> enumNameList = new ArrayList<>();
            for (DynamicObject value : new HRBaseServiceHelper(dim.getString("datasource")).query("id,name", new QFilter[0])) {
                enumList.add(value.getString("id"));
                enumIdList.add(value.getLong("id"));
                enumNameList.add(value.getString("name"));
            }
            info.put("enumList", enumList);
            info.put("enumIdList", enumIdList);
            info.put("enumNameList", enumNameList);
        } else if (HRStringUtils.equals("teamblock", dim.getString("showtype"))) {
            List<Map<String, String>> projects = new ArrayList<>();
            for (DynamicObject project : new HRBaseServiceHelper("haos_structproject").query("id,name", new QFilter[0])) {
                Map<String, String> item = new HashMap<>(2);
                item.put("id", project.getString("id"));
                item.put("name", project.getString("name"));
                projects.add(item);
            }
            info.put("structProjects", projects);
        }
        return info;
    }

    public Map<String, Map<String, Object>> getAssignedDimInfo() {
        Map<String, Map<String, Object>> dimInfo = read(ASSIGNED_DIM_INFO, new TypeReference<Map<String, Map<String, Object>>>() {
        }, new HashMap<>());
        // the cache's JSON gives small ids back as Integer; a checkbox dimension's ids are read as Long
        dimInfo.values().stream().filter(info -> info.get("enumIdList") != null).forEach(info -> info.put("enumIdList",
            ((List<?>) info.get("enumIdList")).stream().map(id -> ((Number) id).longValue()).collect(Collectors.toList())));
        return dimInfo;
    }

    public Map<String, Map<String, Map<String, Object>>> getAssignedHrBuCaDim() {
        return read(ASSIGNED_HRBUCA_DIM, new TypeReference<Map<String, Map<String, Map<String, Object>>>>() {
        }, new HashMap<>());
    }

    /** The role's function permissions, each with entityNumber and appId. */
    public List<Map<String, String>> getFuncPermDataList() {
        return read(FUNC_PERM_DATA_LIST, new TypeReference<List<Map<String, String>>>() {
        }, new ArrayList<>());
    }

    public void updateFuncPermDataList(List<Map<String, String>> funcPermDataList) {
        write(FUNC_PERM_DATA_LIST, funcPermDataList);
    }

    /** Entity number -> app id -> business function id. */
    public Map<String, Map<String, String>> getAssignedEntityBuCaFuncMap() {
        return read(ENTITY_BUCA_FUNC_MAP, new TypeReference<Map<String, Map<String, String>>>() {
        }, new HashMap<>());
    }

    public void setEntityBuCaFuncMap(Map<String, Map<String, String>> entityBuCaFuncMap) {
        write(ENTITY_BUCA_FUNC_MAP, entityBuCaFuncMap);
    }

    /** App id -> its business function settings, such as buCaFuncId. */
    public Map<String, Map<String, String>> getAllAppHrBuCaMap() {
        return read(ALL_APP_HRBUCA_MAP, new TypeReference<Map<String, Map<String, String>>>() {
        }, new HashMap<>());
    }

    /** Records a dynamic control's metadata under the cache key of all controls of a main page. */
    public void addControl(String cacheKey, String controlKey, Map<String, Object> control) {
        Map<String, Map<String, Object>> controls = getAllControl(cacheKey);
        controls.put(controlKey, control);
        write(cacheKey, controls);
    }

    public Map<String, Map<String, Object>> getAllControl(String cacheKey) {
        return read(cacheKey, new TypeReference<Map<String, Map<String, Object>>>() {
        }, new HashMap<>());
    }

    /** The keys of the dynamic controls of one dimension group. */
    public List<String> getGrpControlList(String cacheKey, String groupId) {
        return read(cacheKey, new TypeReference<Map<String, List<String>>>() {
        }, new HashMap<>()).get(groupId);
    }

    public void setGrpControlList(String cacheKey, String groupId, Set<String> controlKeys) {
        Map<String, List<String>> groups = read(cacheKey, new TypeReference<Map<String, List<String>>>() {
        }, new HashMap<>());
        groups.put(groupId, new ArrayList<>(controlKeys));
        write(cacheKey, groups);
    }

    /** Forgets the dynamic controls and control groups of this page. */
    public void clearControl() {
        pageCache.remove("control_" + pageId);
        pageCache.remove("grpControl_" + pageId);
    }

    /** The role's field permissions being edited, keyed by appId@entityNumber. */
    public Map<String, UserRoleFieldPermInfo> getFieldPermData() {
        return read("fieldPermCache", new TypeReference<Map<String, UserRoleFieldPermInfo>>() {
        }, new HashMap<>());
    }

    /** The role's function permissions as loaded, before any edit. */
    public List<Map<String, String>> getOriginalFuncPermDataList() {
        return read("originalFuncPermDataList", new TypeReference<List<Map<String, String>>>() {
        }, new ArrayList<>());
    }

    public void setOriginalFuncPermDataList(List<Map<String, String>> funcPermDataList) {
        write("originalFuncPermDataList", funcPermDataList);
    }

    /** The business functions that may hold data permissions, by function id: name and the like. */
    public Map<String, Map<String, Object>> getAllHrBuCaMap() {
        return read("allHrBuCaMap", new TypeReference<Map<String, Map<String, Object>>>() {
        }, new HashMap<>());
    }

    /** The business functions the role's function permissions lead to. */
    public Set<String> getAssignedHrBuCaSet() {
        return read("assignedHrBuCaSet", new TypeReference<Set<String>>() {
        }, new HashSet<>());
    }

    /**
     * Cloud id to the business functions assigned in it; their union is the assigned set, whose
     * dimensions are then the assigned ones.
     */
    public void updateAssignedBuCaFunc(Map<String, Set<String>> assignedCloudBuCaFunc) {
        write("assignedCloudBuCaFunc", assignedCloudBuCaFunc);
        Set<String> assigned = new HashSet<>();
        assignedCloudBuCaFunc.values().forEach(assigned::addAll);
        write("assignedHrBuCaSet", assigned);
        addBuCaFuncDims(assigned);
    }

    /** The dimensions assigned to the role, by dimension id. */
    public Map<String, Map<String, String>> getAssignedDim() {
        return read("assignedDim", new TypeReference<Map<String, Map<String, String>>>() {
        }, new HashMap<>());
    }

    /** The dimensions of each business function as loaded, before any edit. */
    public Map<String, Map<String, Map<String, Object>>> getOriginalHrBuCaDim() {
        return read("originalHrBuCaDim", new TypeReference<Map<String, Map<String, Map<String, Object>>>>() {
        }, new HashMap<>());
    }

    /** The role's function permissions as stored, from the items the assigned tree loaded ("RolePermItems"). */
    public List<Map<String, String>> getRoleFuncPermDataList() {
        List<Map<String, String>> perms = new ArrayList<>();
        for (Map<String, String> item : read("RolePermItems", new TypeReference<List<Map<String, String>>>() {
        }, new ArrayList<>())) {
            Map<String, String> perm = new HashMap<>(3);
            perm.put("entityNumber", item.get("entityNum"));
            perm.put("permItemId", item.get("permItemId"));
            perm.put("appId", item.get("appId"));
            perms.add(perm);
        }
        return perms;
    }

    public void setAssignedAppSet(Set<String> appIds) {
        write("assignedAppSet", appIds);
    }

    /** The dimension groups being edited are not to be saved. */
    public void setDoNotSaveDimGrp() {
        pageCache.put("doNotSaveDimGrp", "1");
    }

    public void setOriginalHrBuCaDim(Map<String, Map<String, Map<String, Object>>> hrBuCaDim) {
        write("originalHrBuCaDim", hrBuCaDim);
    }
}
