package kd.hr.hrcs.bussiness.service.perm.hradmin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Tab;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.hradmin.HRAdminGroupPermHelper;

/**
 * Description:管理员分组权限范围服务。Builds and edits the trees of one admin group's permission
 * page: the function range (permission items, perm_admingroupfunc), the app authorization range
 * (apps, perm_admingroupapp) and the business units (orgs, hrcs_admingroupfile). Each range is a
 * set of ids kept in the page cache as JSON: its origin (as stored) and its current value; an edit
 * marks "<range>_change" and keeps the ids added and removed since the origin for the save.
 * A group chooses from what its parent group has; a top group (parent 0) from everything.
 */
public class AdminGroupService {

    private static final String ROOT_ID = "0";

    private static final String ORIGIN_SYS = "Origin_SysData";

    private static final String CURRENT_SYS = "Current_SysData";

    private static final String ORIGIN_APP = "Origin_AppData";

    private static final String CURRENT_APP = "Current_AppData";

    private final AbstractFormPlugin plugin;

    private final Log logger;

    /** Whether the business unit tree to choose from holds every org, whatever the parent group has. */
    private final boolean topBizTree;

    public final HRAdminGroupPermHelper hrAdminGroupPermHelper = new HRAdminGroupPermHelper();

    public AdminGroupService(AbstractFormPlugin plugin, Log logger, boolean topBizTree) {
        this.plugin = plugin;
        this.logger = logger;
        this.topBizTree = topBizTree;
    }

    private IFormView view() {
        return plugin.getView();
    }

    private IPageCache cache() {
        return plugin.getPageCache();
    }

    /**
     * Registers the plug-in for the form's buttons, toolbar, trees, tab and the business unit range
     * picker, and caches the HR business unit types of the default classification
     * ("allAssignedHRBuCa"), whose rows must get a range.
     */
    public void initialize() {
        plugin.addClickListeners("btn_addorg", "btn_deleteorg", "btn_addapp", "btn_delapp", "btn_addsys", "btn_delsys", "orgname");
        plugin.addItemClickListeners("toolbarap");
        for (String key : new String[]{"systree", "selectedsystree", "apptree", "selectedapptree", "orgtree", "selectedorgtree"}) {
            TreeView tree = plugin.getControl(key);
            tree.addTreeNodeCheckListener((TreeNodeCheckListener) plugin);
            tree.addTreeNodeQueryListener((TreeNodeQueryListener) plugin);
        }
        Tab tab = plugin.getControl("tabap");
        tab.addTabSelectListener((TabSelectListener) plugin);
        BasedataEdit buCaRange = plugin.getControl("bucarange");
        buCaRange.addBeforeF7SelectListener((BeforeF7SelectListener) plugin);
        List<String> defaultBuCa = hrAdminGroupPermHelper.getAllHrBuCaMap().entrySet().stream()
                .filter(it -> Boolean.TRUE.equals(it.getValue().get("isdefault"))).map(Map.Entry::getKey).collect(Collectors.toList());
        cache().put("allAssignedHRBuCa", SerializationUtils.toJsonString(defaultBuCa));
    }

    // ---- ranges as id sets in the page cache ----

    private Set<String> ids(String key) {
        String json = cache().get(key);
        return json == null ? new LinkedHashSet<>() : new LinkedHashSet<>(JSON.parseArray(json, String.class));
    }

    private void putIds(String key, Collection<String> ids) {
        cache().put(key, SerializationUtils.toJsonString(ids));
    }

    /** Marks a range changed, with the ids added to and removed from its origin. */
    private void markChange(String range, String originKey, String currentKey) {
        Set<String> origin = ids(originKey);
        Set<String> current = ids(currentKey);
        cache().put(range + "_change", "true");
        putIds(range + "_add_ids", current.stream().filter(id -> !origin.contains(id)).collect(Collectors.toList()));
        putIds(range + "_del_ids", origin.stream().filter(id -> !current.contains(id)).collect(Collectors.toList()));
    }

    /** Adds the checked nodes of one tree to a range, or removes those of another from it. */
    private void changeRange(String treeKey, String range, String originKey, String currentKey, boolean add) {
        TreeView tree = plugin.getControl(treeKey);
        List<String> checked = tree.getTreeState().getCheckedNodeIds().stream().filter(id -> !ROOT_ID.equals(id)).collect(Collectors.toList());
        if (checked.isEmpty()) {
            view().showTipNotification(ResManager.loadKDString("请先勾选数据。", "AdminGroupService_0", "hrmp-hrcs-business"));
            return;
        }
        Set<String> current = ids(currentKey);
        if (add) {
            current.addAll(checked);
        } else {
            current.removeAll(checked);
        }
        putIds(currentKey, current);
        markChange(range, originKey, currentKey);
    }

    /** The ids of one column of the group's stored rows. */
    private static Set<String> stored(String entity, String groupField, long groupId, String field) {
        return Arrays.stream(new HRBaseServiceHelper(entity).query(field, new QFilter[]{new QFilter(groupField, "=", groupId)}))
                .map(r -> r.getString(field + ".id")).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    private static String rootText() {
        return ResManager.loadKDString("全部", "AdminGroupService_1", "hrmp-hrcs-business");
    }

    /** A tree of rows under one root; with ids given, only those rows. */
    private static TreeNode flatTree(String entity, Set<String> ids) {
        TreeNode root = new TreeNode(null, ROOT_ID, rootText(), true);
        for (DynamicObject row : new HRBaseServiceHelper(entity).query("id,name", ids == null ? null
                : new QFilter[]{new QFilter("id", "in", new ArrayList<>(ids))}, "id")) {
            root.addChild(new TreeNode(ROOT_ID, row.getString("id"), row.getString("name")));
        }
        return root;
    }

    private void draw(String treeKey, TreeNode root) {
        TreeView tree = plugin.getControl(treeKey);
        tree.deleteAllNodes();
        tree.addNode(root);
    }

    // ---- function range ----

    /** The function range to choose from: every permission item for a top group, else the parent group's. */
    public void initSysLeftTree(long adminGroupParentId, long level, IFormView formView) {
        Set<String> available = adminGroupParentId == 0L ? null : stored("perm_admingroupfunc", "usergroup", adminGroupParentId, "func");
        TreeNode root = flatTree("perm_permitem", available);
        TreeView tree = formView.getControl("systree");
        tree.deleteAllNodes();
        tree.addNode(root);
    }

    /** The group's stored function range: becomes the origin and current range, and the right tree. */
    public void initSysRightTree(long adminGroupId, long level) {
        Set<String> funcs = stored("perm_admingroupfunc", "usergroup", adminGroupId, "func");
        putIds(ORIGIN_SYS, funcs);
        putIds(CURRENT_SYS, funcs);
        drawSysRight();
    }

    private void drawSysRight() {
        TreeNode root = flatTree("perm_permitem", ids(CURRENT_SYS));
        cache().put("sysTreeRightRoot", SerializationUtils.toJsonString(root));
        draw("selectedsystree", root);
    }

    public void addSys() {
        changeRange("systree", "sys", ORIGIN_SYS, CURRENT_SYS, true);
        drawSysRight();
    }

    public void removeSys() {
        changeRange("selectedsystree", "sys", ORIGIN_SYS, CURRENT_SYS, false);
        drawSysRight();
    }

    // ---- app authorization range ----

    /**
     * The app tab: the apps to choose from (every app for a top group, else the parent group's)
     * and the group's apps, read from storage the first time and kept while the page edits them.
     */
    public void loadAppTab(long adminGroupParentId, long adminGroupId, long level) {
        Set<String> available = adminGroupParentId == 0L ? null : stored("perm_admingroupapp", "usergroup", adminGroupParentId, "app");
        draw("apptree", flatTree("bos_devportal_bizapp", available));
        if (cache().get(CURRENT_APP) == null) {
            buildSelectedAppTree(adminGroupId, level);
        } else {
            draw("selectedapptree", flatTree("bos_devportal_bizapp", ids(CURRENT_APP)));
        }
        cache().put("tree_app_loaded", "true");
    }

    /** The group's stored apps: become the origin and current range, and the right tree. */
    public void buildSelectedAppTree(long adminGroupId, long level) {
        Set<String> apps = stored("perm_admingroupapp", "usergroup", adminGroupId, "app");
        putIds(ORIGIN_APP, apps);
        putIds(CURRENT_APP, apps);
        draw("selectedapptree", flatTree("bos_devportal_bizapp", apps));
    }

    public void addApp() {
        changeRange("apptree", "app", ORIGIN_APP, CURRENT_APP, true);
        draw("selectedapptree", flatTree("bos_devportal_bizapp", ids(CURRENT_APP)));
    }

    public void removeSelApp() {
        changeRange("selectedapptree", "app", ORIGIN_APP, CURRENT_APP, false);
        draw("selectedapptree", flatTree("bos_devportal_bizapp", ids(CURRENT_APP)));
    }

    // ---- business units ----

    private long groupId() {
        return plugin.getModel().getDataEntity().getLong("usergroup");
    }

    /** The orgs a group's subgroups choose from: every org under group 0, else the group's business units. */
    private static Set<String> availableOrgs(long adminGroupId) {
        if (adminGroupId == 0L) {
            return Arrays.stream(new HRBaseServiceHelper("bos_org").query("id", null)).map(r -> r.getString("id"))
                    .collect(Collectors.toCollection(LinkedHashSet::new));
        }
        return stored("hrcs_admingroupfile", "admingroup", adminGroupId, "org");
    }

    /** The orgs with these ids, each under its nearest ancestor among them, all under one root. */
    private static TreeNode orgTree(Set<String> ids) {
        Map<String, DynamicObject> orgs = new LinkedHashMap<>();
        for (DynamicObject org : new HRBaseServiceHelper("bos_org").query("id,name,parent",
                new QFilter[]{new QFilter("id", "in", new ArrayList<>(ids))}, "id")) {
            orgs.put(org.getString("id"), org);
        }
        Map<String, TreeNode> nodes = new LinkedHashMap<>();
        orgs.forEach((id, org) -> nodes.put(id, new TreeNode(null, id, org.getString("name"))));
        TreeNode root = new TreeNode(null, ROOT_ID, rootText(), true);
        orgs.forEach((id, org) -> {
            DynamicObject parent = org.getDynamicObject("parent");
            while (parent != null && !nodes.containsKey(parent.getString("id"))) {
                parent = parent.getDynamicObject("parent");
            }
            TreeNode parentNode = parent == null ? root : nodes.get(parent.getString("id"));
            nodes.get(id).setParentid(parentNode.getId());
            parentNode.addChild(nodes.get(id));
        });
        return root;
    }

    /** A node with its children, whose own children are left for the tree to query when opened. */
    private static TreeNode shallow(TreeNode node) {
        TreeNode copy = new TreeNode(node.getParentid(), node.getId(), node.getText(), node.getChildren() != null);
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                copy.addChild(new TreeNode(child.getParentid(), child.getId(), child.getText(), child.getChildren() != null));
            }
        }
        return copy;
    }

    private void drawOrgTree(String treeKey, String rootKey, String nodeIdsKey, TreeNode root) {
        cache().put(rootKey, SerializationUtils.toJsonString(root));
        putIds(nodeIdsKey, List.of(ROOT_ID));
        draw(treeKey, shallow(root));
    }

    /** The group's stored business units: the origin and current range of the page. */
    public void initBizUnitMap() {
        long adminGroupId = groupId();
        Set<String> orgs = stored("hrcs_admingroupfile", "admingroup", adminGroupId, "org");
        putIds(adminGroupId + "_BizDatas", orgs);
        putIds(adminGroupId + "_current_BizDatas", orgs);
    }

    /**
     * The business units to choose from: the parent group's, or every org for a top group or when
     * the service was made for the whole tree; then "<type>_super" roots later loads at 0.
     */
    public void initUnitTree(String type, long adminGroupParentId, long level, boolean isLeft) {
        long from = adminGroupParentId;
        if (topBizTree || adminGroupParentId == 0L) {
            cache().put(type + "_super", "true");
            from = 0L;
        }
        drawOrgTree(isLeft ? "orgtree" : "selectedorgtree", isLeft ? "orgTreeLeftRoot" : "orgTreeRightRoot",
                isLeft ? "orgTreeLeftNodeIds" : "orgTreeRightNodeIds", orgTree(availableOrgs(from)));
    }

    /** The group's business units as the page holds them, read from storage when it holds none. */
    public void buildSelectedOrgTree(long adminGroupId, String type, long level) {
        String currentKey = adminGroupId + "_current_BizDatas";
        if (cache().get(currentKey) == null) {
            Set<String> orgs = stored("hrcs_admingroupfile", "admingroup", adminGroupId, "org");
            putIds(adminGroupId + "_BizDatas", orgs);
            putIds(currentKey, orgs);
        }
        drawOrgTree("selectedorgtree", "orgTreeRightRoot", "orgTreeRightNodeIds", orgTree(ids(currentKey)));
    }

    public void addOrg(long adminGroupId, long level, String type) {
        changeRange("orgtree", "biz", adminGroupId + "_BizDatas", adminGroupId + "_current_BizDatas", true);
        buildSelectedOrgTree(adminGroupId, type, level);
    }

    public void removeSelOrg(long adminGroupId, long level, String type) {
        changeRange("selectedorgtree", "biz", adminGroupId + "_BizDatas", adminGroupId + "_current_BizDatas", false);
        buildSelectedOrgTree(adminGroupId, type, level);
    }

    /**
     * Loads the children of an opened node of a business unit tree from the tree cached under
     * rootKey; without one, from the orgs group adminGroupId offers (isLeft) or holds.
     */
    public void commonQueryTreeNodeChildren(TreeView tv, String nodeId, String type, long adminGroupId, String rootKey,
            boolean isLeft, String nodeIdsKey) {
        Set<String> loaded = ids(nodeIdsKey);
        if (loaded.contains(nodeId)) {
            return;
        }
        String rootJson = cache().get(rootKey);
        TreeNode root = rootJson != null ? SerializationUtils.fromJsonString(rootJson, TreeNode.class)
                : orgTree(isLeft ? availableOrgs(adminGroupId) : ids(adminGroupId + "_current_BizDatas"));
        TreeNode node = root.getTreeNode(nodeId);
        if (node == null || node.getChildren() == null) {
            return;
        }
        for (TreeNode child : node.getChildren()) {
            tv.addNode(new TreeNode(child.getParentid(), child.getId(), child.getText(), child.getChildren() != null));
        }
        loaded.add(nodeId);
        putIds(nodeIdsKey, loaded);
    }

    /** Checking or unchecking a node does the same to the nodes under it. */
    public void treeNodeCheck(TreeNodeCheckEvent event) {
        TreeView tree = (TreeView) event.getSource();
        TreeNode node = tree.findNode(String.valueOf(event.getNodeId()));
        if (node == null || node.getChildren() == null) {
            return;
        }
        List<String> below = new ArrayList<>();
        collect(node.getChildren(), below);
        if (below.isEmpty()) {
            return;
        }
        if (Boolean.TRUE.equals(event.getChecked())) {
            tree.checkNodes(below);
        } else {
            below.forEach(tree::uncheckNode);
        }
    }

    private static void collect(List<TreeNode> nodes, List<String> ids) {
        for (TreeNode node : nodes) {
            ids.add(node.getId());
            if (node.getChildren() != null) {
                collect(node.getChildren(), ids);
            }
        }
    }

    // ---- data authorization range ----

    /** The group's HR business unit ranges: business unit type id to the ids of its orgs. */
    public Map<String, List<Object>> queryBuRange(long adminGroupId) {
        Map<String, List<Object>> map = new LinkedHashMap<>();
        for (DynamicObject row : new HRBaseServiceHelper("hrcs_admingroupbu").query("buca,org",
                new QFilter[]{new QFilter("admingroup", "=", adminGroupId)})) {
            map.computeIfAbsent(row.getString("buca.id"), k -> new ArrayList<>()).add(row.getLong("org.id"));
        }
        return map;
    }

    /**
     * The org picker of the current org structure row: the structure's orgs, and below level 3
     * only those of the parent group's range in it. Its choice comes back to closedCallBack.
     */
    public void showOrgF7() {
        int index = plugin.getModel().getEntryCurrentRowIndex("orgentry");
        if (index < 0) {
            return;
        }
        DynamicObject row = plugin.getModel().getEntryRowEntity("orgentry", index);
        long structId = row.getLong("struct.id");
        ListShowParameter parameter = ShowFormHelper.createShowListForm("haos_orgteamquery", true);
        parameter.setFormId("haos_customortreelistf7");
        parameter.getListFilterParameter().getQFilters().add(new QFilter("structproject", "=", structId));
        if (plugin.getModel().getDataEntity().getLong("level") > 3L) {
            Map<String, List<Long>> parentOrgs = JSON.parseObject(cache().get("parentOrgIds"),
                    new TypeReference<Map<String, List<Long>>>() {
                    });
            parameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in",
                    parentOrgs == null ? List.of() : parentOrgs.getOrDefault(String.valueOf(structId), List.of())));
        }
        parameter.setCloseCallBack(new CloseCallBack(plugin, "haos_customortreelistf7"));
        view().showForm(parameter);
    }

    /** The business unit range picker: below level 3 only the orgs of the parent group's range of the row's type. */
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        if (!"bucarange".equals(evt.getProperty().getName())) {
            return;
        }
        DynamicObject dataEntity = plugin.getModel().getDataEntity();
        if (dataEntity.getLong("level") <= 3L) {
            return;
        }
        int row = evt.getRow() < 0 ? plugin.getModel().getEntryCurrentRowIndex("buentry") : evt.getRow();
        String buCaId = plugin.getModel().getEntryRowEntity("buentry", row).getString("butype.id");
        List<Object> parentRange = queryBuRange(dataEntity.getLong("parentgroupid.id")).getOrDefault(buCaId, List.of());
        logger.info("bucarange picker of type {} limited to {}", buCaId, parentRange);
        evt.getCustomQFilters().add(new QFilter("id", "in", parentRange));
    }
}
