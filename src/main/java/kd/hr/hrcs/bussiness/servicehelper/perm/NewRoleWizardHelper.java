package kd.hr.hrcs.bussiness.servicehelper.perm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.perm.dimension.PermRelateServiceHelper;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;

/**
 * Description:新建角色向导
 */
public class NewRoleWizardHelper {

    /**
     * The permissions related (hrcs_permrelat entry rows, with app and entitytypeid) to the
     * assigned function permissions that are a relation's main item (held by its number).
     */
    public static List<DynamicObject> getAllRelatedPerms(List<Map<String, String>> funcPermDataList) {
        List<DynamicObject> related = new ArrayList<>();
        Map<String, String> permItems = PermRelateServiceHelper.queryPermItems();
        for (DynamicObject relat : new HRBaseServiceHelper("hrcs_permrelat").loadDynamicObjectArray(new QFilter[0])) {
            boolean assigned = funcPermDataList.stream().anyMatch(perm -> relat.getString("entitytype.id").equals(perm.get("entityNumber"))
                && relat.getString("bizapp.id").equals(perm.get("appId")) && perm.get("permItemId").equals(permItems.get(relat.getString("mainpermitem"))));
            if (assigned) {
                related.addAll(relat.getDynamicObjectCollection("entryentity"));
            }
        }
        return related;
    }

    /** Page cache key of the wizard's current step, "1" to "4". */
    private static final String WIZARD_TAB_INDEX = "wizardTabIndex";

    private static final int LAST_STEP = 4;

    /** The step the wizard stands on. */
    public static int getStep(IFormView view) {
        String index = view.getPageCache().get(WIZARD_TAB_INDEX);
        return HRStringUtils.isEmpty(index) ? 1 : Integer.parseInt(index);
    }

    /** True, with a tip, when the role's number or name is missing. */
    public static boolean checkBaseInfo(IFormView view) {
        if (HRStringUtils.isEmpty((String) view.getModel().getValue("number"))) {
            view.showTipNotification(ResManager.loadKDString("请填写角色编码。", "NewRoleWizardHelper_0", "hrmp-hrcs-business"));
            return true;
        }
        Object name = view.getModel().getValue("name");
        if (name == null || HRStringUtils.isEmpty(name.toString())) {
            view.showTipNotification(ResManager.loadKDString("请填写角色名称。", "NewRoleWizardHelper_1", "hrmp-hrcs-business"));
            return true;
        }
        return false;
    }

    /**
     * True, with a tip, when the step being left lacks its permission data: the function
     * permissions on step 2, the data permissions of the assigned business functions on step 3.
     */
    public static boolean checkPermDataComplete(IFormView view, IFormPlugin plugin) {
        int step = getStep(view);
        if (step == 2 && new PermPageCacheUtil(view.getPageCache()).getFuncPermDataList().isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("请分配功能权限。", "NewRoleWizardHelper_2", "hrmp-hrcs-business"));
            return true;
        }
        return step == 3 && RoleServiceHelper.checkPermDataComplete(view,
            (String) view.getModel().getValue("property"), true, new StringBuilder());
    }

    /** Moves the wizard one step on or back and shows that step's page. */
    public static void doStepAction(IFormView view, boolean next) {
        int step = Math.max(1, Math.min(LAST_STEP, getStep(view) + (next ? 1 : -1)));
        view.getPageCache().put(WIZARD_TAB_INDEX, String.valueOf(step));
        Tab tab = view.getControl("tabap");
        tab.activeTab("tabpage" + step);
    }

    /** The cloud card of the business functions shows on the data permission step only. */
    public static void handleDimEntryCard(IFormView view, String tabIndex) {
        view.setVisible("3".equals(tabIndex), "cloudentryentity");
    }

    /** The data permission tab shows on the data permission step only, with the containers of the role's dimensions. */
    public static void handleDataPermTab(IFormView view, String tabIndex) {
        view.setVisible("3".equals(tabIndex), "datapermtab");
        if ("3".equals(tabIndex)) {
            RoleServiceHelper.reloadDataPermContainer(view);
        }
    }

    /** Previous from step 2 on, next until the last step, and save on the last step. */
    public static void handleCtrlVisible(IFormView view) {
        int step = getStep(view);
        view.setVisible(step > 1, "btnprev");
        view.setVisible(step < LAST_STEP, "btnnext");
        view.setVisible(step == LAST_STEP, "btnsave");
    }

    /**
     * Adds to the node maps the entities of the permissions related to the assigned ones, under
     * their apps when the role holds the app.
     */
    public static void addRelatedNodeMap(Map<String, Map<String, String>> nodeMap, Map<String, Map<String, String>> parentMap,
            List<Map<String, String>> funcPermDataList) {
        for (DynamicObject related : getAllRelatedPerms(funcPermDataList)) {
            String appNodeId = related.getString("app.id") + "#app";
            Map<String, String> entities = nodeMap.get(appNodeId);
            if (entities == null) {
                continue;
            }
            String entityNodeId = related.getString("entitytypeid.dentityid") + "|" + related.getString("entitytypeid.id")
                + "@" + related.getString("app.id") + "#entity";
            String name = related.getString("entitytypeid.name");
            entities.putIfAbsent(entityNodeId, name);
            Map<String, String> parent = new HashMap<>(2);
            parent.put("parentId", appNodeId);
            parent.put("name", name);
            parentMap.putIfAbsent(entityNodeId, parent);
        }
    }

    /** Shows the cloud card of the business functions when asked to and the role has any. */
    public static void showDimEntryCard(IFormView view, boolean show, PermPageCacheUtil permPageCacheUtil) {
        view.setVisible(show && !permPageCacheUtil.getAssignedHrBuCaSet().isEmpty(), "cloudentryentity");
    }

    /** True, with a tip, when the role is opened or assigned to admin groups (scope 1 or 2) but has no admin group of its own. */
    public static boolean validateCreateAdminGrp(IFormView view) {
        String useScope = (String) view.getModel().getValue("usescope");
        if (("1".equals(useScope) || "2".equals(useScope)) && view.getModel().getValue("createadmingrp") == null) {
            view.showTipNotification(ResManager.loadKDString("请选择所属管理员组。", "NewRoleWizardHelper_3", "hrmp-hrcs-business"));
            return true;
        }
        return false;
    }
}
