package kd.hr.hrcs.bussiness.servicehelper.perm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FieldTip;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.MutexHelper;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.perm.dimension.DimensionHelper;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;
import kd.hr.hrcs.common.constants.perm.PermTreeUtil;
import kd.hr.hrcs.common.constants.perm.RoleDataPermModel;

/**
 * Description:角色服务
 */
public class RoleServiceHelper {

    /** Key of the cached operation rules of the permission app cache. */
    public static final String OPERATION_RULE_CACHE = "operationrule";

    /**
     * Clears the cached operation rules, so that the next check reads the changed grouping and
     * assignments.
     */
    public static void removeOperationRuleCache() {
        HRAppCache.get("hrcs").remove(OPERATION_RULE_CACHE);
    }

    /**
     * Fills the role type multi-select combo with the user types (bos_usertype rows): a role type
     * is the id of a user type, so that ",1," is the employee type.
     */
    public static void initRoleTypeMulCombo(IFormView view) {
        List<ComboItem> items = new ArrayList<>();
        for (DynamicObject userType : new HRBaseServiceHelper("bos_usertype").query("id,name", null, "id")) {
            items.add(new ComboItem(new LocaleString(userType.getString("name")), userType.getString("id")));
        }
        ComboEdit combo = view.getControl("roletype");
        combo.setComboItems(items);
    }

    /** True when no role but the given one (none when roleId is empty) holds the name: the name is free. */
    public static boolean checkNameExist(String roleId, String name) {
        return !roleExists(roleId, new QFilter("name", "=", name));
    }

    /** True when a role other than the given one (none when roleId is empty) holds the number. */
    public static boolean checkNumberExist(String roleId, String number) {
        return roleExists(roleId, new QFilter("number", "=", number));
    }

    private static boolean roleExists(String roleId, QFilter filter) {
        if (HRStringUtils.isNotEmpty(roleId)) {
            filter.and(new QFilter("id", "!=", roleId));
        }
        return new HRBaseServiceHelper("perm_role").isExists(filter);
    }

    /** A tip at the field: a successful one clears its error tip; a failing one carries the message, also shown as a notification. */
    public static FieldTip showValidatTip(IFormView view, boolean success, String msg, String fieldKey) {
        FieldTip fieldTip = new FieldTip();
        fieldTip.setSuccess(success);
        fieldTip.setFieldKey(fieldKey);
        if (!success) {
            fieldTip.setTip(msg);
            view.showTipNotification(msg);
        }
        return fieldTip;
    }

    /** The role a role page works on: its roleId parameter. */
    public static String getRoleId(IFormView view) {
        return view.getFormShowParameter().getCustomParam("roleId");
    }

    /**
     * Takes the data lock of the group on the data for the view, which releaseLock gives back;
     * when another holds it, the message is shown and false returned.
     */
    public static boolean handleLock(String dataId, String entityKey, IFormView view, String groupId, String message) {
        if (!MutexHelper.require(view, entityKey, dataId, groupId, true, new StringBuilder())) {
            view.showTipNotification(message);
            return false;
        }
        return true;
    }

    /** Releases the data locks the view took with handleLock (every lock the platform holds for its page). */
    public static void releaseLock(IFormView view) {
        MutexHelper.release(view);
    }

    /** The caption of a combo field's value, as the view's combo shows it; the value when it has no such option. */
    public static String getComboValue(String fieldKey, IFormView view) {
        String value = (String) view.getModel().getValue(fieldKey);
        ComboEdit combo = view.getControl(fieldKey);
        for (ComboItem item : combo.getComboItems()) {
            if (item.getValue().equals(value)) {
                return item.getCaption().getLocaleValue();
            }
        }
        return value;
    }

    /** Entity designs that are no templates, with their names in the locale of the one parameter. */
    public static StringBuilder buildEntitySql() {
        return new StringBuilder("select entd.fid entd_id, entd.fnumber entd_num, entdl.fname entd_name ")
            .append(" from t_meta_entitydesign entd ")
            .append(" inner join t_meta_entitydesign_l entdl on (entdl.fid = entd.fid and entdl.flocaleid = ?) ")
            .append(" where entd.fistemplate = '0' ");
    }

    /** The role's function permissions: entity number, app id and permission item id. */
    public static DataSet getRolePermDS(String roleId, String algoKeyPrefix) {
        return DB.queryDataSet(algoKeyPrefix + "rolePermDS", DBRoute.permission,
            "select rolepd.fentitytypeid rolepd_entnum, rolepd.fbizappid rolepd_appid, rolepd.fpermitemid rolepd_permitemid "
                + " from t_perm_roleperm rolep inner join t_perm_rolepermdetial rolepd on (rolepd.fid = rolep.fid) "
                + " where rolep.froleid = ?", new Object[] {roleId});
    }

    /** Every app with its cloud, the cloud named in the given locale. */
    public static DataSet getCloudAppDS(String langStr, String algoKeyPrefix) {
        return DB.queryDataSet(algoKeyPrefix + "cloudAppDS", DBRoute.meta,
            "select cloudl.fid cloudl_id, cloudl.fname cloudl_name, app.fid app_id, app.fnumber app_num, "
                + " app.findustry app_industry from t_meta_bizapp app "
                + " inner join t_meta_bizcloud_l cloudl on (cloudl.fid = app.fbizcloudid and cloudl.flocaleid = ?)",
            new Object[] {langStr});
    }

    public static DataSet getEntityDS(String algoKeyPrefix) {
        return DB.queryDataSet(algoKeyPrefix + "entityDS", DBRoute.meta, buildEntitySql().toString(),
            new Object[] {RequestContext.get().getLang().name()});
    }

    /** The role's stored function permissions, each with entityNumber, appId and permItemId. */
    public static List<Map<String, String>> doGetRolePerms(String roleId) {
        List<Map<String, String>> perms = new ArrayList<>();
        try (DataSet ds = getRolePermDS(roleId, RoleServiceHelper.class.getName() + ".doGetRolePerms.")) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Map<String, String> perm = new HashMap<>(3);
                perm.put("entityNumber", row.getString("rolepd_entnum"));
                perm.put("appId", row.getString("rolepd_appid"));
                perm.put("permItemId", row.getString("rolepd_permitemid"));
                perms.add(perm);
            }
        }
        return perms;
    }

    /**
     * Adds the cloud, app and entity nodes (not the permission items) to the data permission tree,
     * each once a pass.
     */
    public static void addNodeToDataTree(TreeView dataPermTreeView, List<TreeNode> addNodeList, boolean ifListLikeTree,
            Set<String> hasDoneTreeViewEvents) {
        List<TreeNode> nodes = new ArrayList<>();
        for (TreeNode node : addNodeList) {
            if (!node.getId().endsWith("#permItem")
                    && hasDoneTreeViewEvents.add(dataPermTreeView.getKey() + "_addNode_" + node.getId())) {
                nodes.add(PermTreeUtil.copyNewTreeNode(node));
            }
        }
        dataPermTreeView.addNodes(nodes);
    }

    /** Shows the data-range containers again from the data permission now in the view's page cache. */
    public static void reloadDataPermContainer(IFormView view) {
        DimensionHelper.showDimGrpContainers(view, new PermPageCacheUtil(view.getPageCache()));
    }

    /** Caches, for each assigned app, the numbers of its entities the role holds ("assignedAppEntity"). */
    public static void setAssignedAppEntity(Set<String> appIds, Map<String, Map<String, String>> nodeMap,
            PermPageCacheUtil permPageCacheUtil) {
        Map<String, List<String>> appEntity = new HashMap<>(16);
        for (String appId : appIds) {
            Map<String, String> entities = nodeMap.get(appId + "#app");
            List<String> numbers = new ArrayList<>();
            if (entities != null) {
                entities.keySet().forEach(id -> numbers.add(id.substring(id.indexOf('|') + 1, id.indexOf('@'))));
            }
            appEntity.put(appId, numbers);
        }
        permPageCacheUtil.put("assignedAppEntity", SerializationUtils.toJsonString(appEntity));
    }

    /** Marks the page changed by an edit of the function permissions, which no field holds. */
    public static void markFunctionChanged(IFormView view) {
        view.getModel().setDataChanged(true);
    }

    /**
     * Lists each cloud with the business functions assigned in it on the cloud card
     * (cloudentryentity: cloud, bucafunc), and caches the functions' names (allHrBuCaMap).
     */
    public static void fillCloudEntryCard(IFormView view, Map<String, Set<String>> assignedCloudBuCaFunc,
            PermPageCacheUtil permPageCacheUtil, Map<String, Map<String, String>> parentMap) {
        IDataModel model = view.getModel();
        model.deleteEntryData("cloudentryentity");
        Map<String, Map<String, Object>> allHrBuCaMap = new LinkedHashMap<>(16);
        for (Map.Entry<String, Set<String>> cloud : assignedCloudBuCaFunc.entrySet()) {
            List<String> names = new ArrayList<>();
            for (String buCaId : cloud.getValue()) {
                DynamicObject buCa = new HRBaseServiceHelper("hbss_hrbuca").queryOne("id,name", Long.valueOf(buCaId));
                String name = buCa == null ? buCaId : buCa.getString("name");
                names.add(name);
                Map<String, Object> info = new HashMap<>(2);
                info.put("name", name);
                allHrBuCaMap.put(buCaId, info);
            }
            Map<String, String> cloudInfo = parentMap.get(cloud.getKey() + "#cloud");
            int row = model.createNewEntryRow("cloudentryentity");
            model.setValue("cloud", cloudInfo == null ? cloud.getKey() : cloudInfo.get("name"), row);
            model.setValue("bucafunc", String.join(",", names), row);
        }
        permPageCacheUtil.put("allHrBuCaMap", SerializationUtils.toJsonString(allHrBuCaMap));
    }

    /**
     * True when a business function the role is assigned has no data permission yet; the names of
     * those functions go to processInfo and, with showTip, to a tip. A role of property "0" holds
     * function permissions only and needs none.
     */
    public static boolean checkPermDataComplete(IFormView view, String property, boolean showTip, StringBuilder processInfo) {
        if ("0".equals(property)) {
            return false;
        }
        PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(view.getPageCache());
        Map<String, RoleDataPermModel> dataPerms = permPageCacheUtil.getAllDataPerm();
        Map<String, Map<String, Object>> allHrBuCaMap = permPageCacheUtil.getAllHrBuCaMap();
        for (String buCaId : permPageCacheUtil.getAssignedHrBuCaSet()) {
            if (!dataPerms.containsKey(buCaId)) {
                Map<String, Object> info = allHrBuCaMap.get(buCaId);
                processInfo.append(processInfo.length() == 0 ? "" : ",").append(info == null ? buCaId : info.get("name"));
            }
        }
        if (processInfo.length() > 0 && showTip) {
            view.showTipNotification(String.format(ResManager.loadKDString("请设置业务职能的数据权限：%s。",
                "RoleServiceHelper_2", "hrmp-hrcs-business"), processInfo));
        }
        return processInfo.length() > 0;
    }

    /** Takes the role's modify lock for the page (a lock it holds already stays its own); false, with a tip, when another holds it. */
    public static boolean handleRoleModifyLock(String roleId, String entityKey, IFormView view) {
        return handleLock(roleId, entityKey, view, "modify",
            ResManager.loadKDString("该角色正在修改中，请稍后再试。", "RoleServiceHelper_3", "hrmp-hrcs-business"));
    }

    /** Marks the page as holding unsaved edits of the role. */
    public static void setEditStatus(IPageCache pageCache) {
        pageCache.put("editStatus", "1");
    }

    public static void removeEditStatus(IPageCache pageCache) {
        pageCache.remove("editStatus");
    }

    /** Redraws the data permission containers; when a form shows, its dimension groups as well. */
    public static void reloadDataPermContainer(IFormView view, boolean showForm) {
        if (showForm) {
            reloadDataPermContainer(view);
        }
    }

    /** Lists the role's members (hrcs_userrolerelat) in the member entry (memberentry: user). */
    public static void showMember(IFormView view) {
        IDataModel model = view.getModel();
        model.deleteEntryData("memberentry");
        for (DynamicObject relat : new HRBaseServiceHelper("hrcs_userrolerelat").query("user",
                new QFilter[] {new QFilter("role", "=", getRoleId(view))})) {
            int row = model.createNewEntryRow("memberentry");
            model.setValue("member", relat.getDynamicObject("user"), row);
        }
    }
}
