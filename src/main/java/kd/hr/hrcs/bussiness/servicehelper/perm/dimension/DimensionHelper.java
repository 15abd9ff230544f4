package kd.hr.hrcs.bussiness.servicehelper.perm.dimension;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.mvc.cache.PageCache;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;
import kd.hr.hrcs.common.constants.perm.RoleDataPermModel;

/**
 * Description:角色数据权限的维度：按业务职能和维度组，在页面的数据范围面板中各打开一个维度组容器
 */
public class DimensionHelper {

    /** The container page of one dimension group. */
    private static final String DIM_GRP_CONTAINER = "hrcs_dimgrpcontainer";

    /** The panel of the main page that holds the containers. */
    private static final String DIM_GRP_PANEL = "dimgrppanel";

    /**
     * Caches the dimensions of the role's data permission, also as the ones the page loaded, and
     * shows their containers.
     */
    public static void loadRoleDimData(IFormView view, String roleId, PermPageCacheUtil cacheUtil) {
        cacheUtil.setAssignedDimIntoCache(roleId);
        cacheUtil.setOriginalHrBuCaDim(cacheUtil.getAssignedHrBuCaDim());
        showDimGrpContainers(view, cacheUtil);
    }

    /**
     * Opens one container for each business function and each dimension group of its cached
     * dimensions, replacing the one already open for it. A business function without a data
     * permission yet gets an empty one, which the container reads. The group's control keys are
     * recorded before it opens, since the container binds only a group that has them.
     */
    public static void showDimGrpContainers(IFormView view, PermPageCacheUtil cacheUtil) {
        String mainPageId = view.getPageId();
        Map<String, Map<String, Object>> dimInfoMap = cacheUtil.getAssignedDimInfo();
        cacheUtil.getAssignedHrBuCaDim().forEach((hrBuCaFunc, dims) -> {
            if (cacheUtil.getDataPerm(hrBuCaFunc) == null) {
                RoleDataPermModel dataPerm = new RoleDataPermModel();
                dataPerm.setHrBuCaFunc(Long.valueOf(hrBuCaFunc));
                cacheUtil.addAllDataPerm(Collections.singletonMap(hrBuCaFunc, dataPerm));
            }
            Map<String, List<String>> groups = new LinkedHashMap<>();
            dims.values().forEach(dim -> groups.computeIfAbsent((String) dim.get("dimGroup"), k -> new ArrayList<>())
                    .add((String) dim.get("dimensionNumber")));
            groups.forEach((groupId, dimNumbers) -> {
                String pageId = mainPageId + "_" + hrBuCaFunc + "_" + groupId;
                IFormView open = view.getView(pageId);
                if (open != null) {
                    open.getPageCache().put("clearData", "1");
                    open.close();
                }
                Map<String, Map<String, Object>> controlMap = DynamicControlHelper.getControlMap(hrBuCaFunc, groupId, dimInfoMap, dimNumbers);
                String grpControlKey = "grpControl_" + mainPageId;
                List<String> cached = cacheUtil.getGrpControlList(grpControlKey, groupId);
                Set<String> controlKeys = new HashSet<>(controlMap.keySet());
                if (cached != null) {
                    controlKeys.addAll(cached);
                }
                cacheUtil.setGrpControlList(grpControlKey, groupId, controlKeys);
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId(DIM_GRP_CONTAINER);
                parameter.setPageId(pageId);
                parameter.getOpenStyle().setShowType(ShowType.InContainer);
                parameter.getOpenStyle().setTargetKey(DIM_GRP_PANEL);
                parameter.setCustomParam("mainPageId", mainPageId);
                parameter.setCustomParam("currentHRbuCaFunc", hrBuCaFunc);
                parameter.setCustomParam("dimensionGroup", groupId);
                parameter.setCustomParam("dimension", new ArrayList<>(dimNumbers));
                parameter.setCustomParam("controlMap", controlMap);
                parameter.setCustomParam("viewStatus", view.getPageCache().get("viewStatus"));
                view.showForm(parameter);
            });
        });
    }

    /** Forgets the control group of a closing container page in its main page's cache. */
    public static void deleteDimGrp(IFormView view) {
        Map<String, Object> params = view.getFormShowParameter().getCustomParams();
        String mainPageId = (String) params.get("mainPageId");
        PermPageCacheUtil cacheUtil = new PermPageCacheUtil(new PageCache(mainPageId, false));
        String cacheKey = "grpControl_" + mainPageId;
        cacheUtil.setGrpControlList(cacheKey, (String) params.get("dimensionGroup"), new HashSet<>());
    }
}
