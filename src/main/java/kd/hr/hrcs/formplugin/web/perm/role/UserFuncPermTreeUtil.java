/*
 * Keeps the assigned-permission trees of a role page (function tree, an optional mirror of it,
 * field tree and data tree) in step with the page cache and with nodes chosen elsewhere. The
 * constructor builds page-cache keys from the sorted org ids or the function tree's key, then
 * loads nodeMap, fieldNodeMap and parentMap from JSON stored under those keys. Nodes are added by
 * copying them, deleting any same-id nodes, adding the copies and expanding their parents
 * shallowest first. Every tree operation is keyed by a string in a shared hasDoneTreeViewEvents
 * set, so the same delete, add or expand runs once per pass. Field-tree search and node removal
 * also go through the page cache.
 */
package kd.hr.hrcs.formplugin.web.perm.role;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.extpoint.permission.role.IRoleFieldPermPlugin;
import kd.hr.hbp.business.servicehelper.HRCloudServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.RoleManageService;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.SaveRoleServiceHelper;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;
import kd.hr.hrcs.common.constants.perm.PermTreeUtil;

public class UserFuncPermTreeUtil implements TreeNodeQueryListener, IRoleFieldPermPlugin {

    private static final int DEFAULT_ORM_OPT_IN_THRESHOLD = 2000;
    private static final String ENTD_NUM = "entd_num";
    private static final String APP_ID = "app_id";
    private static final String PERMITEML_ID = "permiteml_id";
    private static final String CLOUDL_ID = "cloudl_id";
    private static final String ROLEPD_ENTNUM = "rolepd_entnum";
    private static final String ROLEPD_PERMITEMID = "rolepd_permitemid";
    private static final String ROLEPD_APPID = "rolepd_appid";
    private static final String PERM_ITEM_DS = "permItemDS";
    private static final String ENTITY_DS = "entityDS";
    private static final String PARENT_ID = "parentId";
    private static final String ALL_INDEPENDENT_PERM = "allIndependentPerm";
    private Map<String, String> allEntNumAndNameMap;
    private static final String CLOUDL_NAME = "cloudl_name";
    private static final String APP_INDUSTRY = "app_industry";
    private static final String APP_NUM = "app_num";
    private static final String CLOUD_APP_DS = "cloudAppDS";
    private static final String ENTD_ID = "entd_id";
    private static final String PERMITEML_NAME = "permiteml_name";
    private static final String FUNCPERM_ID = "funcperm_id";
    private static final String PERMITEM_NUM = "permitem_num";
    private static final String BURF_APPID = "burf_appid";
    private static final String FUNCPERM_ENTID = "funcperm_entid";
    private static final String PARENTID = "parentid";
    private static final String EXPAND = "_expand_";
    private static final String ADD_NODES = "_addNodes_";
    private static final Log LOGGER = LogFactory.getLog(UserFuncPermTreeUtil.class);
    /**
     * Element 0 becomes funcPermTreeView and element 1 becomes fieldPermTreeView in the
     * constructor; initListener registers on every non-null element.
     */
    private TreeView[] userTreeViews;
    private TreeView funcPermTreeView;

    /**
     * When not null, this tree gets the same deletes, adds and expands as funcPermTreeView.
     */
    private TreeView viewFuncPermTreeView = null;

    private TreeView fieldPermTreeView;

    /**
     * When null, userTreeAddNode skips the data tree entirely.
     */
    private TreeView dataPermTreeView = null;

    /**
     * Maps a node id to that node's string attributes; loaded from the page cache under
     * nodeMapPgKey.
     */
    private Map<String, Map<String, String>> nodeMap;
    /**
     * Node ids present as keys here are the only ones getNewNodeList lets into the field tree.
     */
    private Map<String, Map<String, String>> fieldNodeMap;
    private Map<String, Map<String, String>> parentMap;

    private TreeView allFuncPermTreeView;
    /**
     * Starts empty, so the constructor's emptiness check always loads the ordered HR permission
     * clouds.
     */
    private List<String> clouds = new ArrayList<>(16);

    public static final String PGCACHE_NODEMAP = "nodeMap";
    public static final String PGCACHE_FIELD_NODEMAP = "fieldNodeMap";
    public static final String DELIMITER = "$";
    public static final String PGCACHE_PARENTMAP = "parentMap";
    public static final String PGCACHE_NODEMAP_PREFIX = "nodeMap$";
    public static final String PGCACHE_FIELD_NODEMAP_PREFIX = "fieldNodeMap$";
    public static final String PGCACHE_PARENTMAP_PREFIX = "parentMap$";
    public static final String PGCACHE_PERMITEMIDNUMMAP = "pgCache_PermItemIdNumMap";

    private String nodeMapPgKey = "";
    private String fieldNodeMapPgKey = "";
    private String dimension = "";
    private PermPageCacheUtil permPageCacheUtil;
    private String parentMapPgKey = "";
    private String orgId = "";
    private String appNum;
    private static final String FLAG_HASLOADEDFROMCACHE = "flag_hasLoadedFromCache";
    private static Log logger = LogFactory.getLog(UserFuncPermTreeUtil.class);

    private Set<String> noCtrlPermEntitys;

    private int invokeAddFuncPermNodeNumber = 0;
    private static Pattern chinesePattern = Pattern.compile("[\u4e00-\u9fa5]");

    /**
     * Empty or null text leaves search mode by dropping the cache flag and rebuilding from the two
     * checkbox values; any other text sets the flag to "true" before filtering the field tree by
     * that text.
     */
    public void doSearchFieldPermTree(IFormView formView, String searchText) {
        PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(formView.getPageCache());
        boolean showSetup = (Boolean) formView.getModel().getValue("fieldshowsetup");
        boolean showRelated = (Boolean) formView.getModel().getValue("fieldshowrelated");
        if (StringUtils.isEmpty(searchText)) {
            searchNullForField(showSetup, showRelated);
            permPageCacheUtil.remove("isUserFuncPermTreeSearchMode");
        } else {
            permPageCacheUtil.put("isUserFuncPermTreeSearchMode", "true");
            searchFiledPermTreeByText(searchText, showSetup, showRelated);
        }
    }

    @ExcludeFromJacocoGeneratedReport
    private String getNodeNotExistMsg() {
        return ResManager.loadKDString("parentMap中没有包含ID为%s的节点数据", "UserFuncPermTreeUtil_1",
                "hrmp-hrcs-formplugin", new Object[0]);
    }

    /**
     * Cache keys are prefix plus either the function tree's key or the sorted org ids joined by
     * '_', e.g. org ids [30, 10, 20] give "nodeMap$10_20_30". userTreeViews must hold at least two
     * elements.
     */
    public UserFuncPermTreeUtil(TreeView allFuncPermTreeView, TreeView[] userTreeViews, List<Long> pOrgIds,
                                String pAppNum, String pDimension, Long curorgId) {
        this.allFuncPermTreeView = allFuncPermTreeView;
        this.userTreeViews = userTreeViews;
        if (null != curorgId && StringUtils.isNotEmpty(curorgId.toString())) {
            this.orgId = curorgId.toString();
        }
        this.funcPermTreeView = userTreeViews[0];
        this.fieldPermTreeView = userTreeViews[1];
        IPageCache pageCache = allFuncPermTreeView.getView().getService(IPageCache.class);
        permPageCacheUtil = new PermPageCacheUtil(pageCache);
        LOGGER.info("Init UserFuncPermTreeUtil with porgids:[{}]", pOrgIds, userTreeViews[0].getKey());
        if (pOrgIds == null || pOrgIds.size() == 0) {
            nodeMapPgKey = PGCACHE_NODEMAP_PREFIX + userTreeViews[0].getKey();
            fieldNodeMapPgKey = PGCACHE_FIELD_NODEMAP_PREFIX + userTreeViews[0].getKey();
            parentMapPgKey = PGCACHE_PARENTMAP_PREFIX + userTreeViews[0].getKey();
        } else {
            // Sorting makes the same set of orgs produce the same key whatever their order; it
            // sorts the caller's list in place.
            Collections.sort(pOrgIds);
            StringBuilder sbOrgId = new StringBuilder();
            for (int index = 0; index < pOrgIds.size(); index++) {
                sbOrgId.append(pOrgIds.get(index));
                if (index != pOrgIds.size() - 1) {
                    sbOrgId.append('_');
                }
            }
            String adminOrgId = sbOrgId.toString();
            nodeMapPgKey = PGCACHE_NODEMAP_PREFIX + adminOrgId;
            fieldNodeMapPgKey = PGCACHE_FIELD_NODEMAP_PREFIX + adminOrgId;
            parentMapPgKey = PGCACHE_PARENTMAP_PREFIX + adminOrgId;
        }

        // A null org id makes getTreeCacheMap use the key unchanged; a missing cache entry gives
        // an empty map, never null.
        nodeMap = getTreeCacheMap(permPageCacheUtil, nodeMapPgKey, null);
        fieldNodeMap = getTreeCacheMap(permPageCacheUtil, fieldNodeMapPgKey, null);
        parentMap = getTreeCacheMap(permPageCacheUtil, parentMapPgKey, null);

        appNum = pAppNum;
        if (pDimension == null) {
            dimension = "DIM_ORG";
        } else {
            dimension = pDimension;
        }

        // Related permissions are queried only when the page cache has none yet, then stored as
        // JSON so later instances on the same page reuse them.
        String allRelatedPermsStr = permPageCacheUtil.get("allRelatedPerms");
        if (allRelatedPermsStr == null) {
            Map<String, List<Map<String, String>>> allRelatedPerms = queryAllRelatedPerms();
            permPageCacheUtil.put("allRelatedPerms", SerializationUtils.toJsonString(allRelatedPerms));
        }
        if (CollectionUtils.isEmpty(clouds)) {
            clouds = HRCloudServiceHelper.getAllHRPermCloudOrderByAsc();
        }
        // Read by isEntityCtrlPerm: entities in this set count as not permission-controlled.
        this.noCtrlPermEntitys = RoleManageService.getNoCtrlPermEntitysFromCache();
    }

    public Map<String, Map<String, String>> getNodeMap() {
        return nodeMap;
    }

    @ExcludeFromJacocoGeneratedReport
    public void setNodeMap(Map<String, Map<String, String>> nodeMap) {
        this.nodeMap = nodeMap;
    }

    public Map<String, Map<String, String>> getParentMap() {

        return parentMap;
    }

    @ExcludeFromJacocoGeneratedReport
    public void reSet() {
        this.parentMap = new HashMap<String, Map<String, String>>();
        this.nodeMap = new HashMap<String, Map<String, String>>();
    }

    /**
     * A null or -1 org id uses cacheKey as is; otherwise "$" plus the org id is appended unless
     * the key already holds "$". For example "nodeMap" with 5 gives "nodeMap$5", while
     * "nodeMap$10_20" with 5 stays "nodeMap$10_20".
     */
    public static Map<String, Map<String, String>> getTreeCacheMap(PermPageCacheUtil pPermPageCacheUtil,
                                                                   String cacheKey, Long orgId) {
        String mapPgKey = "";
        if (orgId == null || orgId.longValue() == -1L) {
            mapPgKey = cacheKey;
        } else {
            if (!cacheKey.contains(DELIMITER)) {
                mapPgKey = cacheKey + DELIMITER + orgId;
            } else {
                mapPgKey = cacheKey;
            }
        }
        Map<String, Map<String, String>> map;
        if (pPermPageCacheUtil.get(mapPgKey) == null) {
            map = new HashMap<String, Map<String, String>>();
        } else {
            map = (Map<String, Map<String, String>>) SerializationUtils.fromJsonString(pPermPageCacheUtil.get(mapPgKey), Map.class);
        }
        return map;
    }

    public static String getAssignedName() {
        return ResManager.loadKDString("已分配", "UserFuncPermTreeUtil_0", "hrmp-hrcs-formplugin", new Object[0]);
    }

    /**
     * The id "root#FIRST" is what addNodeToFieldTree checks to tell that the added nodes are
     * top-level cloud nodes.
     */
    public static TreeNode createRootNode() {
        TreeNode rootnode = new TreeNode("", "root#FIRST", getAssignedName(), false);
        return rootnode;
    }

    /**
     * Makes this object the node-query listener of each user tree; null slots in the array are
     * skipped.
     */
    public void initListener() {
        for (TreeView userTreeView : this.userTreeViews) {
            if (!Objects.isNull(userTreeView)) {
                userTreeView.addTreeNodeQueryListener(this);
            }
        }
    }

    private boolean isEntityCtrlPerm(String entityNum) {

        return !noCtrlPermEntitys.contains(entityNum);
    }

    /**
     * A null tvForSingleShow means update all trees; any other tree than the function tree or its
     * mirror makes this a no-op. The caller's nodes are copied, and each copy's parent id is
     * collected for expansion.
     */
    private void addNodeToFuncTree(TreeView tvForSingleShow, List<TreeNode> addNodeList,
                                   Set<String> hasDoneTreeViewEvents) {
        if (tvForSingleShow != null && tvForSingleShow != this.funcPermTreeView
                && tvForSingleShow != this.viewFuncPermTreeView) {
            return;
        }
        Set<String> needExpandNodeIds = new HashSet<>(16);
        List<TreeNode> newAddNodeList = new ArrayList<>(16);
        for (TreeNode addNode : addNodeList) {
            TreeNode newAddNode = PermTreeUtil.copyNewTreeNode(addNode);
            newAddNodeList.add(newAddNode);
            needExpandNodeIds.add(newAddNode.getParentid());
        }
        doAddNodeToFuncTree(hasDoneTreeViewEvents, newAddNodeList);


        List<String> needExpandNodeIdList = new ArrayList<>(needExpandNodeIds);
        // 按节点层级从上到下展开
        needExpandNodeIdList.sort((s1, s2) -> {
            int l1 = PermTreeUtil.getTreeNodeLevel(s1);
            int l2 = PermTreeUtil.getTreeNodeLevel(s2);
            return l1 - l2;
        });

        // The key holds the sorted id list's text, so Set.add returns false and skips the
        // expansion when the same list was already expanded in this pass.
        String expandEventStr = this.funcPermTreeView.getKey() + EXPAND + needExpandNodeIdList;
        if (hasDoneTreeViewEvents.add(expandEventStr)) {
            // Entity parents are skipped here, while addNodeToFieldTree expands every collected
            // parent id.
            for (String nodeId : needExpandNodeIdList) {
                // 不展开实体节点
                if (nodeId.endsWith("#entity")) {
                    continue;
                }
                this.funcPermTreeView.expand(nodeId);
                if (this.viewFuncPermTreeView != null) {
                    this.viewFuncPermTreeView.expand(nodeId);
                }
            }
        }
    }

    /**
     * Nodes with the same ids are deleted first, so the copies replace nodes already shown. The
     * delete and the add each have their own event key, and both go to the mirror tree when it
     * exists. An empty list does nothing.
     */
    private void doAddNodeToFuncTree(Set<String> hasDoneTreeViewEvents, List<TreeNode> newAddNodeList) {
        if (!CollectionUtils.isEmpty(newAddNodeList)) {
            List<String> nodeIds = new ArrayList<>(16);
            for (TreeNode treeNode : newAddNodeList) {
                nodeIds.add(treeNode.getId());
            }
            String delNodesEventStr = this.funcPermTreeView.getKey() + "_deleteNodes_" + nodeIds;
            if (hasDoneTreeViewEvents.add(delNodesEventStr)) {
                this.funcPermTreeView.deleteNodes(nodeIds);
                if (this.viewFuncPermTreeView != null) {
                    this.viewFuncPermTreeView.deleteNodes(nodeIds);
                }
            }
            // The key is built from the node list's text, so a second add of an equal list in the
            // same pass is skipped.
            String addNodesEventStr = this.funcPermTreeView.getKey() + "_addNodes_" + newAddNodeList;
            if (hasDoneTreeViewEvents.add(addNodesEventStr)) {
                this.funcPermTreeView.addNodes(newAddNodeList);
                if (this.viewFuncPermTreeView != null) {
                    this.viewFuncPermTreeView.addNodes(newAddNodeList);
                }
            }
        }
    }

    /**
     * Only nodes known in fieldNodeMap reach the field tree. In view mode they are further limited
     * to the given cloud, app or entity ids, chosen by what kind of parent the first collected
     * parent id names.
     */
    private void addNodeToFieldTree(TreeView tvForSingleShow, List<TreeNode> addNodeList, boolean ifListLikeTree, Set<String> hasDoneTreeViewEvents, Set<String> cloudIds, Set<String> appIds, Set<String> entityIds) {
        if (tvForSingleShow != null && tvForSingleShow != this.fieldPermTreeView) {
            return;
        }
        List<TreeNode> newAddNodeList = new ArrayList<>(16);
        Set<String> needExpandNodeIds = new HashSet<>(16);
        getNewNodeList(addNodeList, needExpandNodeIds, newAddNodeList);
        // Sorting happens only when the first node passed in is an entity node; the id part
        // between '@' and '#' of the first kept node is the sort argument, e.g. "x@abc#entity"
        // gives "abc".
        if (addNodeList.size() > 0 && addNodeList.get(0).getId().endsWith("#entity")) {
            if (newAddNodeList.size() > 0) {
                String nodeId = newAddNodeList.get(0).getId();
                sortEntityNodes(nodeId.substring(nodeId.indexOf('@') + 1, nodeId.indexOf('#')), newAddNodeList);
            }
        }

        String viewStatus = permPageCacheUtil.get("viewStatus");
        // This filter applies only when no wizard tab index is cached and viewStatus is "1" or
        // absent.
        if (null == this.permPageCacheUtil.getPageCache().get("wizardTabIndex") && (HRStringUtils.equals("1", viewStatus) || null == viewStatus)) {

            // If no node passed getNewNodeList, nothing is added or expanded.
            if (org.apache.commons.collections.CollectionUtils.isEmpty(needExpandNodeIds)) {
                return;
            }
            // Only the first parent id decides the level. Under "root#FIRST" the text before '#'
            // is matched against cloudIds, under a "#cloud" parent against appIds, else the text
            // between '|' and '#' against entityIds, e.g. "p|e1#entity" gives "e1".
            if (needExpandNodeIds.iterator().next().equals("root#FIRST")) {
                newAddNodeList = newAddNodeList.stream().filter(it -> cloudIds.contains(it.getId().split("#")[0])).collect(Collectors.toList());
            } else if (needExpandNodeIds.iterator().next().endsWith("#cloud")) {
                newAddNodeList = newAddNodeList.stream().filter(it -> appIds.contains(it.getId().split("#")[0])).collect(Collectors.toList());
            } else {
                newAddNodeList = newAddNodeList.stream().filter(it -> entityIds.contains(it.getId().substring(it.getId().indexOf("|") + 1, it.getId().indexOf("#")))).collect(Collectors.toList());
            }
        }
        // The key is built after filtering, so the same filtered list is added only once per pass.
        String addNodesEvtInfo = this.fieldPermTreeView.getKey() + "_addNodes_" + newAddNodeList;
        if (hasDoneTreeViewEvents.add(addNodesEvtInfo)) {
            int newAddNodeListCount = newAddNodeList.size();
            if (newAddNodeListCount > 0) {
                doAddNodeToFieldTree(ifListLikeTree, newAddNodeList, newAddNodeListCount);
            }
        }
        List<String> needExpandNodeIdList = new ArrayList<>(needExpandNodeIds);
        needExpandNodeIdList.sort((nodeA, nodeB) -> {
            int level1 = PermTreeUtil.getTreeNodeLevel(nodeA);
            int level2 = PermTreeUtil.getTreeNodeLevel(nodeB);
            return level1 - level2;
        });
        String expandEvtStr = this.fieldPermTreeView.getKey() + EXPAND + needExpandNodeIdList;
        if (hasDoneTreeViewEvents.add(expandEvtStr)) {
            for (String nodeId : needExpandNodeIdList) {
                this.fieldPermTreeView.expand(nodeId);
            }
        }
    }

    /**
     * Fills the two out-parameters. Nodes absent from fieldNodeMap and all "#permItem" nodes are
     * dropped. Entity copies lose their children so the field tree stops at entity level. Each
     * kept node's parent id is queued for expansion.
     */
    private void getNewNodeList(List<TreeNode> needAddNodeList, Set<String> needExpandNodeIds, List<TreeNode> newAddNodeList) {
        for (TreeNode node : needAddNodeList) {
            String addNodeId = node.getId();
            if (!this.fieldNodeMap.containsKey(addNodeId)) {
                continue;
            }
            TreeNode newAddNode = PermTreeUtil.copyNewTreeNode(node);
            if (addNodeId.contains("#permItem")) {
                // 不显示操作
                continue;
            }
            // 实体节点不加子节点
            if (addNodeId.contains("#entity")) {
                newAddNode.setChildren(null);
            }

            newAddNodeList.add(newAddNode);
            needExpandNodeIds.add(newAddNode.getParentid());
        }
    }

    /**
     * List-like mode adds nodes one at a time and deletes and re-adds only the last one. Otherwise
     * every node is deleted by id, then all are added in one call. newAddNodeListCount is the list
     * size.
     */
    private void doAddNodeToFieldTree(boolean ifListLikeTree, List<TreeNode> newAddNodeList, int newAddNodeListCount) {
        if (ifListLikeTree) {
            for (int i = 0; i < newAddNodeListCount; i++) {
                TreeNode newAddNode = newAddNodeList.get(i);
                if (i == newAddNodeListCount - 1) {
                    // 最后一个节点，每次都要更新，其他节点只要添加进去就可以了。
                    String nodeId = newAddNode.getId();
                    this.fieldPermTreeView.deleteNode(nodeId);
                    this.fieldPermTreeView.addNode(newAddNode);
                } else {
                    this.fieldPermTreeView.addNode(newAddNode);
                }
            }
        } else {
            newAddNodeList.forEach(node -> fieldPermTreeView.deleteNode(node.getId()));
            this.fieldPermTreeView.addNodes(newAddNodeList);
        }
    }

    @ExcludeFromJacocoGeneratedReport
    private void addNodeToDataTree(TreeView tvForSingleShow, List<TreeNode> addNodeList, boolean ifListLikeTree, Set<String> hasDoneTreeViewEvents) {
        if (tvForSingleShow != null && tvForSingleShow != this.dataPermTreeView) {
            return;
        }
        RoleServiceHelper.addNodeToDataTree(this.dataPermTreeView, addNodeList, ifListLikeTree, hasDoneTreeViewEvents);
    }

    /**
     * Entity nodes are pulled out, sorted using the segment between '@' and '#' of the first
     * entity id, and appended after the other nodes; this changes the caller's list. The function
     * tree is always tried, and the field and data trees only when present. All share one event
     * set.
     */
    private void userTreeAddNode(List<TreeNode> addNodeList, TreeView tvForSingleShow, boolean ifListLikeTree, Set<String> hasDoneTreeViewEvents, Set<String> cloudIds, Set<String> appIds, Set<String> entityIds) {
        List<TreeNode> entityNodes = addNodeList.stream().filter(node -> node.getId().endsWith("#entity")).collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(entityNodes)) {
            addNodeList.removeIf(entityNodes::contains);
            String nodeId = entityNodes.get(0).getId();
            sortEntityNodes(nodeId.substring(nodeId.indexOf('@') + 1, nodeId.indexOf('#')), entityNodes);
            addNodeList.addAll(entityNodes);
        }
        addNodeToFuncTree(tvForSingleShow, addNodeList, hasDoneTreeViewEvents);
        if (this.fieldPermTreeView != null) {
            addNodeToFieldTree(tvForSingleShow, addNodeList, ifListLikeTree, hasDoneTreeViewEvents, cloudIds, appIds, entityIds);
        }
        if (this.dataPermTreeView != null) {
            addNodeToDataTree(tvForSingleShow, addNodeList, ifListLikeTree, hasDoneTreeViewEvents);
        }
    }

/**
 * Null input does nothing. Cached data rules for the selected nodes are cleared first.
 * buildRemoveMap fills ids, and removeFieldNode derives the field node ids from them. Trees are
 * touched only when ids is non-empty, but updateCache runs for any non-null input.
 */
public void removeFuncPermNode(PermPageCacheUtil permPageCacheUtil, List<Map<String, Object>> selectedNodes) {
        if (selectedNodes == null) {
            return;
        }
        SaveRoleServiceHelper.removeRoleDataRuleCach(permPageCacheUtil, selectedNodes);
        List<String> ids = new ArrayList<>(16);
        buildRemoveMap(permPageCacheUtil, selectedNodes, ids);
        List<String> fieldIds = removeFieldNode(ids);
        if (ids.size() > 0) {
            doRemove(ids, fieldIds);
        }
        updateCache();
    }
}
