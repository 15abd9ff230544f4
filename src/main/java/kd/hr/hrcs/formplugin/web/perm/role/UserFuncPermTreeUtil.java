/*
 * Keeps the assigned-permission trees of a role page (function tree, an optional mirror of it,
 * field tree and data tree) in step with the page cache and with nodes chosen elsewhere. The
 * constructor builds page-cache keys from the sorted org ids or the function tree's key, then
 * loads nodeMap, fieldNodeMap and parentMap from JSON stored under those keys. Nodes are added by
 * copying them, deleting any same-id nodes, adding the copies and expanding their parents
 * shallowest first. Every tree operation is keyed by a string in a shared hasDoneTreeViewEvents
 * set, so the same delete, add or expand runs once per pass. Field-tree search and node removal
 * also go through the page cache.
 *
 * Keeps a role's selected-function trees and the node relation maps in step with what the user
 * checks or unchecks in the all-functions tree. When nodes are added, the selection is read from
 * allFuncPermTreeView or from a supplied list and cached as JSON. It is then handled according to
 * the cached search flag and joined with app, form, permission item, entity and cloud rows from
 * the meta database. The resulting nodes are written to the cache and to the right-hand tree. When
 * nodes are removed, buildRemoveMap prunes nodeMap and parentMap and collects ids, and doRemove
 * deletes those ids from every user tree. All paths share nodeMap, parentMap and
 * permPageCacheUtil, so these must be set before any call.
 *
 * Builds the data behind a pair of function-permission trees: a left tree holding every permission
 * and a right tree holding the selected ones. It reads cloud and app rows from the metadata
 * database for one locale, keeping only deployed apps that are not all-user apps. Those rows can
 * be narrowed to given app ids, their extension apps and the user types of the current app.
 * Checked tree nodes are sorted by their id suffix into cloud, app, entity and permission-item
 * collections, then pruned so each checked branch is counted once. The resulting id lists drive
 * doSetDataToFuncTreeNew, which fills the cache level by level, from cloud down to permission
 * item, before building the right tree. The two tree views, the cloud id list and appNum are
 * instance state shared by these methods.
 *
 * Builds the nodes of a role's function-permission tree for one level at a time: apps, business
 * entities, or the permission items under chosen function permissions. Each level has two forms:
 * one narrows a DataSet with a generated where expression and sorts it, the other filters an
 * in-memory RolePermBean list. Both forms end in queryDataBySQL or queryDataBySQLNew. Those
 * methods walk the rows, skip forbidden entities and permission items using rules read from
 * permPageCacheUtil, and collect related independent permissions. They then expand those once more
 * through addFuncPermNode or addFuncPermNodeNew, and invokeAddFuncPermNodeNumber keeps that
 * expansion from repeating.
 *
 * Builds and edits the data behind a role's function-permission tree, whose levels run from
 * root#FIRST to cloud, business app, entity and permission item, each node keyed by a string id
 * ending in #cloud, #app, #entity or #permItem. The handleNew* methods are called once per data
 * row with the previous cloud, app, entity and item ids. Only when an id changes do they register
 * the child under its parent in nodeMap and record it in parentMap through updateNodeParent; they
 * return the id to pass in for the next row. removeNoPermEntityNode then prunes empty branches,
 * and related-permission data from queryAllRelatedPerms feeds supplyIndependentPerm, whose extra
 * leaf nodes get their ids rewritten by replaceNodes.
 *
 * Builds and rebuilds a user's role-permission tree views: a function-permission tree and a
 * field-permission tree, both shaped root, then cloud, then app, then entity, then (for functions)
 * permission item. Node ids carry their level as a suffix (#cloud, #app, #entity), and an entity
 * id holds the entity number between '|' and '@' and the app id between '@' and '#'. parentMap
 * gives each node's parentId and name, while nodeMap and fieldNodeMap are walked for node keys.
 * The add*Node methods gather one node's ancestor chain and its siblings into a list and pass it
 * to userTreeAddNode along with shared tracking sets. The search methods clear a tree and rebuild
 * it from the same maps, so the fields must be populated before any method runs.
 *
 * Builds the cloud → app → entity → permission-item trees on a role's function, field and data
 * permission pages, and fills in each node's children when the user expands it. Node ids end with
 * their level ("#cloud", "#app", "#entity", "#permItem"), and an entity id has the form
 * entityId|entityNum@appId#entity, so the code reads the entity number from between '|' and '@'.
 * nodeMap and fieldNodeMap map a parent id to an ordered map of child id to name, and parentMap
 * maps a node id to its "name" and "parentId". These maps must be filled before
 * queryTreeNodeChildren or searchFieldPermTreeByText runs. Expansion events go from
 * queryTreeNodeChildren to queryNode, which filters, names, sorts and appends the children, while
 * a search rebuilds the whole field-permission tree.
 *
 * Builds the role function-permission tree in a form and works out which related permissions a
 * role still lacks. Loading resets both tree views first. It then gathers the role's permission
 * items together with their cloud, app and entity data, either through DataSet joins or through
 * plain queries. Finally it hands them to tree-building and cache-update steps. The reading
 * methods walk nodeMap, keeping only entity nodes, and rebuild each item's entity, item and app
 * ids from the node ids. Intermediate results are stored in permPageCacheUtil as JSON under fixed
 * keys and reused once present. checkRelatePerms combines these cached lists to decide what the
 * related-permission dialog shows.
 *
 * Turns nested id maps for a cloud, app and entity hierarchy into nodes for a function permission
 * tree and a field permission tree, and trims those maps to match. nodeMap maps each node id to
 * its children, parentMap holds each node's attributes such as "parentId" and "name", and
 * fieldNodeMap starts as a deep copy of nodeMap. loadFieldNode makes that copy and trims it
 * through an extension plugin, and removeFieldNode later keeps it in step with nodeMap. The maps
 * outlive a request only through the page cache written by updateCache, which also holds cached
 * name and permission lookups. initTreeViewCtrl wires the two search boxes to the search handlers.
 */
package kd.hr.hrcs.formplugin.web.perm.role;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.extpoint.permission.role.IRoleFieldPermPlugin;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRCloudServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.md.UserRoleFieldPermInfo;
import kd.hr.hrcs.bussiness.service.perm.RoleManageService;
import kd.hr.hrcs.bussiness.servicehelper.perm.HRListFieldPermServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.SaveRoleServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.dimension.EntityCtrlServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.dimension.PermRelateServiceHelper;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;
import kd.hr.hrcs.bussiness.util.PermRoleDuplicateCodeUtil;
import kd.hr.hrcs.common.constants.perm.PermFormCommonUtil;
import kd.hr.hrcs.common.constants.perm.PermTreeUtil;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.tuple.Pair;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

/**
 * 人员功能权限分配树工具
 *
 * Serves as a tree-node query listener and a role field-permission extension; its methods only
 * read and write the instance fields below and the database.
 *
 * Serves as a tree-node query listener and a role field permission plugin, and keeps per-instance
 * state shared by all the node-loading methods below.
 *
 * State is held per instance across one tree build: nodeMap maps a parent node id to its
 * children's ids and display names, and parentMap is filled alongside it for every child added.
 *
 * Keeps per-page tree state in instance fields, so one instance serves one pair of tree views and
 * one page cache.
 *
 * Serves as the lazy-load listener for the permission trees, so expand events arrive at
 * queryTreeNodeChildren.
 *
 * Helpers that build, cache, filter and search the user function permission tree and the field permission tree.
 */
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
    /**
     * 实体编码和实体名称缓存起来，减少查库
     */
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
     *
     * Trees that doRemove walks; null entries are skipped, and the tree keyed "tree_fieldperm" is
     * cleared with its own id list or rebuilt by search.
     */
    private TreeView[] userTreeViews;
    /**
     * 已分配的功能权限树
     *
     * Function-permission tree that searchUserFuncPermTreeByText clears and refills.
     *
     * queryNode reads the "roleId" custom parameter from this tree's view, whichever tree fired
     * the event.
     *
     * Its view supplies the "roleId" custom parameter, shows notifications and opens the
     * related-permission dialog.
     *
     * 用户权限树
     */
    // 右树（已选的权限树）
    private TreeView funcPermTreeView;
    /**
     * When not null, this tree gets the same deletes, adds and expands as funcPermTreeView.
     *
     * Optional second tree; doAddNodeToUserTree expands its root only when this is set, so leaving
     * it null is allowed.
     */
    private TreeView viewFuncPermTreeView = null;
    /**
     * Field-permission tree that searchNullForField clears and refills.
     *
     * Tree that searchFieldPermTreeByText clears and rebuilds.
     *
     * Receives the same root node as the function tree in initRootNode.
     */
    private TreeView fieldPermTreeView;

    /**
     * When null, userTreeAddNode skips the data tree entirely.
     */
    private TreeView dataPermTreeView = null;
    /**
     * Maps a node id to that node's string attributes; loaded from the page cache under
     * nodeMapPgKey.
     *
     * Node id mapped to a map keyed by that node's child ids; getChildCount walks it and
     * recursionDel and buildRemoveMap prune it.
     *
     * 用来构造子节点的信息
     *
     * Node id to child map; for an entity id the value maps each permission-item id to its display
     * name, and its keys are scanned for #cloud and #entity suffixes when rebuilding.
     *
     * Keyed by tree node id; readers only use entries whose id contains "#entity" and whose value
     * is not null, and take the inner map's keys as permission-item node ids.
     *
     * Node id to child map. A cloud's children are app ids and an app's children are entity ids;
     * an entity that has no key of its own is treated as empty and pruned by doSetDataToTree.
     */
    //云-应用-实体
    private Map<String, Map<String, String>> nodeMap;
    /**
     * Node ids present as keys here are the only ones getNewNodeList lets into the field tree.
     *
     * Node keys of the field-permission tree; its iteration order decides the order in which
     * clouds and entities are added.
     *
     * Same shape as nodeMap and filled from it by loadFieldNode, then narrowed by filterFieldNode
     * and removeFieldNode without touching nodeMap.
     */
    //字段权限上的树 云-应用-实体列表 或 实体-权限项列表
    private Map<String, Map<String, String>> fieldNodeMap;
    /**
     * Keyed by node id; recursionDel drops an entry here whenever it drops the same id from
     * nodeMap.
     *
     * 用来构造父节点的信息
     *
     * Node id to a map holding "parentId" and "name"; used by both trees to climb from entity to
     * app to cloud.
     *
     * Per-node attributes; "parentId" gives the parent node id ("root#FIRST" for clouds) and
     * "name" gives the display text of a cloud node.
     */
    //实体-应用-云
    private Map<String, Map<String, String>> parentMap;
    /**
     * Source of the checked nodes when addFuncPermNode gets no explicit list.
     *
     * 全部功能权限树
     */
    // 左树（所有权限树）
    private TreeView allFuncPermTreeView;
    /**
     * Starts empty, so the constructor's emptiness check always loads the ordered HR permission
     * clouds.
     *
     * Cloud ids that limit which entities the text search can match.
     *
     * Cloud ids in display order; doSetDataToTree creates a node only for clouds listed here, in
     * this order.
     */
    // 功能树的缓存数据
    // 所有模板云的ID
    private List<String> clouds = new ArrayList<>(16);

    public static final String PGCACHE_NODEMAP = "nodeMap";
    public static final String PGCACHE_FIELD_NODEMAP = "fieldNodeMap";
    public static final String DELIMITER = "$";
    public static final String PGCACHE_PARENTMAP = "parentMap";
    public static final String PGCACHE_NODEMAP_PREFIX = "nodeMap$";
    public static final String PGCACHE_FIELD_NODEMAP_PREFIX = "fieldNodeMap$";
    public static final String PGCACHE_PARENTMAP_PREFIX = "parentMap$";
    public static final String PGCACHE_PERMITEMIDNUMMAP = "pgCache_PermItemIdNumMap";
    /**
     * Page cache key under which updateCache stores nodeMap as JSON.
     */
    private String nodeMapPgKey = "";
    /**
     * Page cache key under which updateCache stores fieldNodeMap as JSON.
     */
    private String fieldNodeMapPgKey = "";
    private String dimension = "";
    /**
     * Page cache holding the flags and JSON lists read here: "isSearchMode",
     * "isUserFuncPermTreeSearchMode", "FormShowParam_appNum", "forBidApps", "forBids" and the
     * written "selectNodes".
     *
     * Page cache that every query method reads without a null check, so it must be set before
     * queryDataBySQL or queryDataBySQLNew runs.
     *
     * 页面缓存
     *
     * Page cache read for "forBids", "forBidAppEntity", field-permission data and
     * function-permission data.
     *
     * Page cache that supplies the search-mode flag, the cached field-permission data and the sort
     * order used by sortForAddNodes.
     *
     * Page-level cache of JSON strings under keys such as "allRelatedPerms", "rolePerms",
     * "newRelatePerm" and "RolePermItems".
     *
     * Page cache shared by the lookups below; cached entries let later requests skip the database
     * queries.
     */
    private PermPageCacheUtil permPageCacheUtil;
    /**
     * Page cache key under which updateCache stores parentMap as JSON.
     */
    private String parentMapPgKey = "";
    /**
     * Picks which cached data-permission key list is read: empty or "-1" uses the key without an
     * org suffix.
     */
    private String orgId = "";
    /**
     * App number whose user types appendUserType adds to the cloud/app query.
     *
     * Is read by buildCloudAppSqlNew to look up which user types the app filter must match.
     */
    private String appNum;
    private static final String FLAG_HASLOADEDFROMCACHE = "flag_hasLoadedFromCache";
    private static Log logger = LogFactory.getLog(UserFuncPermTreeUtil.class);

    private Set<String> noCtrlPermEntitys;
    /**
     * Counts follow-up expansions of related nodes. It is only ever incremented, so one
     * instance performs at most one such expansion.
     */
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
            searchFieldPermTreeByText(searchText, showSetup, showRelated);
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
            String addNodesEventStr = this.funcPermTreeView.getKey() + ADD_NODES + newAddNodeList;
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
     * to the given cloud, app or entity ids, chosen by what kind of parent each node's parent id
     * names.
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
            // Each node's own parent id decides its level. Under "root#FIRST" the text before '#'
            // is matched against cloudIds, under a "#cloud" parent against appIds, else the text
            // between '|' and '#' against entityIds, e.g. "p|e1#entity" gives "e1".
            newAddNodeList = newAddNodeList.stream().filter(it -> it.getParentid().equals("root#FIRST")
                    ? cloudIds.contains(it.getId().split("#")[0]) : it.getParentid().endsWith("#cloud")
                    ? appIds.contains(it.getId().split("#")[0])
                    : entityIds.contains(it.getId().substring(it.getId().indexOf("|") + 1, it.getId().indexOf("#")))).collect(Collectors.toList());
        }
        // The key is built after filtering, so the same filtered list is added only once per pass.
        String addNodesEvtInfo = this.fieldPermTreeView.getKey() + ADD_NODES + newAddNodeList;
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

    /**
     * 根据取消选中的节点整理缓存中的节点关系，并收集待删除的节点ID
     *
     * @param permPageCacheUtil
     * @param selectedNodes
     * @param ids
     */
    private void buildRemoveMap(PermPageCacheUtil permPageCacheUtil, List<Map<String, Object>> selectedNodes, List<String> ids) {
        // Groups the unchecked nodes by parent id so the selected children of any node can be
        // found. For example, A under R and B under A gives {R:[A], A:[B]}. Every node map must
        // carry non-null "id" and "parentid" values.
        Map<String, List<Pair<String, String>>> selectNodesMap = selectedNodes.stream().map(it -> Pair.of(it.get("id").toString(), it.get("parentid").toString())).collect(Collectors.groupingBy(it -> it.getValue()));
        String isUserFuncPermTreeSearchMode = permPageCacheUtil.get("isUserFuncPermTreeSearchMode");
        for(Map<String, Object> selectNode : selectedNodes ){
            String id = selectNode.get("id").toString();
            // Every unchecked id is collected for tree deletion, whether or not its relations are
            // pruned below.
            ids.add(id);
            String parentId = selectNode.get("parentid").toString();
            // Only nodes that have children in nodeMap need their subtree pruned.
            if(nodeMap.containsKey(id) ) {
                if(HRStringUtils.isNotEmpty(isUserFuncPermTreeSearchMode)) {
                    //搜索，只要子节点数量相同，就把子节点一次性删掉，如果当前productCode、appCode、entityKey、subPageCode包含的permItem和搜索字段不匹配，则为其单独进行补全
                    if (getChildCount(id) == getChildCount(selectNodesMap, id)) {//当前
                        recursionDel(id, nodeMap, parentMap);
                        // Detaches the removed subtree root from its parent's child map so the
                        // parent no longer lists it.
                        Map<String, String> childMap = nodeMap.get(parentId);
                        if(Objects.nonNull(childMap)) {
                            childMap.remove(id);
                        }
                    }
                } else {
                    //未搜索，取消选中后把子节点一次性删掉
                    recursionDel(id, nodeMap, parentMap);
                    Map<String, String> childMap = nodeMap.get(parentId);
                    if(Objects.nonNull(childMap)) {
                        childMap.remove(id);
                    }
                }
            }
            // Runs for every unchecked node: a node with no unchecked children of its own is
            // detached from its parent, while one that heads other unchecked nodes stays attached.
            Map<String, String> childMap = nodeMap.get(parentId);
            if(Objects.nonNull(childMap)){
                if(!selectNodesMap.containsKey(id)) {
                    childMap.remove(id);
                }
            }

        }
    }




    /**
     * 已选范围删除数节点
     *
     * @param ids
     */
    private void doRemove(List<String> ids, List<String> fieldPermIds) {
        // Works on each tree independently; the same ids are applied to all non-field trees.
        for (TreeView userTreeView:userTreeViews) {
            if (Objects.isNull(userTreeView)) {
                continue;
            }

            // Without the root among the ids, only the listed nodes go; the field-permission tree
            // uses its own id list because its node ids differ.
            if (!ids.contains("root#FIRST")) {
                if (HRStringUtils.equals(userTreeView.getKey(),"tree_fieldperm")) {
                    userTreeView.deleteNodes(fieldPermIds);
                } else {
                    userTreeView.deleteNodes(ids);
                }
            } else {
                // Unchecking the root empties everything: the field-permission tree is rebuilt by
                // doSearchFieldPermTree with an empty search text, and other trees are cleared and
                // given a fresh root from createRootNode.
                if (HRStringUtils.equals(userTreeView.getKey(),"tree_fieldperm")) {
                    doSearchFieldPermTree(userTreeView.getView(), "");
                    continue;
                }
                TreeNode userTree =  UserFuncPermTreeUtil.createRootNode();
                userTreeView.deleteAllNodes();
                userTreeView.addNode(userTree);
            }
            // Reached by every tree except the field-permission tree on the root path, which
            // continues before this line.
            userTreeView.uncheckNode("root#FIRST");
        }
    }
    /**
     * Counts the node plus all its descendants in nodeMap, but an "#entity" id counts as 1 without
     * descending into its permission items. An id absent from nodeMap counts 0.
     */
    @ExcludeFromJacocoGeneratedReport
    private int getChildCount(String id) {
        if (id.endsWith("#entity")) {
            return 1;
        }
        Map<String, String> map = nodeMap.get(id);
        if(null == map) {
            return 0;
        }
        int current = 1;
        for (String childId : map.keySet()) {
            current += getChildCount(childId);
        }
        return current;
    }
    /**
     * Counts the node plus its unchecked descendants in the grouped selection, with "#permItem"
     * ids counting 0. An entity with any number of checked permission items therefore counts 1,
     * matching the other overload.
     */
    @ExcludeFromJacocoGeneratedReport
    private int getChildCount(Map<String, List<Pair<String, String>>> selectNodesMap, String id) {
        if (id.endsWith("#permItem")) {
            return 0;
        }
        int current = 1;
        List<Pair<String, String>> list = selectNodesMap.get(id);
        if(null == list) {
            return current;
        }
        for (Pair<String, String> item : list) {
            current += getChildCount(selectNodesMap, item.getKey());
        }
        return current;
    }
    /**
     * 递归删除子节点
     *
     * @param id
     */
    private void recursionDel(String id, Map<String,Map<String,String>> pNodeMap, Map<String,Map<String,String>> pParentMap) {
        // Works from a copy whose child maps are copied too, so the loop below iterates a child
        // key set that the recursive removals from pNodeMap do not change.
        Map<String,Map<String,String>> pNodeMapCopy = new HashMap<>(16);
        if (!CollectionUtils.isEmpty(pNodeMap)) {
            pNodeMap.forEach((key, value) -> {
                Map<String,String> nodeMap = Maps.newHashMap();
                nodeMap.putAll(value);
                pNodeMapCopy.put(key,nodeMap);
            });
        }

        Map<String,String> dataMap = pNodeMapCopy.get(id);
        // A node without children returns without removing anything, not even its own parentMap
        // entry.
        if (dataMap == null) {
            return;
        }
        // Entity nodes are also removed from their app's child map before their subtree goes.
        removeAppContainsEntity(id, pNodeMap);
        for (String key : dataMap.keySet()) {
            recursionDel(key,pNodeMap, pParentMap);
            // Descendants are removed depth-first, each after its own subtree.
            pNodeMap.remove(key);
            pParentMap.remove(key);
        }
        pNodeMap.remove(id);
        pParentMap.remove(id);

    }

    /**
     * 删除实体节点时，将其从所属应用的子节点中移除
     */
    private void removeAppContainsEntity(String id, Map<String,Map<String,String>> pNodeMap) {
        // key格式：...|...@{appNum}#entity
        if (id.contains("|") && id.contains("@") && id.contains("#")){
            // For example, "x|y@hr#entity" splits to a last part of "entity". The app number is
            // the text between the first '@' and the first '#' ("hr"), and the app node id is
            // "hr#app".
            String[] idSplit = id.split("#");
            if (idSplit.length >= 1 && "entity".equals(idSplit[idSplit.length - 1])){
                String appNum = id.substring(id.indexOf("@")+1,id.indexOf("#"));
                Map<String, String> appMap = pNodeMap.get(appNum + "#" + "app");
                // Assumes the app node is present in the map whenever one of its entities is.
                appMap.remove(id);
            }
        }
    }



    /**
     * 按当前应用的人员类型追加过滤条件
     */
    @ExcludeFromJacocoGeneratedReport
    private void appendUserType(StringBuilder stringBuilder) {
        // Empty or missing user types add no condition, so the cloud/app query is not limited by
        // user type.
        String userTypes = AllFuncPermTreeUtil.getUserTypesByAppNum(this.appNum);
        if (StringUtils.isNotEmpty(userTypes)) {
            // Types are comma-separated, and so is app.fusertype. For example, "a,b" gives four
            // ORed checks per type: equal to 'a', or the column starts with "a,", ends with ",a"
            // or contains ",a,". These cover 'a' anywhere in the column's list.
            stringBuilder.append(" and (");
            String[] userTypeArr = userTypes.split(",");
            for (int i = 0; i < userTypeArr.length; i++) {
                String userType = userTypeArr[i];
                if (i != 0) {
                    stringBuilder.append(" or ");
                }
                stringBuilder.append(" app.fusertype = '")
                        .append(userType).append("' ").append("  or app.fusertype like '")
                        .append(userType).append(",%' ").append("  or app.fusertype like '%,")
                        .append(userType).append("' ").append("  or app.fusertype like '%,")
                        .append(userType).append(",%' ");
            }
            stringBuilder.append(')');
        }
    }

    /**
     * 加载功能权限节点数据
     *
     */
    public void addFuncPermNode(String filterAppId) {
        // A null list makes the overload read the checked nodes from allFuncPermTreeView.
        addFuncPermNode(filterAppId,null);
    }

    public void addFuncPermNode(String filterAppId, List<Map<String, Object>> toAddAssignedEntity) {

        // The app filter stays empty when the cached app number is missing, "BASE" or "SCP". A
        // single number is resolved to its app id through AppMetadataCache, and a comma list goes
        // to addCustomApp.
        List<String> filterAppIds = new ArrayList<>();
        String customFilterAppNumCache = (String) permPageCacheUtil.get("FormShowParam_appNum");
        if (StringUtils.isNotEmpty(customFilterAppNumCache) && !"BASE".equals(customFilterAppNumCache) && !"SCP".equals(customFilterAppNumCache)) {
            if (customFilterAppNumCache.contains(",")) {
                // 多选应用列表
                addCustomApp(filterAppIds, customFilterAppNumCache);
            } else {
                // 单个应用
                filterAppIds.add(AppMetadataCache.getAppInfo(customFilterAppNumCache).getId());
            }
        }

        // 已选范围选中的节点数据
        List<Map<String, Object>> selectedNodes = allFuncPermTreeView.getTreeState().getSelectedNodes();
        // A supplied list replaces the tree selection entirely.
        if(toAddAssignedEntity != null){
            selectedNodes = toAddAssignedEntity;
        }
        // The selection is cached before any processing, so later requests see exactly what was
        // added.
        permPageCacheUtil.put("selectNodes", (SerializationUtils.toJsonString(selectedNodes)));
        // key:节点ID，value: 节点名称
        Map<String, String> appInfos = new HashMap<>(16);
        Map<String, String> entityInfos = new HashMap<>(16);
        Map<String, String> permItemInfos = new HashMap<>(16);
        List<String> cloudIds = new ArrayList<>(16);
        List<String> appIds = new ArrayList<>(16);
        List<String> entityKeys = new ArrayList<>(16);
        List<String> funcPermIds = new ArrayList<>(16);

        // The selection and the empty collectors go to collectNodeInfo; the mode handler and the
        // database load then read these same collectors.
        collectNodeInfo(selectedNodes, appInfos, entityInfos, permItemInfos, cloudIds);

        // A non-empty "isSearchMode" flag sends the data through handleSearchMode instead of
        // handleNoSearchMode.
        String isSearchMode = permPageCacheUtil.get("isSearchMode");
        if (StringUtils.isEmpty(isSearchMode)) {
            handleNoSearchMode(appInfos, entityInfos, permItemInfos, cloudIds, appIds, entityKeys, funcPermIds);
        } else {
        	handleSearchMode(appInfos, entityInfos, permItemInfos, cloudIds, appIds, entityKeys, funcPermIds);
        }

        loadDataFromDB(filterAppIds, cloudIds, appIds, entityKeys, funcPermIds);
    }

    /**
     * Same steps as addFuncPermNode, but rows are loaded into in-memory lists through
     * loadDataFromDBNew instead of joined DataSets.
     */
    public void addFuncPermNodeNew(String filterAppId, List<Map<String, Object>> toAddAssignedEntity) {

        List<String> filterAppIds = new ArrayList<>();
        String customFilterAppNumCache = (String) permPageCacheUtil.get("FormShowParam_appNum");
        if (StringUtils.isNotEmpty(customFilterAppNumCache) && !"BASE".equals(customFilterAppNumCache) && !"SCP".equals(customFilterAppNumCache)) {
            if (customFilterAppNumCache.contains(",")) {
                // 多选应用列表
                addCustomApp(filterAppIds, customFilterAppNumCache);
            } else {
                // 单个应用
                filterAppIds.add(AppMetadataCache.getAppInfo(customFilterAppNumCache).getId());
            }
        }

        // 已选范围选中的节点数据
        List<Map<String, Object>> selectedNodes = allFuncPermTreeView.getTreeState().getSelectedNodes();
        if(toAddAssignedEntity != null){
            selectedNodes = toAddAssignedEntity;
        }
        permPageCacheUtil.put("selectNodes", (SerializationUtils.toJsonString(selectedNodes)));
        // key:节点ID，value: 节点名称
        Map<String, String> appInfos = new HashMap<>(16);
        Map<String, String> entityInfos = new HashMap<>(16);
        Map<String, String> permItemInfos = new HashMap<>(16);
        List<String> cloudIds = new ArrayList<>(16);
        List<String> appIds = new ArrayList<>(16);
        List<String> entityKeys = new ArrayList<>(16);
        List<String> funcPermIds = new ArrayList<>(16);

        collectNodeInfo(selectedNodes, appInfos, entityInfos, permItemInfos, cloudIds);

        String isSearchMode = permPageCacheUtil.get("isSearchMode");
        if (StringUtils.isEmpty(isSearchMode)) {
            handleNoSearchMode(appInfos, entityInfos, permItemInfos, cloudIds, appIds, entityKeys, funcPermIds);
        } else {
            handleSearchMode(appInfos, entityInfos, permItemInfos, cloudIds, appIds, entityKeys, funcPermIds);
        }

        loadDataFromDBNew(filterAppIds, cloudIds, appIds, entityKeys, funcPermIds);
    }

    private void loadDataFromDB(List<String> filterAppIds, List<String> cloudIds, List<String> appIds,
        List<String> entityKeys, List<String> funcPermIds) {
        String langStr = RequestContext.get().getLang().name();
        // Prefix that names each query and DataSet built below.
        String algoKeyPrefix = this.getClass().getName() + ".addFuncPermNode.";

        // All DataSets are declared before the try so the finally can close whichever ones were
        // opened when a step fails.
        DataSet bizUnitRelFormDS = null, bizObjAppDS = null, bizObjAppJoinEntityDesignDS = null, entityDesignDS = null,
            appEntDS = null, funcPermDS = null, appEntPermItemDS = null, entDS = null, appEntPermItemDS2 = null,
            cloudAppDS = null, finalDS = null, copyDS = null;
        try {
            // 信息中心-业务主体分配到表单
            bizUnitRelFormDS = getBizUnitRelFormDS(algoKeyPrefix);
            // 信息中心-业务对象服务到应用
            bizObjAppDS = getBizObjAppDS(algoKeyPrefix);
            // 实体设计
            entityDesignDS = getEntityDesignDS(algoKeyPrefix);

            // 信息中心-业务对象服务与应用建立的关联关系通过实体设计建立与表单的关系
            bizObjAppJoinEntityDesignDS = bizObjAppDS.join(entityDesignDS).on("entapp_entnum", "ent_num")
                .select(new String[] {"entapp_appid", "ent_id"}).finish();

            // Forbidden apps come from the cache as JSON; an empty list is used when nothing is
            // cached.
            String forBidAppStr = (String)permPageCacheUtil.get("forBidApps");
            List<String> forBidApps = Lists.newArrayListWithExpectedSize(16);
            if (HRStringUtils.isNotEmpty(forBidAppStr)) {
                forBidApps = (List<String>)SerializationUtils.fromJsonString(forBidAppStr, List.class);
            }
            //应用对应服务  不过滤人员类型
            String whereCondition = AllFuncPermTreeUtil.getHRCondition(forBidApps);
            LOGGER.info("Got HRCondition: {}.", whereCondition);

            // Form assignments and the app-entity pairs are stacked into one set and filtered by
            // the HR condition built from the forbidden apps.
            appEntDS = bizUnitRelFormDS.union(bizObjAppJoinEntityDesignDS).where(whereCondition);

            // 应用资源-应用-表单映射，先关联表单和实体
            funcPermDS = getFuncPermDS(langStr, algoKeyPrefix);

            // 应用资源-应用-表单映射关系拼接功能权限
            appEntPermItemDS =
                appEntDS.join(funcPermDS).on("burf_formid", "funcperm_entid").select(new String[] {"burf_appid"},
                    new String[] {"funcperm_entid", "funcperm_id", "permitem_num", "permiteml_id", "permiteml_name"})
                    .finish();
            // 实体设计-表单与实体建立关联
            entDS = DB.queryDataSet(algoKeyPrefix + "entDS", DBRoute.meta,
                RoleServiceHelper.buildEntitySql().toString(), new Object[] {langStr});

            // 应用资源-应用-表单映射关系拼接功能权限拼接实体表-表单中建立树节点
            appEntPermItemDS2 = appEntPermItemDS.join(entDS).on("funcperm_entid", "entd_id")
                .select(new String[] {"burf_appid", "funcperm_id", "permitem_num", "permiteml_id", "permiteml_name",
                    "entd_name"}, new String[] {"entd_num", "entd_id"})
                .finish();
            // Entities whose number is in the cached "forBids" list are dropped from the joined
            // rows.
            List<String> forBids = (List<String>)SerializationUtils
                .fromJsonString((String)permPageCacheUtil.get("forBids"), List.class);
            if (forBids.size() > 0) {
                Map<String, Object> filterMap = new HashMap<>(1);
                filterMap.put("valid", forBids);
                appEntPermItemDS2 = appEntPermItemDS2.filter("entd_num not in valid", filterMap);
            }

            // 从云注册表云、服务
            StringBuilder sbCloudAppSql = buildCloudAppSql();
            appendAppFilter(sbCloudAppSql, filterAppIds);
            appendUserType(sbCloudAppSql);
            cloudAppDS = DB.queryDataSet(algoKeyPrefix + "cloudAppDS", DBRoute.meta, sbCloudAppSql.toString(),
                new Object[] {langStr});
            // copyDS is still null here; doSetDataToFunctree makes its own copies of the final
            // join.
            doSetDataToFunctree(appEntPermItemDS2, cloudAppDS, copyDS, cloudIds, appIds, entityKeys, funcPermIds);
        } catch (NullPointerException ex) {
            LOGGER.error(String.format(Locale.ROOT, "there is NullPointerException %s", ex.getMessage()), ex);
        } finally {
            // finalDS and copyDS are never assigned in this method, so only the query and join
            // sets are closed here.
            PermCommonUtil.closeDataSet(new DataSet[] {bizUnitRelFormDS, bizObjAppDS, entityDesignDS,
                bizObjAppJoinEntityDesignDS, appEntDS, funcPermDS, appEntPermItemDS, entDS, appEntPermItemDS2,
                cloudAppDS, finalDS, copyDS});
        }
    }

    private void loadDataFromDBNew(List<String> filterAppIds, List<String> cloudIds, List<String> appIds,
                                List<String> entityKeys, List<String> funcPermIds) {
        String langStr = RequestContext.get().getLang().name();
        try {
            // 应用资源-应用-表单映射，先关联表单和实体
            LOGGER.info("loadDataFromDBNew1");
            String forBidAppStr = (String)permPageCacheUtil.get("forBidApps");
            List<String> forBidApps = Lists.newArrayListWithExpectedSize(16);
            if (HRStringUtils.isNotEmpty(forBidAppStr)) {
                forBidApps = (List<String>)SerializationUtils.fromJsonString(forBidAppStr, List.class);
            }
            //应用对应服务  不过滤人员类型
            List<String> finalFilterAppIds = AllFuncPermTreeUtil.getHRConditionNew(forBidApps);
            LOGGER.info("Got HRCondition: {}.", finalFilterAppIds);
            // With no permitted apps nothing is loaded and the trees are left as they are.
            if(Objects.isNull(finalFilterAppIds) || finalFilterAppIds.isEmpty()) {
                return;
            }
            List<String> forBids = (List<String>)SerializationUtils
                    .fromJsonString((String)permPageCacheUtil.get("forBids"), List.class);
            LOGGER.info("loadDataFromDBNew2");
            List<Pair<String, String>> relForm = getBizUnitRelForm(finalFilterAppIds, forBids);
            LOGGER.info("loadDataFromDBNew3");
            List<Pair<String, String>> bizForm = getBizObjApp(finalFilterAppIds, forBids);
            LOGGER.info("loadDataFromDBNew4");
            List<Pair<String, String>> designForm = getEntityDesignByApp(finalFilterAppIds, forBids);
            LOGGER.info("loadDataFromDBNew5");
            // In-memory equivalent of the DataSet join: a biz-object pair is kept only when its
            // key also appears among the entity-design results.
            Set<String> formIdSet = designForm.stream().map(Pair::getKey).collect(Collectors.toSet());
            List<Pair<String, String>> bizJoinDesignForm = bizForm.stream().filter(it -> formIdSet.contains(it.getKey())).collect(Collectors.toList());
            LOGGER.info("loadDataFromDBNew6");

            // Form assignments and the kept biz-object pairs together play the role of the union
            // in loadDataFromDB.
            List<Pair<String, String>> appForm = Lists.newArrayList();
            appForm.addAll(relForm);
            appForm.addAll(bizJoinDesignForm);
            LOGGER.info("loadDataFromDBNew7");
            List<RolePermBean> appFormPermItem = getFuncPerm(appForm);
            LOGGER.info("loadDataFromDBNew8");
            List<RolePermBean> entityList = getEntityDesignByForm(appFormPermItem, forBids);
            LOGGER.info("loadDataFromDBNew9");
            List<RolePermBean> appCloudList = getCloudNew(langStr, filterAppIds);
            LOGGER.info("loadDataFromDBNew10");
            // App id to cloud/app row; on duplicate app ids the first row wins.
            Map<String, RolePermBean> appCloudMap = appCloudList.stream().collect(Collectors.toMap(RolePermBean::getAppId, it -> it ,(oldValue, newValue) ->oldValue));

            // Copies app and cloud fields onto each entity; every entity's app id must appear in
            // appCloudMap, otherwise item is null and the exception is caught below.
            entityList.forEach(entity -> {
                RolePermBean item = appCloudMap.get(entity.getAppId());
                entity.setAppNum(item.getAppNum());
                entity.setAppIndustry(item.getAppIndustry());
                entity.setAppDeploy(item.getAppDeploy());
                entity.setCloudId(item.getCloudId());
                entity.setCloudName(item.getCloudName());
            });
            LOGGER.info("loadDataFromDBNew11");
            doSetDataToFuncTreeNew(entityList, cloudIds, appIds, entityKeys, funcPermIds);
            LOGGER.info("loadDataFromDBNew12");
        } catch (NullPointerException ex) {
            LOGGER.error(String.format(Locale.ROOT, "there is NullPointerException %s", ex.getMessage()), ex);
        }
    }

    private void doSetDataToFunctree(DataSet appEntPermItemDS2, DataSet cloudAppDS, DataSet copyDS,
            List<String> cloudIds, List<String> appIds, List<String> entityKeys, List<String> funcPermIds) {
        // Joins each permission item row with its cloud and app, then sorts by cloud, app, entity
        // and item so rows of one level arrive grouped together.
        try (DataSet finalDS = appEntPermItemDS2.join(cloudAppDS).on("burf_appid", "app_id")
                .select(
                        new String[] {
                                "funcperm_id", "permitem_num", "permiteml_id", "permiteml_name", "entd_num", "entd_id",
                                "entd_name"},
                        new String[] {"cloudl_id", "cloudl_name", "app_id", "app_num", "app_industry", "app_deploy"})
                .finish().orderBy(new String[] {"cloudl_id","app_id","entd_id","entd_num","permitem_num"})) {
            // Each level reads its own copy of finalDS. When a step returns true, a fresh copy is
            // taken before the next step reads; when it returns false, the next step reuses the
            // same copy.
            copyDS = finalDS.copy();
            boolean addCloudFlag = addCloudNodeDataToCache(cloudIds, copyDS);
            if (addCloudFlag) {
                copyDS = finalDS.copy();

            }
            boolean addAppFlag = addAppNodeDataToCache(appIds, copyDS);
            if (addAppFlag) {
                copyDS = finalDS.copy();
            }
            boolean addEntFlag = addEntNodeDataToCache(entityKeys, copyDS);
            if (!addEntFlag) {
                copyDS.close();
            }

            // Permission items read finalDS itself, last, after all the copies have been made from
            // it.
            boolean addPermItemFlag = addPermItemNodeDataToCache(funcPermIds, finalDS);
            if (!addPermItemFlag) {
                finalDS.close();
            }


            // 加载字段节点
            loadFieldNode();

            addRightTreeNode();

            // Roots are unchecked in both trees so the newly added nodes do not show as checked.
            allFuncPermTreeView.uncheckNode("root#FIRST");
            funcPermTreeView.uncheckNode("root#FIRST");
            // Cache is updated last, after the trees hold the final nodes; finalDS is then closed
            // by the try-with-resources.
            updateCache();
        }
    }

    /**
     * 设置缓存-新方法
     *
     * @param cloudIds     云
     * @param appIds       应用
     * @param entityKeys   实体
     * @param funcPermIds  功能权限项
     */
    private void doSetDataToFuncTreeNew(List<RolePermBean> items, List<String> cloudIds, List<String> appIds,
        List<String> entityKeys, List<String> funcPermIds) {
        // Cache steps run from the top level down, cloud, app, entity, then permission item, and
        // every one of them shares the same items list.
        LOGGER.info("doSetDataToFuncTreeNew1");
        addCloudNodeDataToCacheNew(cloudIds, items);// 添加所有模板云到缓存
        LOGGER.info("doSetDataToFuncTreeNew2");
        addAppNodeDataToCacheNew(appIds, items);// 添加所有应用到缓存
        LOGGER.info("doSetDataToFuncTreeNew3");
        addEntNodeDataToCacheNew(entityKeys, items);// 添加所有实体到缓存
        LOGGER.info("doSetDataToFuncTreeNew4");
        addPermItemNodeDataToCacheNew(funcPermIds, items);// 添加权限项到缓存
        LOGGER.info("doSetDataToFuncTreeNew5");

        // Runs only after all four cache steps, so the right tree is built from the fully filled
        // cache.
        addRightTreeNode();

        // Clears the check on the synthetic root node of both trees; collectNodeInfo skips that
        // node too, so it never stands for real data.
        allFuncPermTreeView.uncheckNode("root#FIRST");
        funcPermTreeView.uncheckNode("root#FIRST");
        // Goes last so the stored cache matches the trees as they stand after the uncheck calls.
        updateCache();
    }

    /**
     * Has exactly one placeholder, the locale id for the cloud name. An app is dropped if its own
     * id or its master id is flagged as all-user in the runtime table, and only deploy status '2'
     * is kept. Returning the builder lets callers append more conditions.
     */
    private StringBuilder buildCloudAppSql() {
        // 应用到云的映射
        StringBuilder sb = new StringBuilder();
        sb.append("select cloudl.fid cloudl_id, cloudl.fname cloudl_name, ")
            .append(" app.FID app_id, app.fnumber app_num, app.findustry app_industry, app.FDEPLOYSTATUS app_deploy ")
            .append(" from t_meta_bizapp app ")
            .append(" INNER JOIN t_meta_bizcloud_l cloudl ON (app.fbizcloudid = cloudl.fid and cloudl.FLOCALEID = ?)")
            .append(" WHERE NOT EXISTS (SELECT 1 FROM t_meta_appruntime appr ")// 排除全用户应用
            .append(" WHERE (app.fid = appr.fid OR app.fmasterid = appr.fid) AND appr.falluserapp = '1')")
            .append(" AND app.fdeploystatus = '2' ");// 仅含已部署的应用
        return sb;
    }

    /**
     * Same base query as buildCloudAppSql, still with the single locale placeholder; any app
     * filter is written into the SQL text as quoted literals rather than as parameters.
     */
    private String buildCloudAppSqlNew(List<String> filterAppIds) {
        // 应用到云的映射
        StringBuilder sb = new StringBuilder();
        sb.append("select cloudl.fid cloudl_id, cloudl.fname cloudl_name, ")
            .append(" app.FID app_id, app.fnumber app_num, app.findustry app_industry, app.FDEPLOYSTATUS app_deploy ")
            .append(" from t_meta_bizapp app ")
            .append(" INNER JOIN t_meta_bizcloud_l cloudl ON (app.fbizcloudid = cloudl.fid and cloudl.FLOCALEID = ?)")
            .append(" WHERE NOT EXISTS (SELECT 1 FROM t_meta_appruntime appr ")// 排除全用户应用
            .append(" WHERE (app.fid = appr.fid OR app.fmasterid = appr.fid) AND appr.falluserapp = '1')")
            .append(" AND app.fdeploystatus = '2' ");// 仅含已部署的应用
        // A null or empty filter leaves the query unrestricted, and no user-type condition is
        // added in that case either.
        if (filterAppIds != null && !filterAppIds.isEmpty()) {
            // Each filter app id maps to the ids of its extension apps, which are then admitted by
            // the same IN clause.
            Map<String, List<String>> allExtAppIdMap = PermFormCommonUtil.getAllExtAppIds(filterAppIds);
            sb.append(" AND app.FID IN (");
            // Works on a copy so the caller's list is never extended with extension ids; an id
            // listed twice only repeats inside the IN list.
            List<String> finalFilterAppIds = new ArrayList<>(filterAppIds);
            if (allExtAppIdMap != null && !allExtAppIdMap.isEmpty()) {
                for (String filterAppId : filterAppIds) {
                    List<String> extAppIds = allExtAppIdMap.get(filterAppId);
                    if (extAppIds != null && !extAppIds.isEmpty()) {
                        finalFilterAppIds.addAll(extAppIds);
                    }
                }
            }
            // Writes each id as a quoted literal separated by commas, so ids a and b give " 'a' ,
            // 'b' ". escapeLiteral doubles any single quote inside an id.
            for (int i = 0; i < finalFilterAppIds.size(); i++) {
                String id = finalFilterAppIds.get(i);
                sb.append(" '").append(escapeLiteral(id)).append("' ");
                if (i != finalFilterAppIds.size() - 1) {
                    sb.append(',');
                }
            }
            sb.append(')');
            //处理不同应用的用户类型
            String userTypes = AllFuncPermTreeUtil.getUserTypesByAppNum(appNum);
            if (StringUtils.isNotEmpty(userTypes)) {
                sb.append(" and (");
                String[] userTypeArr = userTypes.split(",");
                for (int i=0;i<userTypeArr.length;i++) {
                    String userType = escapeLiteral(userTypeArr[i]);
                    if (i != 0) {
                        sb.append(" or ");
                    }
                    // fusertype holds a comma-separated list, so the four patterns match the type
                    // as the whole value, the first item, the last item or a middle item. For type
                    // X they match "X", "X,Y", "Y,X" and "Y,X,Z", but not "XY".
                    sb.append(" app.fusertype = '").append(userType).append("' ")
                            .append("  or app.fusertype like '").append(userType).append(",%' ")
                            .append("  or app.fusertype like '%,").append(userType).append("' ")
                            .append("  or app.fusertype like '%,").append(userType).append(",%' ");
                }
                // The closing parenthesis keeps all the ORed groups together as a single AND term
                // after the app IN list.
                sb.append(')');
            }
            return sb.toString();
        }
        return sb.toString();
    }

    /**
     * The algo key prefix keeps this data set's key separate from the others a caller builds in
     * the same pass; the only bound value is the locale.
     */
    private DataSet getFuncPermDS(String langStr, String algoKeyPrefix) {
        // 功能权限项
        return DB.queryDataSet(algoKeyPrefix + "funcPermDS", DBRoute.permission, buildFuncPermSql().toString(),
            new Object[] {langStr});
    }

    private StringBuilder buildFuncPermSql() {
        StringBuilder sbFuncPermItem = new StringBuilder();
        // DISTINCT folds repeated joins into one row per function permission, permission item and
        // localized name.
        sbFuncPermItem.append("select distinct funcperm.FDENTITYTYPEID funcperm_entid, funcperm.fid funcperm_id, ")
            .append(" permitem.fnumber permitem_num, permiteml.fid permiteml_id, permiteml.FNAME permiteml_name ")
            .append(" from t_perm_functionperm funcperm ")
            .append(" INNER JOIN t_perm_permitem permitem ON permitem.FID = funcperm.FPERMITEMID ")
            .append(
                " INNER JOIN t_perm_permitem_l permiteml on (permiteml.FID = permitem.FID and permiteml.FLOCALEID = ?) ");
        return sbFuncPermItem;
    }

    /**
     * Reads every entity design, unfiltered, as id and number columns.
     */
    private DataSet getEntityDesignDS(String algoKeyPrefix) {
        // 实体
        return DB.queryDataSet(algoKeyPrefix + "entityDesignDS", DBRoute.meta,
                "select fid ent_id, fnumber ent_num from t_meta_entitydesign");
    }

    /**
     * Links standard entities to apps; column names are prefixed entapp_ so they do not clash when
     * joined with other data sets.
     */
    private DataSet getBizObjAppDS(String algoKeyPrefix) {
        return DB.queryDataSet(algoKeyPrefix + "bizObjAppDS", DBRoute.permission,
            "SELECT fbizappid entapp_appid, fbizobjid entapp_entnum FROM t_perm_bizobjapp");// 构造标准实体与应用的关系
    }

    /**
     * Links apps to ordinary forms, with the burf_ prefix for the same reason.
     */
    private DataSet getBizUnitRelFormDS(String algoKeyPrefix) {
        return DB.queryDataSet(algoKeyPrefix + "bizUnitRelFormDS", DBRoute.meta,
            "SELECT fbizappid burf_appid, fformid burf_formid FROM t_meta_bizunitrelform");// 构造应用与普通实体（表单）的关系
    }

    /**
     * The locale is the only parameter because any app filter is already inlined into the SQL, and
     * each result row becomes one bean carrying its app and cloud fields.
     */
    private List<RolePermBean> getCloudNew(String langStr, List<String> filterAppIds) {
        String appCloudSql = buildCloudAppSqlNew(filterAppIds);
        return DB.query(DBRoute.meta, appCloudSql, new Object[] {langStr},
                rs -> {
                    List<RolePermBean> list = new ArrayList<>(10);
                    while (rs.next()) {
                        RolePermBean bean = new RolePermBean();
                        bean.setAppId(rs.getString("app_id"));
                        bean.setAppNum(rs.getString("app_num"));
                        bean.setAppIndustry(rs.getString("app_industry"));
                        bean.setAppDeploy(rs.getString("app_deploy"));
                        bean.setCloudId(rs.getString("cloudl_id"));
                        bean.setCloudName(rs.getString("cloudl_name"));
                        list.add(bean);
                    }
                    return list;
                }
        );
    }

    /**
     * The map keeps the first bean per entity id, so an entity that has several permission items
     * keeps only one of them. removeAll on the key set also drops those entries from the map. Only
     * non-template entity metadata is returned, each copying permission and app fields from the
     * map entry for its id.
     */
    private List<RolePermBean> getEntityDesignByForm(List<RolePermBean> appFormPermItem, List<String> forBids) {
        Map<String, RolePermBean> appFormPermItemMap = appFormPermItem.stream().collect(
                Collectors.toMap(RolePermBean::getEntityId, it -> it, (oldValue, newValue) -> oldValue)
        );
        Set<String> formIds = appFormPermItemMap.keySet();
        formIds.removeAll(forBids);
        return Arrays.stream(new HRBaseServiceHelper("bos_devpn_entitymeta").query("id,number,name",
                new QFilter[]{new QFilter("id", "in", formIds), new QFilter("istemplate", "=", "0")})).map(it -> {
           RolePermBean bean = new RolePermBean();
           bean.setEntityId(it.getString("id"));
           bean.setEntityNum(it.getString("number"));
           bean.setEntityName(it.getString("name"));
           RolePermBean item = appFormPermItemMap.get(bean.getEntityId());
           bean.setFuncPermId(item.getFuncPermId());
           bean.setPermItemId(item.getPermItemId());
           bean.setPermItemNum(item.getPermItemNum());
           bean.setPermItemName(item.getPermItemName());
           bean.setAppId(item.getAppId());
           return bean;
        }).collect(Collectors.toList());
    }

    /**
     * The form-to-app map also keeps the first app on duplicate form ids. Every function
     * permission whose entity type is one of those forms becomes a bean whose app id is looked up
     * by its entity type id. Duplicates are then removed according to RolePermBean's equality.
     */
    private List<RolePermBean> getFuncPerm(List<Pair<String, String>> appForm) {
        //formId -> appId
        Map<String, String> appFormMap = appForm.stream()
                .collect(Collectors.toMap(Pair::getKey, Pair::getValue, (oldValue, newValue) -> oldValue));
        Set<String> formIds = appFormMap.keySet();
        return Arrays.stream(new HRBaseServiceHelper("perm_functionperm").query("id,entitytypeid,permitem",
                new QFilter[]{new QFilter("entitytype", "in", formIds)})).map(it -> {
            RolePermBean bean = new RolePermBean();
            bean.setFuncPermId(it.getString("id"));
            bean.setPermItemId(it.getString("permitem.id"));
            bean.setPermItemNum(it.getString("permitem.number"));
            bean.setPermItemName(it.getString("permitem.name"));
            bean.setEntityId(it.getString("entitytypeid"));
            bean.setAppId(appFormMap.get(bean.getEntityId()));
            return bean;
        }).distinct().collect(Collectors.toList());
    }

    /**
     * 获取应用表单关系
     */
    private List<Pair<String, String>> getEntityDesignByApp(List<String> appIds, List<String> forBids) {
        // A null or empty app list yields an empty list with no query; forBids must not be null,
        // since its size is read below.
        if (Objects.isNull(appIds) || appIds.isEmpty()) {
            return new ArrayList<>(0);
        }
        // Above the configured IN threshold, 2000 by default, the ORM query is used. Below it,
        // plain SQL with one placeholder per value is used.
        int inThreshold = ConfigurationUtil.getInteger("orm.opt.in.threshold", DEFAULT_ORM_OPT_IN_THRESHOLD);
        if (appIds.size() > inThreshold || forBids.size() > inThreshold) {
            return Arrays.stream(new HRBaseServiceHelper("bos_devpn_entitymeta").query("id,number",
                            new QFilter[]{new QFilter("bizappid", "in", appIds), new QFilter("id", "not in", forBids)}))
                    .map(it -> Pair.of(it.getString("id"), it.getString("number")))
                    .collect(Collectors.toList());
        } else {
            // Parameters are appended in the same order as the placeholders, app ids first and
            // then excluded ids. For apps [a1,a2] and no excluded ids the SQL reads "in (?,?) and
            // fid not in (?)" with params [a1,a2,""].
            List<Object> params = new ArrayList<>(appIds.size() + forBids.size());
            String sql = "select fid,fnumber from t_meta_entitydesign where fbizappid in (" + inPlaceholders(appIds, params)
                    + ") and fid not in (" + inPlaceholders(forBids, params) + ")";
            return DB.query(DBRoute.meta, sql, params.toArray(), rs -> {
                List<Pair<String, String>> list = new ArrayList<>(appIds.size());
                while (rs.next()) {
                    list.add(Pair.of(rs.getString("fid"), rs.getString("fnumber")));
                }
                return list;
            });
        }
    }

    /**
     * Unlike its neighbours, this returns numbers rather than ids, as pairs of (business object
     * number, app number), and it always uses the ORM query.
     */
    private List<Pair<String, String>> getBizObjApp(List<String> appIds, List<String> forBids) {
        if (Objects.isNull(appIds) || appIds.isEmpty()) {
            return new ArrayList<>(0);
        }
        return Arrays.stream(new HRBaseServiceHelper("perm_bizobjapp").query("bizobj,bizapp",
                new QFilter[]{new QFilter("bizapp", "in", appIds), new QFilter("bizobj", "not in", forBids)}))
                .map(it -> Pair.of(it.getString("bizobj.number"), it.getString("bizapp.number")))
                .collect(Collectors.toList());
    }

    private List<Pair<String, String>> getBizUnitRelForm(List<String> appIds, List<String> forBids) {
        if (Objects.isNull(appIds) || appIds.isEmpty()) {
            return new ArrayList<>(0);
        }
        // Only the app list is checked against the threshold here, while getEntityDesignByApp also
        // checks the excluded list; each pair is (form id, app id).
        int inThreshold = ConfigurationUtil.getInteger("orm.opt.in.threshold", DEFAULT_ORM_OPT_IN_THRESHOLD);
        if (appIds.size() > inThreshold) {
            return Arrays.stream(new HRBaseServiceHelper("bos_devportal_unitrelform").query("form,bizapp",
                            new QFilter[]{new QFilter("bizapp", "in", appIds), new QFilter("form", "not in", forBids)}))
                    .map(it -> Pair.of(it.getString("form"), it.getString("bizapp"))).collect(Collectors.toList());
        } else {
            List<Object> params = new ArrayList<>(appIds.size() + forBids.size());
            String sql = "select fformid,fbizappid from t_meta_bizunitrelform where fbizappid in (" + inPlaceholders(appIds, params)
                    + ") and fformid not in (" + inPlaceholders(forBids, params) + ")";
            return DB.query(DBRoute.meta, sql, params.toArray(), rs -> {
                List<Pair<String, String>> list = new ArrayList<>(appIds.size());
                while (rs.next()) {
                    list.add(Pair.of(rs.getString("fformid"), rs.getString("fbizappid")));
                }
                return list;
            });
        }
    }

    /**
     * 只收集 "云"\"应用"\"实体"\"功能权限项" 复选框选中的，将选中的节点信息分别缓存到4个集合里
     */
    private void collectNodeInfo(List<Map<String, Object>> selectedNodes, Map<String, String> appInfos,
        Map<String, String> entityInfos, Map<String, String> permItemInfos, List<String> cloudIds) {
        // Node ids have the form "<key>#<type>". Every id other than the root must contain '#',
        // since otherwise the substring call throws.
        for (Map<String, Object> selectNode : selectedNodes) {
            String id = selectNode.get("id").toString();
            String parentId = selectNode.get("parentid").toString();
            if (id.equals("root#FIRST")) {
                // 模拟的根节点，不处理
                continue;
            }

            // The type is read from the first '#' onward, so it keeps the '#'; for "C1#cloud" it
            // is "#cloud" and the key is "C1".
            String nodeType = id.substring(id.indexOf('#'));
            switch (nodeType) {
                case "#cloud":
                    String cloudId = id.substring(0, id.indexOf('#'));
                    // Clouds record only their key, while the other levels map the full node id to
                    // the parent node id so later steps can check the parent.
                    cloudIds.add(cloudId);// 将被选中的云id都收集起来
                    break;
                case "#app":
                    appInfos.put(id, parentId);
                    break;
                case "#entity":
                    entityInfos.put(id, parentId);
                    break;
                case "#permItem":
                    permItemInfos.put(id, parentId);
                    break;
                // Nodes of any other type are silently ignored.
                default:
                    break;
            }
        }
    }

    /**
     * 添加自定义应用范围
     */
    @ExcludeFromJacocoGeneratedReport
    private void addCustomApp(List<String> filterAppIds, String customFilterAppNumCache) {
        // Blank entries between commas are skipped and the others are trimmed. Each app number is
        // resolved through AppMetadataCache, so an unknown number fails at
        // getAppInfo(...).getId().
        List<String> customFilterAppNums = Arrays.asList(customFilterAppNumCache.split(","));
        if (!CollectionUtils.isEmpty(customFilterAppNums)) {
            for (String customFilterAppNum : customFilterAppNums) {
                if (StringUtils.isEmpty(customFilterAppNum)) {
                    continue;
                }
                customFilterAppNum = customFilterAppNum.trim();
                filterAppIds.add(AppMetadataCache.getAppInfo(customFilterAppNum).getId());
            }
        }
    }

    /**
     * 无搜索类型下的removeNode的处理分支
     */
    private void handleNoSearchMode(Map<String, String> appInfos, Map<String, String> entityInfos,
        Map<String, String> permItemInfos, List<String> cloudIds, List<String> appIds, List<String> entityKeys,
        List<String> funcPermIds) {

        // 移除父节点已经选中的子节点
        List<String> permItemInfoRemoveList = Lists.newArrayListWithExpectedSize(16);
        // The order matters: each step checks its parent level before that level is pruned. An
        // item under a checked entity under a checked app is dropped, then the entity is dropped,
        // so only the app survives.
        removeEntitySelected(entityInfos, permItemInfos, funcPermIds, permItemInfoRemoveList);
        removeAppSelected(appInfos, entityInfos, entityKeys);
        removeCloudSelected(appInfos, cloudIds, appIds);
    }

    /**
     * 所属 "云" 节点已选中的 "应用" 节点被移除，其余 "应用" 节点的ID收集到 appIds。
     *
     * @param appInfos 应用
     * @param cloudIds 云
     * @param appIds   应用
     */
    @ExcludeFromJacocoGeneratedReport
    private void removeCloudSelected(Map<String, String> appInfos, List<String> cloudIds, List<String> appIds) {
        // Parent ids look like "C1#cloud" and node ids like "A1#app". A1 is dropped when C1 is a
        // checked cloud, and otherwise A1 is added to appIds.
        List<String> appInfosRemoveList = Lists.newArrayListWithExpectedSize(16);
        for (Map.Entry<String, String> entry : appInfos.entrySet()) {
            String nodeId = entry.getKey();
            String parentId = entry.getValue();
            String cloudId = parentId.substring(0, parentId.indexOf('#'));
            String appId = nodeId.substring(0, nodeId.indexOf('#'));
            // 所属"云"节点已选中，移除该"应用"节点
            if (cloudIds.contains(cloudId)) {
                appInfosRemoveList.add(nodeId);
            } else {
                appIds.add(appId);// 将其余的应用全部缓存到一个集合里
            }
        }
        // Removal is deferred until after the loop so the map is not changed while its entry set
        // is being iterated.
        for (String key : appInfosRemoveList) {
            appInfos.remove(key);
        }
    }

    /**
     * 所属 "应用" 节点已选中的 "实体" 节点被移除，其余 "实体" 节点的键收集到 entityKeys。
     *
     * @param appInfos   应用
     * @param entityInfos 实体
     * @param entityKeys  实体
     */
    @ExcludeFromJacocoGeneratedReport
    private void removeAppSelected(Map<String, String> appInfos, Map<String, String> entityInfos,
        List<String> entityKeys) {
        List<String> entityInfosRemoveList = Lists.newArrayListWithExpectedSize(16);
        for (Map.Entry<String, String> entry : entityInfos.entrySet()) {
            String nodeId = entry.getKey();
            String parentId = entry.getValue();
            // The parent is an app node "A1#app" and the entity key is the text before '|'. A node
            // "E1|…" under an unchecked A1 adds "E1@A1" to entityKeys.
            String appId = parentId.substring(0, parentId.indexOf('#'));
            String entityId = nodeId.substring(0, nodeId.indexOf('|'));
            // 所属"应用"节点已选中，移除该"实体"节点
            if (appInfos.containsKey(parentId)) {
                entityInfosRemoveList.add(nodeId);
            } else {
                String entityKey = entityId + '@' + appId;
                entityKeys.add(entityKey);// 将其余的实体全部缓存到一个集合里
            }
        }
        for (String key : entityInfosRemoveList) {
            entityInfos.remove(key);
        }
    }

    /**
     * 所属 "实体" 节点已选中的 "功能权限项" 节点被移除，其余的记录到 funcPermIds。
     *
     * @param entityInfos      实体
     * @param permItemInfos    功能权限项信息
     * @param funcPermIds      功能权限项信息
     * @param permItemInfoRemoveList 待移除的功能权限项节点
     */
    @ExcludeFromJacocoGeneratedReport
    private void removeEntitySelected(Map<String, String> entityInfos, Map<String, String> permItemInfos,
        List<String> funcPermIds, List<String> permItemInfoRemoveList) {
        for (Map.Entry<String, String> entry : permItemInfos.entrySet()) {
            String nodeId = entry.getKey();
            String parentId = entry.getValue();
            // The app id sits between the first '@' and the first '#', and the function permission
            // id sits before '|'. For "F1|P@A1#permItem" that gives "F1@A1".
            String appId = nodeId.substring(nodeId.indexOf('@') + 1, nodeId.indexOf('#'));
            String funcPermId = nodeId.substring(0, nodeId.indexOf('|'));
            // 所属"实体"节点已选中，移除该"功能权限项"节点
            if (entityInfos.containsKey(parentId)) {
                permItemInfoRemoveList.add(nodeId);
            } else {
                // 将其余的权限项记录下来
                funcPermIds.add(funcPermId + "@" + appId);
            }
        }

        // Fills the caller's list and then removes those nodes from permItemInfos, so the map ends
        // up holding only the items that were kept.
        for (String key : permItemInfoRemoveList) {
            permItemInfos.remove(key);
        }
    }

    /**
     * 搜索模式下收集选中节点的ID，并去掉已有子节点被选中的上级节点
     */
    private void handleSearchMode(Map<String, String> appInfos, Map<String, String> entityInfos,
        Map<String, String> permItemInfos, List<String> cloudIds, List<String> appIds, List<String> entityKeys,
        List<String> funcPermIds) {
        // Works the opposite way from the no-search mode: a checked child removes its parent, so
        // only the deepest checked levels remain. List.remove drops just one occurrence, and an
        // absent id leaves the list unchanged.
        for (Map.Entry<String, String> entry : appInfos.entrySet()) {
            String nodeId = entry.getKey();
            String parentId = entry.getValue();
            String cloudId = parentId.substring(0, parentId.indexOf('#'));
            String appId = nodeId.substring(0, nodeId.indexOf('#'));
            appIds.add(appId);
            cloudIds.remove(cloudId);
        }

        for (Map.Entry<String, String> entry : entityInfos.entrySet()) {
            String nodeId = entry.getKey();
            String parentId = entry.getValue();
            // The entity key has the same "entity@app" shape used in the permission item loop
            // below, so that loop can remove it.
            String appId = parentId.substring(0, parentId.indexOf('#'));
            String entityId = nodeId.substring(0, nodeId.indexOf('|'));

            String entityKey = entityId + '@' + appId;
            entityKeys.add(entityKey);
            appIds.remove(appId);
        }

        for (Map.Entry<String, String> entry : permItemInfos.entrySet()) {
            String nodeId = entry.getKey();
            String parentId = entry.getValue();

            // The parent entity node carries its app after '@'. With parent "E1|x@A1#entity" the
            // key "E1@A1" is removed and "F1@A1" is added.
            String entityId = parentId.substring(0, parentId.indexOf('|'));
            String appId = parentId.substring(parentId.indexOf('@') + 1, parentId.indexOf('#'));
            String funcPermId = nodeId.substring(0, nodeId.indexOf('|'));
            String entityKey = entityId + '@' + appId;

            funcPermIds.add(funcPermId + "@" + appId);
            entityKeys.remove(entityKey);
        }
    }

    /**
     *
     * @param cloudIds 已选中的云
     * @param ds       云的数据集合
     * @return true-缓存到数据，false-未将云缓存到数据
     */
    private boolean addCloudNodeDataToCache(List<String> cloudIds, DataSet ds) {
        // Returns false on no selection so the caller can skip the load; true means the filtered
        // data set was passed to queryDataBySQL.
        if (CollectionUtils.isEmpty(cloudIds)) {
            return false;
        }
        List<String> list = Lists.newArrayListWithExpectedSize(cloudIds.size());
        // Keeps selected ids that are also template clouds, in the order of clouds, and each one
        // is added at most once per clouds entry.
        clouds.forEach(cloudId -> cloudIds.stream().filter(it -> HRStringUtils.equals(cloudId, it)).findFirst().ifPresent(list::add));
        // 首先过滤出用户选中的云
        StringBuilder sbWhereExpr = new StringBuilder(" ");
        sbWhereExpr.append(" cloudl_id IN (");
        for (int i = 0; i < list.size(); i++) {// 循环组装选中的云
            String id = list.get(i);
            // Ids are written into the filter expression without quote doubling, unlike
            // buildCloudAppSqlNew, which uses escapeLiteral.
            sbWhereExpr.append(" '").append(id).append("' ");
            if (i != list.size() - 1) {
                sbWhereExpr.append(',');
            }
        }
        sbWhereExpr.append(')');
        // DataSet where and orderBy return new data sets, so each result must be reassigned or the
        // filter and sort would be lost.
        ds = ds.where(sbWhereExpr.toString());
        ds = ds.orderBy(
            new String[] {"cloudl_id", "app_id", "entd_id", "entd_num", "permitem_num"});
        queryDataBySQL(ds);
        return true;
    }
    /**
     * 添加云节点对应的数据到缓存中（新方法，在内存中查询）
     */
    private boolean addCloudNodeDataToCacheNew(List<String> cloudIds, List<RolePermBean> items) {
        if (CollectionUtils.isEmpty(cloudIds)) {
            return false;
        }
        List<String> list = Lists.newArrayListWithExpectedSize(cloudIds.size());
        // Same selection rule as addCloudNodeDataToCache, but the rows are filtered in memory
        // instead of through a DataSet expression.
        clouds.forEach(cloudId -> cloudIds.stream().filter(it -> HRStringUtils.equals(cloudId, it)).findFirst().ifPresent(list::add));

        // Keeps beans whose cloud id is in the filtered list; list.contains scans the whole list
        // for every bean.
        List<RolePermBean> newItems = items.stream().filter(it -> list.contains(it.getCloudId()))
                .collect(Collectors.toList());
        queryDataBySQLNew(newItems);
        return true;
    }

    /**
     * Adds the values to params in order and returns one "?" per value. An empty list still yields
     * a single "?" bound to an empty string, so the SQL never contains "()".
     */
    private static String inPlaceholders(List<String> values, List<Object> params) {
        if (values.isEmpty()) {
            params.add("");
            return "?";
        }
        params.addAll(values);
        return String.join(",", Collections.nCopies(values.size(), "?"));
    }

    /**
     * Loads permission-item rows for keys of the form funcPermId@appId. Returns false without
     * touching the DataSet when the list is null or empty, and true once the rows are processed.
     */
    private boolean addPermItemNodeDataToCache(List<String> funcPermIds, DataSet ds) {
        //最后一层，权限项节点
        if (CollectionUtils.isEmpty(funcPermIds)) {
            return false;
        }
        StringBuilder sbWhereExpr = new StringBuilder(" ");
        // Caches extension app ids per app, so keys that share an app, such as F1@A1 and F2@A1,
        // call getAllExtAppId only once.
        Map<String, List<String>> tempMap = new HashMap<>();
        for (int i = 0; i < funcPermIds.size(); i++) {
            String id = funcPermIds.get(i);
            // Splits each key at its first '@'. A key without '@' makes indexOf return -1, and
            // substring then throws.
            String funcPermId = id.substring(0, id.indexOf('@'));
            String appId = id.substring(id.indexOf('@') + 1);

            List<String> extAppIds = tempMap.get(appId);
            if (extAppIds == null) {
                extAppIds = PermFormCommonUtil.getAllExtAppId(appId);
                tempMap.put(appId, extAppIds);
            }

            // Builds the clause (funcperm_id = 'F' AND ((app_id = 'A' AND app_deploy = '2') OR
            // app_id in ('E1','E2'))). With no extension apps, appendAppid writes only the closing
            // "))", which leaves the parentheses balanced.
            sbWhereExpr.append("(funcperm_id = '").append(escapeLiteral(funcPermId)).append("' ")
                    .append(" AND ((app_id = '").append(escapeLiteral(appId)).append("' ")
                    .append(" AND app_deploy = '2' ) ");
            appendAppid(sbWhereExpr, extAppIds, " OR app_id in (", ")) ");

            // Joins the per-key clauses with OR, but not after the last one, so no dangling
            // operator is left.
            if (i != funcPermIds.size() - 1) {
                sbWhereExpr.append(" OR ");
            }
        }

        // Applies the filter before sorting, and the sort is what the loop in queryDataBySQL
        // receives.
        ds = ds.where(sbWhereExpr.toString());
        // Sorting makes rows of the same cloud, app and entity adjacent, so the previous-node ids
        // carried through queryDataBySQL change only when a group changes.
        ds = ds.orderBy(new String[] {"cloudl_id", "app_id", "entd_id", "entd_num", "permitem_num"});

        queryDataBySQL(ds);
        return true;
    }

    /**
     * Does the same work as addPermItemNodeDataToCache, but filters an in-memory bean list instead
     * of building a where expression. The beans are passed on in their list order, with no sort.
     */
    private boolean addPermItemNodeDataToCacheNew(List<String> funcPermIds, List<RolePermBean> items) {

        //最后一层，权限项节点
        if (CollectionUtils.isEmpty(funcPermIds)) {
            return false;
        }

        List<String> funcPermIdList = new ArrayList<>(funcPermIds.size());
        List<String> appIdList = new ArrayList<>(funcPermIds.size());
        // Maps each function permission id to its app. If one function permission id appears under
        // two apps, the later key wins.
        Map<String, String> funcPermMap = new HashMap<>(16);
        for (int i = 0; i < funcPermIds.size(); i++) {
            String id = funcPermIds.get(i);
            String funcPermId = id.substring(0, id.indexOf('@'));
            String appId = id.substring(id.indexOf('@') + 1);
            funcPermIdList.add(funcPermId);
            appIdList.add(appId);
            funcPermMap.put(funcPermId, appId);
        }

        // Looks up extension apps for all requested apps in one call, instead of once per key as
        // the DataSet variant does.
        Map<String, List<String>> extAppIdMap = PermFormCommonUtil.getAllExtAppIds(appIdList);
        List<RolePermBean> newItems = items.stream()
                .filter(it -> {
                    return funcPermIdList.contains(it.getFuncPermId()) && (HRStringUtils.equals(it.getAppId(), funcPermMap.get(it.getFuncPermId())) && HRStringUtils.equals("2", it.getAppDeploy()) || extAppIdMap.get(funcPermMap.get(it.getFuncPermId())).contains(it.getAppId()));
                }).collect(Collectors.toList());

        // Only the beans that pass the filter reach the tree-building loop.
        queryDataBySQLNew(newItems);
        return true;
    }

    /**
     * Loads every row of the requested apps plus their extension apps. For example, appIds [A]
     * with extensions {A:[E1,E2]} gives app_id IN ('A','E1','E2'). When there is no extension map,
     * only the given ids are used.
     */
    @ExcludeFromJacocoGeneratedReport
    private boolean addAppNodeDataToCache(List<String> appIds, DataSet ds) {
        //应用节点
        if (CollectionUtils.isEmpty(appIds)) {
            return false;
        }
        StringBuilder sbWhereExpr = new StringBuilder(" ");

        // A null or empty map is allowed, and then the filter keeps just the requested app ids.
        Map<String, List<String>> allExtAppIdMap = PermFormCommonUtil.getAllExtAppIds(appIds);
        sbWhereExpr.append(" app_id IN (");
        List<String> finalFilterAppIds = new ArrayList<>(appIds); // copy, avoids ConcurrentModificationException
        if (allExtAppIdMap != null && !allExtAppIdMap.isEmpty()) {
            for (String appId : appIds) {
                List<String> extAppIds = allExtAppIdMap.get(appId);
                if (extAppIds == null || extAppIds.isEmpty()) {
                    continue;
                }
                finalFilterAppIds.addAll(extAppIds);
            }
        }

        // Writes the values comma-separated. An id that appears twice is written twice, which an
        // IN list accepts.
        for (int i = 0, size = finalFilterAppIds.size(); i < size; i++) {
            String id = finalFilterAppIds.get(i);
            sbWhereExpr.append(" '").append(escapeLiteral(id)).append("' ");
            if (i != finalFilterAppIds.size() - 1) {
                sbWhereExpr.append(',');
            }
        }
        sbWhereExpr.append(')');

        ds = ds.where(sbWhereExpr.toString());
        ds = ds.orderBy(new String[] {"cloudl_id", "app_id", "entd_id", "entd_num", "permitem_num"});
        queryDataBySQL(ds);
        return true;

    }

    /**
     * Uses the same app set as addAppNodeDataToCache, and filters the bean list by list membership
     * while keeping the beans' original order.
     */
    private boolean addAppNodeDataToCacheNew(List<String> appIds, List<RolePermBean> items) {
        //应用节点
        if (CollectionUtils.isEmpty(appIds)) {
            return false;
        }

        Map<String, List<String>> allExtAppIdMap = PermFormCommonUtil.getAllExtAppIds(appIds);
        List<String> finalFilterAppIds = new ArrayList<>(appIds); // copy, avoids ConcurrentModificationException
        if (allExtAppIdMap != null && !allExtAppIdMap.isEmpty()) {
            for (String appId : appIds) {
                List<String> extAppIds = allExtAppIdMap.get(appId);
                if (extAppIds == null || extAppIds.isEmpty()) {
                    continue;
                }
                finalFilterAppIds.addAll(extAppIds);
            }
        }

        // List contains is a linear scan, so the cost grows with the number of items times the
        // number of app ids.
        List<RolePermBean> newItems = items.stream()
                .filter(it -> finalFilterAppIds.contains(it.getAppId())).collect(Collectors.toList());

        queryDataBySQLNew(newItems);
        return true;
    }

    /**
     * Loads rows for keys of the form entityId@appId, grouping the entities under their app, and
     * ORs one clause per app.
     */
    private boolean addEntNodeDataToCache(List<String> entityKeys, DataSet ds) {
        //业务实体节点
        if (CollectionUtils.isEmpty(entityKeys)) {
            return false;
        }

        // Starts empty; buildWhereSql fills it with the extension app ids it fetches for each app.
        Map<String, List<String>> orgnlAppExtAppMap = new HashMap<>();
        Map<String, List<String>> appEntMap = new HashMap<>();
        for (String entityKey : entityKeys) {
            String entityId = entityKey.substring(0, entityKey.indexOf('@'));
            String appId = entityKey.substring(entityKey.indexOf('@') + 1);

            // For example, N1@A, N2@A and N3@B become {A:[N1,N2], B:[N3]}.
            appEntMap.computeIfAbsent(appId, key -> new ArrayList<>()).add(entityId);
        }

        // The order of the clauses follows HashMap iteration, which does not matter because they
        // are joined by OR.
        StringBuilder sbWhereExpr = buildWhereSql(orgnlAppExtAppMap, appEntMap);
        ds = ds.where(sbWhereExpr.toString());
        ds = ds.orderBy(new String[] {"cloudl_id", "app_id", "entd_id", "entd_num", "permitem_num"});

        queryDataBySQL(ds);
        return true;

    }

    /**
     * Matches beans in memory. A bean is kept when some app group contains both its app id,
     * original or extension, and its entity id.
     */
    private boolean addEntNodeDataToCacheNew(List<String> entityKeys, List<RolePermBean> items) {
        //业务实体节点
        if (CollectionUtils.isEmpty(entityKeys)) {
            return false;
        }

        Map<String, List<String>> appEntMap = new HashMap<>();
        for (String entityKey : entityKeys) {
            String entityId = entityKey.substring(0, entityKey.indexOf('@'));
            String appId = entityKey.substring(entityKey.indexOf('@') + 1);

            appEntMap.computeIfAbsent(appId, key -> new ArrayList<>()).add(entityId);
        }

        Map<String, List<String>> extAppIdMap = PermFormCommonUtil.getAllExtAppIds(Lists.newArrayList(appEntMap.keySet()));
        // Builds one pair per app: the app plus its extension apps, and the entity ids requested
        // under that app.
        List<Pair<Set<String>, Set<String>>> filters = appEntMap.entrySet().stream().map(it -> {
            Set<String> appSet = new HashSet<>();
            appSet.add(it.getKey());
            appSet.addAll(extAppIdMap.get(it.getKey()));
            Set<String> entitySet = new HashSet<>(it.getValue().size());
            entitySet.addAll(it.getValue());
            return Pair.of(appSet, entitySet);
        }).collect(Collectors.toList());

        // anyMatch keeps a bean's app and entity in the same group, so entity N1 requested under A
        // does not match a bean with N1 under an unrelated app B.
        List<RolePermBean> newItems = items.stream()
                .filter(it -> filters.stream().anyMatch(filterItem -> filterItem.getKey().contains(it.getAppId()) && filterItem.getValue().contains(it.getEntityId()))).collect(Collectors.toList());

        queryDataBySQLNew(newItems);
        return true;
    }

    /**
     * Builds one "( app_id in (...) AND entd_id in( ... ))" clause per app and joins them with OR.
     * For {A:[N1,N2]} with extension E it yields ( app_id in ('E','A')) AND entd_id in( 'N1','N2'
     * )).
     */
    private StringBuilder buildWhereSql(Map<String, List<String>> orgnlAppExtAppMap, Map<String, List<String>> appEntMap) {
        StringBuilder sbWhereExpr = new StringBuilder(" ");
        int index = 0;
        for (Map.Entry<String, List<String>> entry : appEntMap.entrySet()) {
            String appId = entry.getKey();
            List<String> extAppIds = orgnlAppExtAppMap.get(appId);
            if (extAppIds == null) {
                extAppIds = PermFormCommonUtil.getAllExtAppId(appId);
                orgnlAppExtAppMap.put(appId, extAppIds);
            }

            // Adds the original app to its own extension list, so the app_id filter covers both.
            // This also makes the list non-empty, so appendAppid always writes the app_id prefix.
            extAppIds.add(appId);

            List<String> entityIds = entry.getValue();
            int subIndex = 0;
            for (String entityId : entityIds) {
                // The app prefix is written once, before the first entity of the group.
                if (subIndex == 0) {
                    appendAppid(sbWhereExpr, extAppIds, " ( app_id in (", " AND entd_id in( ");
                }

                sbWhereExpr.append(" '").append(escapeLiteral(entityId)).append("' ");
                // A comma goes between entities, and the last one closes both the entd_id list and
                // the group parenthesis.
                if (subIndex != entityIds.size() - 1) {
                    sbWhereExpr.append(',');
                } else {
                    sbWhereExpr.append(" )) ");
                }

                subIndex++;
            }

            // Writes OR between app groups, but not after the last one.
            if (index != appEntMap.size() - 1) {
                sbWhereExpr.append(" OR ");
            }

            index++;
        }
        return sbWhereExpr;
    }

    /**
     * Appends preSql, the quoted and escaped ids separated by commas, a closing ')', and then
     * suffixSql. For ["E1","E2"] with " OR app_id in (" it yields " OR app_id in ( 'E1' , 'E2' )"
     * followed by the suffix.
     */
    private void appendAppid(StringBuilder sbWhereExpr, List<String> extAppIds, String preSql, String suffixSql) {
        // With an empty list, only suffixSql is written. Callers rely on this so their parentheses
        // still balance.
        if (extAppIds.size() > 0) {
            sbWhereExpr.append(preSql);
            for (int j = 0; j < extAppIds.size(); j++) {
                String extAppId = extAppIds.get(j);
                sbWhereExpr.append(" '").append(escapeLiteral(extAppId)).append("' ");
                if (j != extAppIds.size() - 1) {
                    sbWhereExpr.append(',');
                }
            }
            sbWhereExpr.append(')');
        }
        sbWhereExpr.append(suffixSql);
    }

    /**
     * Doubles each single quote, as in standard SQL string literals, so O'X is written as 'O''X'
     * and cannot end the literal early. A null value comes back as null.
     */
    private static String escapeLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Walks the sorted rows and builds cloud, app, entity and permission-item nodes. Each handler
     * receives the previous node id and returns the current one. Rows are skipped at the entity or
     * item stage when the cached forbid rules match.
     */
    private void queryDataBySQL(DataSet ds) {
        Map<Long, String> industryMap = PermFormCommonUtil.getAllIndustryInfo();
        Map<String, String> extAppAndOrgnlAppRel = PermFormCommonUtil.getExtAppAndOrgnlAppRel();

        Map<String, String> appNumNameMap = Maps.newHashMapWithExpectedSize(16);
        String preAppNodeId = "";
        String preCloudId = "";
        String preEntityId = "";
        String prePermItemId = "";

        // Relation info for independent permissions, read from the "allRelatedPerms" cache entry.
        String allRelatedPermsStr = permPageCacheUtil.get("allRelatedPerms");
        @SuppressWarnings("unchecked")
        Map<String, List<Map<String, String>>> allPermRelateInfo = SerializationUtils.fromJsonString(allRelatedPermsStr, Map.class);
        Map<String, Map<String, List<String>>> allIndependentPerm = getAllIndependentPerm();
        ArrayList<Map<String, Object>> toAddAssignedNodes = new ArrayList<>(16);
        Set<String> toAddAssignedEntity = new HashSet<>(16);

        Map<String, String> permItemMap = PermRoleDuplicateCodeUtil.getPermItemInfoMap(permPageCacheUtil);

        // Reads "AllRelatedPerms", a different cache key from the "allRelatedPerms" entry above.
        // It is parsed as app to entity id to permission-item numbers to skip.
        String allRelatedPerms = permPageCacheUtil.get("AllRelatedPerms");
        String forBidAppEntityStr = permPageCacheUtil.get("forBidAppEntity");
        Map<String, List<String>> forbidEntityPerm = SerializationUtils.fromJsonString(permPageCacheUtil.get("entityPerm"), Map.class);
        Map<String, Map<String, List<String>>> appEntityPerm = SerializationUtils.fromJsonString(permPageCacheUtil.get("appEntityPerm"), Map.class);
        Map<String, List<String>> appEntity = new HashMap<>(16);
        if (HRStringUtils.isNotEmpty(forBidAppEntityStr)) {
            appEntity = SerializationUtils.fromJsonString(forBidAppEntityStr, Map.class);
        }
        Map<String, Map<String, List<String>>> entityPermMap = Maps.newHashMapWithExpectedSize(16);
        if (null != allRelatedPerms) {
            entityPermMap = SerializationUtils.fromJsonString(allRelatedPerms, Map.class);
        }
        // A null role permission list is treated as empty.
        List<Map<String, String>> rolePerms =
                Optional.ofNullable(getRolePerms()).orElseGet(() -> new ArrayList<>(16));
        // Encodes each existing role permission as entityNumber|permItemId@appId#permItem, for
        // example N|P@A#permItem, for comparison in supplyIndependentPerm.
        List<String> permStrs = rolePerms.stream().map(it ->
                it.get("entityNumber") + '|' + it.get("permItemId") + '@' + it.get("appId") + "#permItem"
        ).collect(Collectors.toList());

        // Cloud and app nodes are handled before the entity filters below, so a row whose entity
        // is then skipped can still create them. Entity nodes that end up with no items are
        // removed after the loop.
        while (ds.hasNext()) {
            Row row = ds.next();

            // 检查权限控制种类，当且仅当控制种类为实体控制时往下执行
            if (!isEntityCtrlPerm(row.getString("entd_num"))) {
                continue;
            }

            preCloudId = handleNewCloudNode(preCloudId, row);
            String newAppId = row.getString("app_id");
            // Maps the row's app id to its original app through the extension relation, so
            // extension apps' rows attach under the original app's node and are matched against
            // forbid rules keyed by that id.
            newAppId = extAppAndOrgnlAppRel.get(newAppId);
            //记录上一个应用的节点ID
            preAppNodeId = handleNewAppNode(industryMap, appNumNameMap, preCloudId, preAppNodeId, row, newAppId);
            String newEntityNumber = row.getString("entd_num");
            // Skips the whole entity when it is listed as forbidden for this app.
            if (appEntity.get(newAppId) != null && appEntity.get(newAppId).contains(newEntityNumber)) {
                continue;
            }

            String permItemId = row.getString("permiteml_id");
            // Skips the item when it is forbidden either for the entity number alone or for that
            // entity within this app.
            if ((forbidEntityPerm.containsKey(newEntityNumber) && forbidEntityPerm.get(newEntityNumber).contains(permItemId))
                    || ((appEntityPerm.containsKey(newAppId) && appEntityPerm.get(newAppId).containsKey(newEntityNumber) && appEntityPerm.get(newAppId).get(newEntityNumber).contains(permItemId)))) {
                continue;
            }

            preEntityId = handleNewEntityNode(preAppNodeId, preEntityId, row, newAppId, newEntityNumber);
            // Takes the text between the first '|' and the first '@' of the entity node id. For
            // example, p|E01@A1 gives E01.
            String entityId = preEntityId.substring(preEntityId.indexOf('|') + 1, preEntityId.indexOf('@'));
            // This check runs after the entity node is created, so only the permission item is
            // left out and the entity node stays.
            if (entityPermMap.get(newAppId) != null && entityPermMap.get(newAppId).get(entityId) != null && entityPermMap.get(newAppId).get(entityId).contains(row.getString("permitem_num"))) {
                continue;
            }

            // A permission item passes every filter before it becomes a node and is checked for
            // related independent permissions.
            prePermItemId = handleNewPermItemNode(preEntityId, prePermItemId, permItemMap, row, newAppId, newEntityNumber);
            supplyIndependentPerm(allIndependentPerm, prePermItemId, allPermRelateInfo, toAddAssignedNodes, toAddAssignedEntity, permStrs);
        }

        // 移除不包含权限项的实体节点
        removeNoPermEntityNode();

        // Runs after the loop, and before the recursion guard, so the map is saved even when the
        // early return is taken.
        updatePermItemInfoMap(permItemMap);

        if (toAddAssignedNodes.size() > 0) {
            LOGGER.info("queryDataBySQL have toAddAssignedNodes:{}", toAddAssignedNodes);
            // On a second pass with pending nodes, the method only logs and returns, so the
            // related nodes are not expanded again.
            if (invokeAddFuncPermNodeNumber >= 1) {// 避免递归调用
                LOGGER.info("queryDataBySQL have toAddAssignedNodes,invokeAddFuncPermNodeNumber:{},maybe have recursion.", invokeAddFuncPermNodeNumber);
                return;
            }
            // Increments before the call, so if addFuncPermNode leads back here the guard above
            // stops it.
            invokeAddFuncPermNodeNumber += 1;
            replaceNodes(toAddAssignedNodes, toAddAssignedEntity);
            addFuncPermNode(null, toAddAssignedNodes);
        }

    }

    /**
     * Does the same as queryDataBySQL for RolePermBean objects. Because there is no sort here, the
     * list must already keep beans of the same cloud, app and entity together for the
     * previous-node tracking to group them.
     */
    @SuppressWarnings("unchecked")
    private void queryDataBySQLNew(List<RolePermBean> rolePermBeanList) {
        Map<Long, String> industryMap = PermFormCommonUtil.getAllIndustryInfo();
        Map<String, String> extAppAndOrgnlAppRel = PermFormCommonUtil.getExtAppAndOrgnlAppRel();

        Map<String, String> appNumNameMap = Maps.newHashMapWithExpectedSize(16);
        String preAppNodeId = "";
        String preCloudId = "";
        String preEntityId = "";
        String prePermItemId = "";

        String allRelatedPermsStr = permPageCacheUtil.get("allRelatedPerms");
        Map<String, List<Map<String, String>>> allPermRelateInfo = SerializationUtils.fromJsonString(allRelatedPermsStr, Map.class);
        Map<String, Map<String, List<String>>> allIndependentPerm = getAllIndependentPerm();
        ArrayList<Map<String, Object>> toAddAssignedNodes = new ArrayList<>(16);
        Set<String> toAddAssignedEntity = new HashSet<>(16);

        Map<String, String> permItemMap = PermRoleDuplicateCodeUtil.getPermItemInfoMap(permPageCacheUtil);

        String allRelatedPerms = permPageCacheUtil.get("AllRelatedPerms");
        String forBidAppEntityStr = permPageCacheUtil.get("forBidAppEntity");
        Map<String, List<String>> forbidEntityPerm = SerializationUtils.fromJsonString(permPageCacheUtil.get("entityPerm"), Map.class);
        Map<String, Map<String, List<String>>> appEntityPerm = SerializationUtils.fromJsonString(permPageCacheUtil.get("appEntityPerm"), Map.class);
        Map<String, List<String>> appEntity = new HashMap<>(16);
        if (HRStringUtils.isNotEmpty(forBidAppEntityStr)) {
            appEntity = SerializationUtils.fromJsonString(forBidAppEntityStr, Map.class);
        }
        Map<String, Map<String, List<String>>> entityPermMap = Maps.newHashMapWithExpectedSize(16);
        if (null != allRelatedPerms) {
            entityPermMap = SerializationUtils.fromJsonString(allRelatedPerms, Map.class);
        }
        List<Map<String, String>> rolePerms =
                Optional.ofNullable(getRolePerms()).orElseGet(() -> new ArrayList<>(16));
        List<String> permStrs = rolePerms.stream().map(it ->
                it.get("entityNumber") + '|' + it.get("permItemId") + '@' + it.get("appId") + "#permItem"
        ).collect(Collectors.toList());

        // Beans are processed in the order given, with the same filters in the same order as the
        // DataSet loop.
        for (RolePermBean rolePermBean : rolePermBeanList) {
            // 检查权限控制种类，当且仅当控制种类为实体控制时往下执行
            if (!isEntityCtrlPerm(rolePermBean.getEntityNum())) {
                continue;
            }

            preCloudId = handleNewCloudNodeNew(preCloudId, rolePermBean);
            String newAppId = rolePermBean.getAppId();
            // If an app id has no entry in the relation map, newAppId becomes null, and the forbid
            // lookups below then use a null key.
            newAppId = extAppAndOrgnlAppRel.get(newAppId);
            //记录上一个应用的节点ID
            preAppNodeId = handleNewAppNodeNew(industryMap, appNumNameMap, preCloudId, preAppNodeId, rolePermBean, newAppId);
            String newEntityNumber = rolePermBean.getEntityNum();
            if (appEntity.get(newAppId) != null && appEntity.get(newAppId).contains(newEntityNumber)) {
                continue;
            }

            String permItemId = rolePermBean.getPermItemId();
            if ((forbidEntityPerm.containsKey(newEntityNumber) && forbidEntityPerm.get(newEntityNumber).contains(permItemId))
                    || ((appEntityPerm.containsKey(newAppId) && appEntityPerm.get(newAppId).containsKey(newEntityNumber) && appEntityPerm.get(newAppId).get(newEntityNumber).contains(permItemId)))) {
                continue;
            }

            preEntityId = handleNewEntityNodeNew(preAppNodeId, preEntityId, rolePermBean, newAppId, newEntityNumber);
            String entityId = preEntityId.substring(preEntityId.indexOf('|') + 1, preEntityId.indexOf('@'));
            if (entityPermMap.get(newAppId) != null && entityPermMap.get(newAppId).get(entityId) != null && entityPermMap.get(newAppId).get(entityId).contains(rolePermBean.getPermItemNum())) {
                continue;
            }

            prePermItemId = handleNewPermItemNodeNew(preEntityId, prePermItemId, permItemMap, rolePermBean, newAppId, newEntityNumber);
            supplyIndependentPerm(allIndependentPerm, prePermItemId, allPermRelateInfo, toAddAssignedNodes, toAddAssignedEntity, permStrs);
        }

        // 移除不包含权限项的实体节点
        removeNoPermEntityNode();

        updatePermItemInfoMap(permItemMap);

        // Uses the same one-time expansion guard as queryDataBySQL, sharing
        // invokeAddFuncPermNodeNumber, so an expansion done by either method blocks the other.
        if (toAddAssignedNodes.size() > 0) {
            LOGGER.info("queryDataBySQL have toAddAssignedNodes:{}", toAddAssignedNodes);
            if (invokeAddFuncPermNodeNumber >= 1) {// 避免递归调用
                LOGGER.info("queryDataBySQL have toAddAssignedNodes,invokeAddFuncPermNodeNumber:{},maybe have recursion.", invokeAddFuncPermNodeNumber);
                return;
            }
            invokeAddFuncPermNodeNumber += 1;
            replaceNodes(toAddAssignedNodes, toAddAssignedEntity);
            addFuncPermNodeNew(null, toAddAssignedNodes);
        }

    }

    /**
     * 补充关联控制项中独立控制的权限项节点
     */
    @ExcludeFromJacocoGeneratedReport
    private void supplyIndependentPerm(Map<String, Map<String, List<String>>> allIndependentPerm,
                                       String prePermItemId, Map<String, List<Map<String, String>>> allPermRelateInfo,
                                       ArrayList<Map<String, Object>> toAddAssignedNodes, Set<String> toAddAssignedEntity,
                                       List<String> permStrs) {
        // allIndependentPerm is keyed by app id, then entity number, and holds the permission item
        // numbers controlled independently; with none there is nothing to add.
        if (MapUtils.isEmpty(allIndependentPerm)) {
            return ;
        }
        // prePermItemId is used as a key of the map built by queryAllRelatedPerms, in the form
        // entity|item@app#permItem.
        List<Map<String, String>> maps = allPermRelateInfo.get(prePermItemId);
        if (CollectionUtils.isEmpty(maps)) {
            return;
        }
        //过滤替换过来的权限
        if (permStrs.contains(prePermItemId)) {
            // removeIf changes the list stored in allPermRelateInfo itself, and
            // queryAllRelatedPerms stores that same list under two keys, so later lookups of
            // either key see the filtered list. An entry survives only if its
            // entityNumber|permItemId@appId#permItem string is in permStrs.
            maps.removeIf(it -> !permStrs.contains(it.get("entityNumber") + "|" + it.get("permItemId")
                    + "@" + it.get("appId") + "#permItem"));
        }
        // 找到关联树然后添加进去，替换之前的树结构
        for (Map<String, String> map : maps) {
            // Each related entry becomes a leaf only when its item number is listed for its app
            // and entity in allIndependentPerm; a missing app or entity level makes the check
            // false instead of throwing.
            String entityId = map.get("entityId");
            String entityNum = map.get("entityNumber");
            String permItemId = map.get("permItemId");
            String permItemNum = map.get("permItemNumber");
            String appId = map.get("appId");
            // 是独立控制权限 则添加上树
            if (allIndependentPerm.get(appId) != null
                    && allIndependentPerm.get(appId).get(entityNum) != null
                    && allIndependentPerm.get(appId).get(entityNum).contains(permItemNum)) {
                Map<String, Object> toAddNode = new LinkedHashMap<>(4);
                // Example: entityId E1, permItemId P1 and appId A1 give E1|P1@A1#permItem, placed
                // under E1|<entityNumber>@A1#entity; replaceNodes may later rewrite the part
                // before '@'.
                String nodeId = entityId + "|" + permItemId + "@" + appId + "#permItem";
                toAddNode.put("id", nodeId);
                String parentId = map.get("entityId") + "|" + entityNum + "@" + appId + "#entity";
                toAddNode.put("parentid", parentId);
                toAddNode.put("isParent", false);
                toAddNode.put("text", map.get("permItemName"));
                toAddAssignedNodes.add(toAddNode);
                // The entity id is collected so replaceNodes can query perm_functionperm for all
                // these entities in one call.
                toAddAssignedEntity.add(entityId);
            }
        }
    }

    /**
     * Rewrites the ids of nodes produced by supplyIndependentPerm so the part before '@' names a
     * perm_functionperm record instead of the entity; the node maps in toAddAssignedNodes are
     * changed in place.
     */
    @ExcludeFromJacocoGeneratedReport
    private void replaceNodes(ArrayList<Map<String, Object>> toAddAssignedNodes, Set<String> toAddAssignedEntity) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("perm_functionperm");
        DynamicObject[] objects = serviceHelper.query("id,entitytypeid,permitem", new QFilter[]{
                new QFilter("entitytypeid", "in", toAddAssignedEntity)
        });
        // 获取具有实体ID和编码对应的具体功能权限id
        Map<String, String> funcPermMap = Arrays.stream(objects).collect(Collectors.toMap(it -> {
            // The key entitytypeid|permitem.id matches the entity|item prefix of the node ids;
            // when two records share a key, the merge function keeps the value met first, since
            // its first argument is the existing one.
            return it.getString("entitytypeid") + "|" + it.getString("permitem.id");
        }, it -> {
            return it.getString("id") + "|" + it.getString("permitem.id");
        }, (oldVal, newVal) -> oldVal));

        // 替换的时候，前面的是替换之前的具体关联控制项，后面是针对具体功能权限项
        for (Map<String, Object> toAddAssignedNode : toAddAssignedNodes) {
            String id = (String) toAddAssignedNode.get("id");
            // Example: id E1|P1@A1#permItem has prefix E1|P1; if funcPermMap maps it to F9|P1, the
            // id becomes F9|P1@A1#permItem. Nodes with no matching record keep their id.
            String prefix = id.split("@")[0];
            String permId = funcPermMap.get(prefix);
            if (HRStringUtils.isNotEmpty(permId)) {
                toAddAssignedNode.put("id", id.replace(prefix, permId));
            }
        }
    }

    /**
     * 删除无用节点
     */
    private void removeNoPermEntityNode() {
        // 根据其父节点，挨个移除子节点
        Map<String, Set<String>> toDelNode = new HashMap<>(16);
        // First pass: for each app node, marks entity children that have no entry of their own in
        // nodeMap, meaning no permission item was added under them. Removal happens in a later
        // loop so no child map is changed while its key set is being streamed.
        for (Map.Entry<String, Map<String, String>> entry : nodeMap.entrySet()) {
            String key = entry.getKey();
            // Every key is expected to contain '#'; the suffix from it, such as #app or #FIRST,
            // gives the node type.
            String nodeType = key.substring(key.indexOf('#'));
            // 业务应用子节点移除
            if ("#app".equals(nodeType)) {
                Set<String> toDelEntityNodes = entry.getValue().keySet().stream().filter(it -> nodeMap.get(it) == null)
                        .collect(Collectors.toSet());
                toDelNode.put(key, toDelEntityNodes);
            }
        }

        for (Map.Entry<String, Set<String>> entry : toDelNode.entrySet()) {
            String appId = entry.getKey();
            Map<String, String> childInfo = nodeMap.get(appId);
            entry.getValue().forEach(it -> childInfo.remove(it));
        }
        toDelNode.clear();

        // 云节点移除
        for (Map.Entry<String, Map<String, String>> entry : nodeMap.entrySet()) {
            // The cloud pass runs after the app pass on purpose: an app whose entities were all
            // removed now has an empty child map and is dropped from its cloud here. Clouds left
            // with no apps are not removed from root#FIRST by this method.
            String key = entry.getKey();
            String nodeType = key.substring(key.indexOf('#'));
            // 云子节点移除
            if ("#cloud".equals(nodeType)) {
                Set<String> toDelAppNodes = entry.getValue().keySet().stream()
                        .filter(it -> CollectionUtils.isEmpty(nodeMap.get(it))).collect(Collectors.toSet());
                toDelNode.put(key,toDelAppNodes);
            }
        }

        for (Map.Entry<String, Set<String>> entry : toDelNode.entrySet()) {
            String cloudId = entry.getKey();
            Map<String, String> childInfo = nodeMap.get(cloudId);
            entry.getValue().forEach(it -> childInfo.remove(it));
        }
    }

    /**
     * 查询所有的权限关联控制项以及被关联的权限项
     */
    private Map<String, List<Map<String, String>>> queryAllRelatedPerms() {
        // 查询所有权限项id和number的关系
        Map<String, String> permIdNumberMap = PermRelateServiceHelper.queryPermItems();
        // Permission item id to name, used to label the related items.
        Map<String, String> permIdName = getPermIdName();
        HRBaseServiceHelper relatedServiceHelper = new HRBaseServiceHelper("hrcs_permrelat");
        // An empty filter loads every hrcs_permrelat record, so the result covers all relations
        // rather than those of one role.
        DynamicObject[] relateds = relatedServiceHelper.loadDynamicObjectArray(new QFilter[]{});
        // 构造hrcs_permrelat数据，可以从这里拿到所有关联的权限项
        Map<String, List<Map<String, String>>> relatedPermMap = new HashMap<>(relateds.length);
        for (DynamicObject related : relateds) {
            // Example: entitytype.id E1, bizapp.id A1 and a main item resolving to P1 give the id
            // E1A1P1 and the key E1|P1@A1#permItem; both map to the same entries list.
            String id = related.getString("entitytype.id") + related.getString("bizapp.id")
                    + permIdNumberMap.get(related.getString("mainpermitem"));
            String key = related.getString("entitytype.id") + "|" + permIdNumberMap.get(related.getString("mainpermitem"))
                    + "@" + related.getString("bizapp.id") + "#permItem";
            DynamicObjectCollection collection = related.getDynamicObjectCollection("entryentity");
            List<Map<String, String>> entries = new ArrayList<>(collection.size());
            for (DynamicObject relatedEntry : collection) {
                // permitemid holds comma-separated item numbers; each number yields one entry,
                // with its item id and name resolved through permIdNumberMap and permIdName.
                String[] permNumber = relatedEntry.getString("permitemid").split(",");
                for (String number : permNumber) {
                    Map<String, String> relatedPermInfo = new HashMap<>(3);
                    relatedPermInfo.put("entityId", relatedEntry.getString("entitytypeid.dentityid"));
                    relatedPermInfo.put("entityNumber", relatedEntry.getString("entitytypeid.id"));
                    String permId = permIdNumberMap.get(number);
                    String permName = permIdName.get(permId);
                    relatedPermInfo.put("permItemNumber", number);
                    relatedPermInfo.put("permItemId", permId);
                    relatedPermInfo.put("permItemName", permName);
                    relatedPermInfo.put("appId", relatedEntry.getString("app.id"));
                    entries.add(relatedPermInfo);
                }
            }
            // 实体+业务应用+权限项 --> 被关联的权限项列表
            relatedPermMap.put(id, entries);
            // 实体|权限项@业务应用#permItem --> 被关联的权限项列表
            relatedPermMap.put(key, entries);
        }
        // A later record with the same entity, app and main item replaces an earlier one under
        // both keys.
        return relatedPermMap;
    }

    /**
     * 更新权限项缓存和父节点构造信息
     * @param preEntityId the pre entity node
     * @param prePermItemId the pre permItem node
     * @param permItemInfoMap the permItemNumber map
     * @param row the related data
     * @param newAppId the permItem app
     * @param newEntityNum the entity num of permItem
     */
    private String handleNewPermItemNode(String preEntityId, String prePermItemId,
                                         Map<String, String> permItemInfoMap, Row row,
                                         String newAppId, String newEntityNum) {
        // Every row records its item id to number pair, even when the node already exists;
        // updatePermItemInfoMap later stores this map in the page cache.
        String permItemNum = row.getString("permitem_num");
        String permItemId = row.getString("permiteml_id");
        permItemInfoMap.put(permItemId, permItemNum);
        // The item node id is entityNum|permItemId@appId#permItem, e.g. E1|P1@A1#permItem.
        StringBuilder newPermItemIdSb = new StringBuilder(newEntityNum).append("|")
                .append(permItemId).append("@").append(newAppId).append("#permItem");
        String newPermItemId = newPermItemIdSb.toString();
        // 权限项变化时，在实体节点下添加新的权限项节点
        if (!prePermItemId.equals(newPermItemId)) {
            Map<String, String> permItemMap = nodeMap.get(preEntityId);
            if (CollectionUtils.isEmpty(permItemMap)) {
                // 构造该实体下权限项子节点对应的父节点
                permItemMap = new HashMap<>();
            }
            String newPermItemName = row.getString("permiteml_name");
            permItemMap.put(newPermItemId, newPermItemName);
            nodeMap.put(preEntityId, permItemMap);
            // 权限项父节点构造
            updateNodeParent(parentMap, newPermItemId, preEntityId, newPermItemName);
            prePermItemId = newPermItemId;
        }
        return prePermItemId;
    }

    /**
     * 更新权限项缓存和父节点构造信息
     * @param preEntityId the pre entity node
     * @param prePermItemId the pre permItem node
     * @param permItemInfoMap the permItemNumber map
     * @param rolePermBean the related data
     * @param newAppId the permItem app
     * @param newEntityNum the entity num of permItem
     */
    private String handleNewPermItemNodeNew(String preEntityId, String prePermItemId,
                                         Map<String, String> permItemInfoMap, RolePermBean rolePermBean,
                                         String newAppId, String newEntityNum) {
        // Same steps as handleNewPermItemNode, reading the values from a RolePermBean instead of a
        // Row.
        String permItemNum = rolePermBean.getPermItemNum();
        String permItemId = rolePermBean.getPermItemId();
        permItemInfoMap.put(permItemId, permItemNum);
        StringBuilder newPermItemIdSb = new StringBuilder(newEntityNum).append("|")
                .append(permItemId).append("@").append(newAppId).append("#permItem");
        String newPermItemId = newPermItemIdSb.toString();
        // 权限项变化时，在实体节点下添加新的权限项节点
        if (!prePermItemId.equals(newPermItemId)) {
            Map<String, String> permItemMap = nodeMap.get(preEntityId);
            if (CollectionUtils.isEmpty(permItemMap)) {
                // 构造该实体下权限项子节点对应的父节点
                permItemMap = new HashMap<>();
            }
            String newPermItemName = rolePermBean.getPermItemName();
            permItemMap.put(newPermItemId, newPermItemName);
            nodeMap.put(preEntityId, permItemMap);
            // 权限项父节点构造
            updateNodeParent(parentMap, newPermItemId, preEntityId, newPermItemName);
            prePermItemId = newPermItemId;
        }
        return prePermItemId;
    }

    /**
     * 更新实体缓存和父节点构造信息
     * @param preAppNodeId 上一个业务应用
     * @param preEntityId 上一个实体
     * @param row 数据
     * @param newAppId entity所属应用
     * @param newEntityNum entity numer
     */
    private String handleNewEntityNode(String preAppNodeId, String preEntityId, Row row,
                                       String newAppId, String newEntityNum) {
        String newEntityName = row.getString("entd_name");
        // The entity node id is entd_id|entityNum@appId#entity, e.g. D1|E1@A1#entity; the returned
        // id becomes preEntityId for the next row and the parent key for its items.
        String newEntityId = row.getString("entd_id") + "|" + newEntityNum
                + "@" + newAppId + "#entity";
        if (!HRStringUtils.equals(preEntityId, newEntityId)) {
            Map<String, String> entityMap = nodeMap.get(preAppNodeId);
            if (CollectionUtils.isEmpty(entityMap)) {
                entityMap = new HashMap<>(16);
            }
            entityMap.put(newEntityId, newEntityName);
            nodeMap.put(preAppNodeId, entityMap);
            // 实体父节点构造
            updateNodeParent(parentMap, newEntityId, preAppNodeId, newEntityName);
            preEntityId = newEntityId;
        }
        return preEntityId;
    }

    /**
     * 更新实体缓存和父节点构造信息
     * @param preAppNodeId 上一个业务应用
     * @param preEntityId 上一个实体
     * @param rolePermBean 数据
     * @param newAppId entity所属应用
     * @param newEntityNum entity numer
     */
    private String handleNewEntityNodeNew(String preAppNodeId, String preEntityId, RolePermBean rolePermBean,
                                       String newAppId, String newEntityNum) {
        String newEntityName = rolePermBean.getEntityName();
        // Same steps as handleNewEntityNode, with the id and name taken from the bean.
        String newEntityId = rolePermBean.getEntityId() + "|" + newEntityNum
                + "@" + newAppId + "#entity";
        if (!HRStringUtils.equals(preEntityId, newEntityId)) {
            Map<String, String> entityMap = nodeMap.get(preAppNodeId);
            if (CollectionUtils.isEmpty(entityMap)) {
                entityMap = new HashMap<>(16);
            }
            entityMap.put(newEntityId, newEntityName);
            nodeMap.put(preAppNodeId, entityMap);
            // 实体父节点构造
            updateNodeParent(parentMap, newEntityId, preAppNodeId, newEntityName);
            preEntityId = newEntityId;
        }
        return preEntityId;
    }

    /**
     * 更新云缓存数据和父节点构造信息
     * @param preCloudId 上一个云
     * @param row 数据
     */
    private String handleNewCloudNode(String preCloudId, Row row) {
        // Clouds always hang under the single root node root#FIRST, whose child map is created on
        // the first new cloud.
        String newCloudId = row.getString("cloudl_id") + "#cloud";
        if (!preCloudId.equals(newCloudId)) {
            Map<String, String> cloudMap = nodeMap.get("root#FIRST");
            if (CollectionUtils.isEmpty(cloudMap)) {
                cloudMap = new HashMap<>();
            }
            String cloudName = row.getString("cloudl_name");
            cloudMap.put(newCloudId, cloudName);
            nodeMap.put("root#FIRST", cloudMap);
            // 云节点父节点构造
            updateNodeParent(parentMap, newCloudId, "root#FIRST", cloudName);
            preCloudId = newCloudId;
        }
        return preCloudId;
    }

    /**
     * 更新云缓存数据和父节点构造信息
     * @param preCloudId 上一个云
     * @param rolePermBean 数据
     */
    private String handleNewCloudNodeNew(String preCloudId, RolePermBean rolePermBean) {
        // Bean counterpart of handleNewCloudNode, with the same id format and root parent.
        String newCloudId = rolePermBean.getCloudId() + "#cloud";
        if (!preCloudId.equals(newCloudId)) {
            Map<String, String> cloudMap = nodeMap.get("root#FIRST");
            if (CollectionUtils.isEmpty(cloudMap)) {
                cloudMap = new HashMap<>();
            }
            String cloudName = rolePermBean.getCloudName();
            cloudMap.put(newCloudId, cloudName);
            nodeMap.put("root#FIRST", cloudMap);
            // 云节点父节点构造
            updateNodeParent(parentMap, newCloudId, "root#FIRST", cloudName);
            preCloudId = newCloudId;
        }
        return preCloudId;
    }

    /**
     * 新应用节点数据处理
     * @param industryMap 行业
     * @param appNumNameMap app name
     * @param preCloudId 所属cloud
     * @param preAppNodeId 上一个应用
     * @param row 数据
     * @param newAppId 新appId
     */
    private String handleNewAppNode(Map<Long, String> industryMap, Map<String, String> appNumNameMap,
                                    String preCloudId, String preAppNodeId, Row row, String newAppId) {
        // The display name is looked up once per app number: appNumNameMap caches it, and on a
        // miss the app metadata name in the current locale is used, falling back to the zh_CN
        // value when that is empty.
        String newAppNodeId = newAppId + "#app";
        if (!preAppNodeId.equals(newAppNodeId)) {
            Map<String, String> appMap = nodeMap.get(preCloudId);
            if (CollectionUtils.isEmpty(appMap)) {
                appMap = new HashMap<>();
            }
            String curAppNum = row.getString("app_num");
            String appNameFromMap = appNumNameMap.get(curAppNum);
            String newAppName = null;
            if (StringUtils.isEmpty(appNameFromMap)) {
                LocaleString name = AppMetadataCache.getAppInfo(curAppNum).getName();
                newAppName = name.getLocaleValue();
                newAppName = HRStringUtils.isEmpty(newAppName) ? name.getLocaleValue_zh_CN() : newAppName;
                appNumNameMap.put(curAppNum, newAppName);
            } else {
                newAppName = appNameFromMap;
            }

            //业务应用展示业务应用 (行业)
            Long appIndustryId = row.getLong("app_industry");
            if (appIndustryId != null && appIndustryId != 0) {
                String industryName = industryMap.get(appIndustryId);
                if (StringUtils.isNotEmpty(industryName)) {
                    newAppName = newAppName + "（" + industryName + "）";
                }
            }
            appMap.put(newAppNodeId, newAppName);
            nodeMap.put(preCloudId, appMap);
            // 业务应用父节点构造
            updateNodeParent(parentMap, newAppNodeId, preCloudId, newAppName);
            preAppNodeId = newAppNodeId;
        }
        return preAppNodeId;
    }

    /**
     * 新应用节点数据处理
     * @param industryMap 行业
     * @param appNumNameMap app name
     * @param preCloudId 所属cloud
     * @param preAppNodeId 上一个应用
     * @param rolePermBean 数据
     * @param newAppId 新appId
     */
    private String handleNewAppNodeNew(Map<Long, String> industryMap, Map<String, String> appNumNameMap,
                                    String preCloudId, String preAppNodeId, RolePermBean rolePermBean, String newAppId) {
        String newAppNodeId = newAppId + "#app";
        if (!preAppNodeId.equals(newAppNodeId)) {
            Map<String, String> appMap = nodeMap.get(preCloudId);
            if (CollectionUtils.isEmpty(appMap)) {
                appMap = new HashMap<>();
            }
            String curAppNum = rolePermBean.getAppNum();
            String appNameFromMap = appNumNameMap.get(curAppNum);
            String newAppName = null;
            if (StringUtils.isEmpty(appNameFromMap)) {
                LocaleString name = AppMetadataCache.getAppInfo(curAppNum).getName();
                newAppName = name.getLocaleValue();
                newAppName = HRStringUtils.isEmpty(newAppName) ? name.getLocaleValue_zh_CN() : newAppName;
                appNumNameMap.put(curAppNum, newAppName);
            } else {
                newAppName = appNameFromMap;
            }

            //业务应用展示业务应用 (行业)
            Long appIndustryId = HRStringUtils.isNotBlank(rolePermBean.getAppIndustry()) ? Long.parseLong(rolePermBean.getAppIndustry()) : 0L;
            if (appIndustryId != null && appIndustryId != 0) {
                String industryName = industryMap.get(appIndustryId);
                if (StringUtils.isNotEmpty(industryName)) {
                    newAppName = newAppName + "（" + industryName + "）";
                }
            }
            appMap.put(newAppNodeId, newAppName);
            nodeMap.put(preCloudId, appMap);
            // 业务应用父节点构造
            updateNodeParent(parentMap, newAppNodeId, preCloudId, newAppName);
            preAppNodeId = newAppNodeId;
        }
        return preAppNodeId;
    }

    /**
     * 更新权限项map，并存入缓存
     * @param permItemInfoMap 待更新对象
     */
    private void updatePermItemInfoMap(Map<String, String> permItemInfoMap) {
        // A null map is replaced by an empty one so the cache key is still written; the cached
        // value is the JSON form of the map.
        if (permItemInfoMap == null) {
            permItemInfoMap = new HashMap<>();
        }
        permPageCacheUtil.put("pgCache_PermItemIdNumMap",
                SerializationUtils.toJsonString(permItemInfoMap));
    }

    /**
     * 根据选择的数据，添加右侧树结构
     */
    private void addRightTreeNode() {
        // 获取全部功能权限树上选中的节点
        List<Map<String, Object>> selectedNodes = allFuncPermTreeView.getTreeState().getSelectedNodes();
        // 获取已保存的选中节点
        String selectNodeStr = permPageCacheUtil.get("selectNodes");
        // Nodes saved earlier under selectNodes are appended to the current selection, so the loop
        // below handles both.
        if (HRStringUtils.isNotEmpty(selectNodeStr)) {
            List<Map<String, Object>> assignedSelectedNodes = SerializationUtils.fromJsonString(selectNodeStr, List.class);
            selectedNodes.addAll(assignedSelectedNodes);
        }
        Set<String> hasDoneEvents = new HashSet<>(16);
        // roleId comes from the form's custom parameters and selects whose field-permission info
        // is read.
        String roleId = (String)funcPermTreeView.getView().getFormShowParameter().getCustomParam("roleId");
        // 已分配的关联控制项和权限项
        Map<String, UserRoleFieldPermInfo> fieldPermInfoMap = HRListFieldPermServiceHelper.
                getRoleFieldPermInfoFromDatabase(null, null, roleId);
        // 已分配权限的业务应用列表，也代表控制项结构中需要展示的业务应用，需剔除其他应用,形如{appId}
        Set<String> appIds = fieldPermInfoMap.keySet().stream().map(it -> it.split("@")[0]).collect(Collectors.toSet());
        // 需要展示的实体，形如{实体}@{appId}
        Set<String> entityIds = fieldPermInfoMap.keySet().stream().map(it -> it.split("@")[1] + "@" +
                it.split("@")[0]).collect(Collectors.toSet());
        // Keys of fieldPermInfoMap are read as {appId}@{entity}: e.g. A1@E1 gives app A1 and
        // entity E1@A1. The clouds to show are those owning these apps, queried from
        // bos_devportal_bizapp.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("bos_devportal_bizapp");
        // 需要展示的云
        Set<String> cloudIds = serviceHelper.queryOriginalCollection("bizcloud.id", new QFilter[]{
                new QFilter("id", "in", appIds)
        }).stream().map(it -> it.getString("bizcloud.id")).collect(Collectors.toSet());
        // 节点类型
        String nodeType = null;
        // Each selected node is dispatched by the id suffix after '#'; the root is skipped and any
        // other suffix is ignored. hasDoneEvents and the cloud, app and entity sets are shared by
        // all calls in the loop.
        for (Map<String, Object> selectNode : selectedNodes) {
            String id = selectNode.get("id").toString();
            // 首个根节点不处理，一级节点云的父节点就是首个根节点，是唯一的树根节点
            if (id.equals("root#FIRST")) {
                continue;
            }
            nodeType = id.substring(id.indexOf('#'));
            String parentId = selectNode.get("parentid").toString();
            String name = selectNode.get("text").toString();
            List<TreeNode> addNodeList = new ArrayList<>(16);
            switch (nodeType) {
                case "#cloud":
                    // A cloud's parent is the root, so it is passed straight to userTreeAddNode;
                    // the other node types go through helpers that also receive their parent id.
                    TreeNode cloudNode = new TreeNode(parentId, id, name, true);
                    addNodeList.add(cloudNode);
                    userTreeAddNode(addNodeList, null, true, hasDoneEvents , cloudIds, appIds, entityIds);
                    break;
                case "#app":
                    addAppNode(hasDoneEvents, id, parentId, name, addNodeList, cloudIds, appIds, entityIds);
                    break;
                case "#entity":
                    addEntityNode(hasDoneEvents, id, parentId, name, addNodeList, cloudIds, appIds, entityIds);
                    break;
                case "#permItem":
                    addPermItemNode(hasDoneEvents, id, parentId, name, addNodeList, cloudIds, appIds, entityIds);
                    break;
                default:
                    continue;
            }
        }
    }

    /**
     * 辅助方法
     * @param str 待比较字符串
     * @return 是否含有中文字符
     */
    private static boolean isContainChinese(String str) {
        Matcher m = chinesePattern.matcher(str);
        if (m.find()) {
            return true;
        }
        return false;
    }

    private String getEntityRealName(String entityNum) {
        // Input that already contains a CJK ideograph is taken to be a name and returned
        // unchanged.
        if (isContainChinese(entityNum)) {
            return entityNum;
        }
        // The number-to-name map for the request's language is loaded once per instance and reused
        // by later calls.
        if (allEntNumAndNameMap == null) {
            allEntNumAndNameMap = FormHelper.getAllEntityNameMap(RequestContext.get().getLang().name());
        }
        String entityName = allEntNumAndNameMap.get(entityNum);
        // Numbers missing from that map fall back to PermFormCommonUtil.getRuntimeFormName.
        if (StringUtils.isEmpty(entityName)) {
            entityName = PermFormCommonUtil.getRuntimeFormName(entityNum);
        }
        return entityName;
    }

    /**
     * Emits the cloud, app, entity and permission-item chain for one permission item, together
     * with the sibling apps, entities and items, then flushes the list through userTreeAddNode.
     */
    @ExcludeFromJacocoGeneratedReport
    private void addPermItemNode(Set<String> hasDoneEvents, String id, String parentId, String name, List<TreeNode> addNodeList,
                                 Set<String> cloudIds, Set<String> appIds, Set<String> entityIds) {
        String entityNodeId = parentId;
        String permItemNodeId = id;
        // With no parent entry for the entity no chain can be built, so addNodeList is left
        // unchanged and nothing is flushed.
        if (!parentMap.containsKey(entityNodeId)) {
            return;
        }
        // Climbs two levels (entity to app to cloud); the app and cloud entries are expected to
        // exist in parentMap.
        String appNodeId = parentMap.get(entityNodeId).get("parentId");
        String cloudNodeId = parentMap.get(appNodeId).get("parentId");
        String cloudName = parentMap.get(cloudNodeId).get("name");

        // Cloud nodes always hang under the fixed root id "root#FIRST"; only the cloud node is
        // added here directly, while the app, entity and item nodes reach the list through the
        // supply calls.
        TreeNode cloudNode = new TreeNode("root#FIRST", cloudNodeId, cloudName, true);
        cloudNode.setIsOpened(true);
        addNodeList.add(cloudNode);

        String appName = parentMap.get(appNodeId).get("name");
        TreeNode appNode = new TreeNode(cloudNodeId, appNodeId, appName, true);
        appNode.setIsOpened(true);

        supplyOtherAppByCloud(hasDoneEvents, addNodeList, cloudNodeId, appNodeId, cloudNode, appNode);
        String entityName = parentMap.get(entityNodeId).get("name");

        // The display name is replaced by getEntityRealName's result before the entity node is
        // built.
        entityName = getEntityRealName(entityName);

        TreeNode entityNode = new TreeNode(appNodeId, entityNodeId, entityName, true);
        entityNode.setIsOpened(true);
        LOGGER.info("addPermItemNode1");

        supplyOtherEntityByApp(hasDoneEvents, addNodeList, appNodeId, entityNodeId, entityNode);

        LOGGER.info("addPermItemNode2");
        // Permission items are leaf nodes (false) and, unlike their ancestors, are not opened.
        TreeNode permItemNode = new TreeNode(entityNodeId, permItemNodeId, name, false);

        supplyOtherPermItemByApp(hasDoneEvents, addNodeList, entityNodeId, permItemNodeId, permItemNode);

        // The shared sets are passed through so later calls in the same pass can see which clouds,
        // apps and entities were already emitted.
        userTreeAddNode(addNodeList, null, false, hasDoneEvents, cloudIds, appIds, entityIds);
    }

    /**
     * Emits the cloud, app and entity chain for one entity plus sibling apps and entities; the
     * cloud id and name and the app name fall back to database lookups when parentMap lacks them.
     */
    @ExcludeFromJacocoGeneratedReport
    private void addEntityNode(Set<String> hasDoneEvents, String id, String parentId, String name, List<TreeNode> addNodeList,
                               Set<String> cloudIds, Set<String> appIds, Set<String> entityIds) {
        String appNodeId = parentId;
        String entityNodeId = id;
        String cloudNodeId = null;
        String cloudName = null;
        String appName = null;

        try {
            // When the app is absent from parentMap, get returns null and the chained get throws,
            // which moves control to the query fallback.
            cloudNodeId = parentMap.get(appNodeId).get("parentId");
            appName = parentMap.get(appNodeId).get("name");
        } catch (Exception e) {
            LOGGER.info(String.format(Locale.ROOT, getNodeNotExistMsg(), appNodeId));
            // 初始应用获取应用所在的云
            DynamicObject bizapp = QueryServiceHelper.queryOne("bos_devportal_bizapp", "bizcloud,name",
                new QFilter[]{new QFilter("id", "=", appNodeId.subSequence(0, appNodeId.indexOf("#app")))});
            // The app id is its node id minus the "#app" suffix, e.g. "abc#app" queries app "abc";
            // the returned bizcloud id gets "#cloud" appended to form the cloud node id.
            cloudNodeId = bizapp.getString("bizcloud") + "#cloud";
            appName = bizapp.getString("name");
        }

        try {
            // Same fallback for the cloud name: the "#cloud" suffix is stripped and the name is
            // read from bos_devportal_bizcloud.
            cloudName = parentMap.get(cloudNodeId).get("name");
        } catch (Exception e) {
            LOGGER.info(String.format(Locale.ROOT, getNodeNotExistMsg(), cloudNodeId));
            // 初始应用获取云名称
            DynamicObject bizcloud = QueryServiceHelper.queryOne("bos_devportal_bizcloud", "name",
                new QFilter[]{new QFilter("id", "=", cloudNodeId.subSequence(0, cloudNodeId.indexOf("#cloud")))});
            cloudName = bizcloud.getString("name");
        }

        TreeNode cloudNode = new TreeNode("root#FIRST", cloudNodeId, cloudName, true);
        cloudNode.setIsOpened(true);
        addNodeList.add(cloudNode);

        TreeNode appNode = new TreeNode(cloudNodeId, appNodeId, appName, true);
        appNode.setIsOpened(true);

        supplyOtherAppByCloud(hasDoneEvents, addNodeList, cloudNodeId, appNodeId, cloudNode, appNode);

        // This entity node is not opened, unlike the one built in addPermItemNode.
        TreeNode entityNode = new TreeNode(appNodeId, entityNodeId, name, true);

        supplyOtherEntityByApp(hasDoneEvents, addNodeList, appNodeId, entityNodeId, entityNode);

        userTreeAddNode(addNodeList, null, false, hasDoneEvents, cloudIds, appIds, entityIds);
    }

    /**
     * Emits a cloud node and the given app with its sibling apps; only the cloud name has a query
     * fallback, because the app's own name comes from the caller.
     */
    private void addAppNode(Set<String> hasDoneEvents, String id, String parentId, String name, List<TreeNode> addNodeList,
                            Set<String> cloudIds, Set<String> appIds, Set<String> entityIds) {
        String cloudNodeId = parentId;
        String appNodeId = id;
        String cloudNodeName;

        try {
            cloudNodeName = parentMap.get(cloudNodeId).get("name");

        } catch (Exception e) {
            LOGGER.info(String.format(Locale.ROOT, getNodeNotExistMsg(), cloudNodeId));
            // 初始应用获取云名称
            DynamicObject bizcloud = QueryServiceHelper.queryOne("bos_devportal_bizcloud", "name",
                new QFilter[]{new QFilter("id", "=", cloudNodeId.subSequence(0, cloudNodeId.indexOf("#cloud")))});
            cloudNodeName = bizcloud.getString("name");
        }

        TreeNode cloudNode = new TreeNode("root#FIRST", cloudNodeId, cloudNodeName, true);
        cloudNode.setIsOpened(true);
        addNodeList.add(cloudNode);

        // The app node stays closed here, whereas the other add methods open it.
        TreeNode appNode = new TreeNode(cloudNodeId, appNodeId, name, true);
        supplyOtherAppByCloud(hasDoneEvents, addNodeList, cloudNodeId, appNodeId, cloudNode, appNode);

        userTreeAddNode(addNodeList, null, false, hasDoneEvents, cloudIds, appIds, entityIds);
    }

    /**
     * Adds every permission item of one entity, in the order returned by sortForAddNodes, reusing
     * the caller's node for the matching id so it keeps its sorted position.
     */
    @ExcludeFromJacocoGeneratedReport
    private void supplyOtherPermItemByApp(Set<String> hasDoneEvents, List<TreeNode> addNodeList, String entityNodeId, String permItemNodeId, TreeNode permItemNode) {
        String hasSupplyOtherPermItemStr = "hasSupplyOtherPermItem_" + entityNodeId;
        // Set.add returns false when the key is already present, so an entity's items are emitted
        // at most once per hasDoneEvents; a later call for another item of the same entity adds
        // nothing, not even its own node.
        if (hasDoneEvents.add(hasSupplyOtherPermItemStr)) {
            Map<String, String> permItemInfo = nodeMap.get(entityNodeId);
            List<Map.Entry<String, String>> permItemInfoEntryList = new ArrayList<>(permItemInfo.entrySet());

            permItemInfoEntryList = PermRoleDuplicateCodeUtil.sortForAddNodes(permItemInfoEntryList, permPageCacheUtil);
            for (Map.Entry<String, String> permItemEntry : permItemInfoEntryList) {
                String tempPermItemNodeId = permItemEntry.getKey();

                // The caller's instance is added instead of a new node with the same id, so the
                // list never holds two nodes for the selected item.
                if (tempPermItemNodeId.equals(permItemNodeId)) {
                    addNodeList.add(permItemNode);
                    continue;
                }

                String permItemNodeName = permItemEntry.getValue();
                TreeNode otherPermItemNode = new TreeNode(entityNodeId, tempPermItemNodeId, permItemNodeName, false);
                addNodeList.add(otherPermItemNode);
            }
        }
    }

    /**
     * Rebuilds the function tree so that it shows only the entities whose name contains the text,
     * grouped under their app and cloud and skipping excluded entities.
     */
    @ExcludeFromJacocoGeneratedReport
    public void searchUserFuncPermTreeByText(String text) {
        DataSet dataSet = null;
        try {
            HRBaseServiceHelper entityHelper = new HRBaseServiceHelper("bos_entityobject");
            // 含有简档限制，先取出限制的实体，然后用dataset过滤
            QFilter filter = new QFilter("bizappid.bizcloud.id", "in", HRCloudServiceHelper.getAllHRCloudId())
                    .and(new QFilter("name", "like", "%" + text + "%"));
            dataSet = entityHelper.queryDataSet(getClass().getName() + ".searchUserFuncPermTree." + text,
                    "id,name",
                    new QFilter[]{filter});
            // A null filter string leaves the dataset unrestricted; otherwise the dataset is
            // narrowed in memory by entity id.
            String filterStr = AllFuncPermTreeUtil.buildEntityForBidFilterStr(permPageCacheUtil.get("forBids"), "id");
            if (filterStr != null) {
                dataSet = dataSet.filter(filterStr);
            }

            // The tree is cleared before the new root is added so that results from an earlier
            // search do not remain.
            funcPermTreeView.deleteAllNodes();
            TreeNode rootNode = createRootNode();
            funcPermTreeView.addNode(rootNode);

            String rootNodeId = rootNode.getId();
            // These sets record which cloud and app nodes already exist, so each is created once
            // however many entities fall under it.
            Set<String> cloudIds = new HashSet<>();
            Set<String> appIds = new HashSet<>();
            // 需要排除的应用和实体
            String appEntityStr = permPageCacheUtil.get("forBidAppEntity");
            Map<String, List<String>> appEntity = new HashMap<>(16);
            // Parsed as app id to a list of entity numbers to hide; with nothing cached the map
            // stays empty and no entity is hidden.
            if (appEntityStr != null) {
                appEntity = (Map<String, List<String>>) SerializationUtils.fromJsonString(appEntityStr, Map.class);
            }
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                String entityNum = row.getString("id");
                String entityName = row.getString("name");
                // Each row scans the whole nodeMap; one entity number can match entity nodes under
                // several apps, and each match is added.
                for (Map.Entry<String, Map<String, String>> entry : nodeMap.entrySet()) {
                    String nodeKey = entry.getKey();
                    // For a key "x|ent1@app1#entity" the text between '|' and '@' is "ent1", which
                    // is compared with the row's entity number.
                    if (nodeKey.endsWith("#entity")
                            && nodeKey.substring(nodeKey.indexOf('|') + 1, nodeKey.indexOf('@')).equals(entityNum)) {
                        String appId = parentMap.get(nodeKey).get("parentId");
                        String cloudId = parentMap.get(appId).get("parentId");
                        String appName = parentMap.get(appId).get("name");
                        String cloudName = parentMap.get(cloudId).get("name");
                        // The app id is the part before the first '#', e.g. "app1#app" gives
                        // "app1", which is the form used as a key in appEntity.
                        String app = appId.substring(0, appId.indexOf("#"));
                        // 限定特定应用不授权
                        if (appEntity.get(app) != null && appEntity.get(app).contains(entityNum)) {
                            continue;
                        }

                        // Three cases: cloud and app both exist (add the entity only), cloud
                        // exists but the app does not (add app and entity), or neither exists (add
                        // all three).
                        if (cloudIds.contains(cloudId)) {
                            if (appIds.contains(appId)) {
                                // 起始节点->云->应用->实体
                                TreeNode appNode = rootNode.getTreeNode(appId, 2);
                                TreeNode entityNode = new TreeNode(appId, nodeKey, entityName, true);
                                appNode.addChild(entityNode);
                                funcPermTreeView.expand(appId);
                            } else {
                                // 起始节点->云->应用->实体
                                TreeNode cloudNode = rootNode.getTreeNode(cloudId, 1);
                                TreeNode appNode = new TreeNode(cloudId, appId, appName, true);
                                appIds.add(appId);
                                cloudNode.addChild(appNode);
                                funcPermTreeView.expand(cloudId);

                                TreeNode entityNode = new TreeNode(appId, nodeKey, entityName, true);
                                appNode.addChild(entityNode);
                                funcPermTreeView.expand(appId);
                            }
                        } else {
                            //起始节点->云->应用->实体
                            TreeNode cloudNode = new TreeNode(rootNodeId, cloudId, cloudName, true);
                            cloudIds.add(cloudId);
                            rootNode.addChild(cloudNode);
                            funcPermTreeView.expand(rootNodeId);

                            TreeNode appNode = new TreeNode(cloudId, appId, appName, true);
                            appIds.add(appId);
                            cloudNode.addChild(appNode);
                            funcPermTreeView.expand(cloudId);

                            TreeNode entityNode = new TreeNode(appId, nodeKey, entityName, true);
                            appNode.addChild(entityNode);
                            funcPermTreeView.expand(appId);
                        }
                    }
                }
            }
        } finally {
            // Closes the dataset on every exit path, including when building the tree throws.
            PermCommonUtil.closeDataSet(dataSet);
        }
    }

    /**
     * Resets the given tree to the root plus one expandable node per cloud key in nodeMap, with no
     * apps or entities beneath.
     */
    @ExcludeFromJacocoGeneratedReport
    public void searchNull(TreeView resetTreeView) {
        resetTreeView.deleteAllNodes();
        TreeNode rootNode = createRootNode();
        resetTreeView.addNode(rootNode);

        String rootNodeId = rootNode.getId();
        for (Map.Entry<String, Map<String, String>> entry : nodeMap.entrySet()) {
            String nodeKey = entry.getKey();
            if (nodeKey.endsWith("#cloud")) {
                String cloudName = parentMap.get(nodeKey).get("name");
                TreeNode cloudNode = new TreeNode(rootNodeId, nodeKey, cloudName, true);

                rootNode.addChild(cloudNode);
                resetTreeView.expand(rootNodeId);
            }
        }
    }

    /**
     * Rebuilds the field tree either with only the cloud nodes or, when showSetup is set, with
     * every entity that has field permissions configured under its app and cloud; showRelated also
     * brings in entities that hold only function permissions.
     */
    public void searchNullForField(boolean showSetup, boolean showRelated) {
        fieldPermTreeView.deleteAllNodes();
        TreeNode rootNode = createRootNode();
        fieldPermTreeView.addNode(rootNode);

        String rootNodeId = rootNode.getId();
        Map<String, UserRoleFieldPermInfo> fieldPermData = permPageCacheUtil.getFieldPermData();
        Set<String> cloudIds = new HashSet<>(16);
        Set<String> appIds = new HashSet<>(16);
        Map<String, Map<String, String>> nodeMapTemp;
        Map<String, Map<String, String>> parentMapTemp;
        // The related mode works on fresh maps filled by addRelateEntity; otherwise the fields are
        // only read, never modified.
        if (showRelated) {
            nodeMapTemp = new LinkedHashMap<>(16);
            parentMapTemp = new LinkedHashMap<>(16);
            addRelateEntity(nodeMapTemp, parentMapTemp);
        } else {
            nodeMapTemp = fieldNodeMap;
            parentMapTemp = parentMap;
        }
        for (Map.Entry<String, Map<String, String>> entry : nodeMapTemp.entrySet()) {
            String nodeKey = entry.getKey();
            if (showSetup) {
                if (!nodeKey.endsWith("#entity")) {
                    continue;
                }
                // For "x|ent1@app1#entity" this yields entityNum "ent1" and appId "app1", so the
                // lookup key is "app1@ent1".
                String entityNum = nodeKey.substring(nodeKey.indexOf('|') + 1, nodeKey.indexOf('@'));
                String appId = nodeKey.substring(nodeKey.indexOf('@') + 1, nodeKey.indexOf('#'));
                String fieldPermKey = appId + "@" + entityNum;
                UserRoleFieldPermInfo userRoleFieldPermInfo = fieldPermData.get(fieldPermKey);
                // Entities with no record or an empty field-permission model list are skipped, so
                // only configured entities appear.
                if (Objects.isNull(userRoleFieldPermInfo)) continue;
                if (CollectionUtils.isEmpty(userRoleFieldPermInfo.getFieldPermModelList())) continue;
                String appNodeId = parentMapTemp.get(nodeKey).get("parentId");
                Map<String, String> cloudNodeInfo = parentMapTemp.get(appNodeId);
                String cloudNodeId = cloudNodeInfo.get("parentId");
                String cloudName = parentMapTemp.get(cloudNodeId).get("name");
                String appName = parentMapTemp.get(appNodeId).get("name");
                TreeNode appNode;
                if (cloudIds.contains(cloudNodeId)) {
                    if (appIds.contains(appNodeId)) {
                        // 起始节点->云->应用->实体
                        appNode = rootNode.getTreeNode(appNodeId, 2);
                    } else {
                        // 起始节点->云->应用->实体
                        TreeNode cloudNode = rootNode.getTreeNode(cloudNodeId, 1);
                        appNode = new TreeNode(cloudNodeId, appNodeId, appName, true);
                        appIds.add(appNodeId);
                        cloudNode.addChild(appNode);
                        fieldPermTreeView.expand(cloudNodeId);
                    }
                } else {
                    //起始节点->云->应用->实体
                    TreeNode cloudNode = new TreeNode(rootNodeId, cloudNodeId, cloudName, true);
                    cloudIds.add(cloudNodeId);
                    rootNode.addChild(cloudNode);
                    fieldPermTreeView.expand(rootNodeId);

                    appNode = new TreeNode(cloudNodeId, appNodeId, appName, true);
                    appIds.add(appNodeId);
                    cloudNode.addChild(appNode);
                    fieldPermTreeView.expand(cloudNodeId);
                }
                // 起始节点->云->应用->实体
                String entityName = parentMapTemp.get(nodeKey).get("name");
                // Entity nodes are leaves (false) in this tree, so they show no expand arrow.
                TreeNode entityNode = new TreeNode(appNodeId, nodeKey, entityName, false);
                appNode.addChild(entityNode);
                fieldPermTreeView.expand(appNodeId);

            } else {
                // Without showSetup only top-level cloud nodes are built; apps and entities are
                // left out.
                if (nodeKey.endsWith("#cloud")) {
                    String cloudName = parentMapTemp.get(nodeKey).get("name");
                    TreeNode cloudNode = new TreeNode(rootNodeId, nodeKey, cloudName, true);
                    rootNode.addChild(cloudNode);
                    fieldPermTreeView.expand(rootNodeId);
                }
            }
        }
        // Focus goes to the root after the rebuild, whichever mode ran.
        fieldPermTreeView.focusNode(rootNode);
    }

    /**
     * Fills the temporary maps with the field tree's nodes, then with app and entity data for
     * every app and entity pair that has function permission but no field node, so that supplyMaps
     * can add them.
     */
    @ExcludeFromJacocoGeneratedReport
    private void addRelateEntity(Map<String, Map<String, String>> nodeMapTemp, Map<String, Map<String, String>> parentMapTemp) {
        // Copying into new outer maps means the entries supplyMaps adds go only to the temporary
        // maps, not to fieldNodeMap or parentMap.
        nodeMapTemp.putAll(fieldNodeMap);
        parentMapTemp.putAll(parentMap);
        Set<String> addedEntityNodes = new HashSet<>(16);
        for (Map.Entry<String, Map<String, String>> entry : fieldNodeMap.entrySet()) {
            String nodeKey = entry.getKey();
            if (!nodeKey.endsWith("#entity")) {
                continue;
            }
            String entityNum = nodeKey.substring(nodeKey.indexOf('|') + 1, nodeKey.indexOf('@'));
            String appId = nodeKey.substring(nodeKey.indexOf('@') + 1, nodeKey.indexOf('#'));
            String fieldPermKey = appId + "@" + entityNum;
            // Records "appId@entityNum" keys, e.g. "app1@ent1", in the same format as the
            // function-permission keys built below, so the set difference lines up.
            addedEntityNodes.add(fieldPermKey);
        }
        // 获取功能权限的实体
        List<Map<String, String>> funcPermDataList = permPageCacheUtil.getFuncPermDataList();
        Set<String> funcPermData = new HashSet<>(16);
        funcPermDataList.forEach(map -> {
            funcPermData.add(map.get("appId") + "@" + map.get("entityNumber"));
        });
        // 求差
        funcPermData.removeAll(addedEntityNodes);
        // When nothing remains the temporary maps stay plain copies of the field maps.
        if (funcPermData.size() <= 0) {
            return;
        }
        Set<String> entityIds = new HashSet<>(16);
        Set<String> appIds = new HashSet<>(16);
        // 应用和实体
        for (String funcPermDatum : funcPermData) {
            // Splitting "app1@ent1" gives app "app1" and entity "ent1"; the ids are collected into
            // sets so that each table is queried once for all pairs.
            String[] split = funcPermDatum.split("@");
            appIds.add(split[0]);
            entityIds.add(split[1]);
        }
        HRBaseServiceHelper entityHelper = new HRBaseServiceHelper("bos_entityobject");
        // Entity objects are matched by their id against the collected entity numbers, and
        // dentityid is kept as "entityId".
        DynamicObject[] objects = entityHelper.queryOriginalArray("id,name,bizappid,dentityid", new QFilter[]{
                new QFilter("id", "in", entityIds)});
        Map<String, Map<String, String>> entityInfos = new HashMap<>(objects.length);
        for (DynamicObject object : objects) {
            Map<String, String> temp = new HashMap<>(3);
            String entityNum = object.getString("id");
            temp.put("entityId", object.getString("dentityid"));
            temp.put("entityNum", entityNum);
            temp.put("name", object.getString("name"));
            entityInfos.put(entityNum, temp);
        }
        HRBaseServiceHelper appHelper = new HRBaseServiceHelper("bos_devportal_bizapp");
        // The cloud id and name are read through the app's bizcloud reference.
        DynamicObject[] apps = appHelper.query("id,name,bizcloud", new QFilter[]{new QFilter("id", "in", appIds)});
        Map<String, Map<String, String>> appInfos = new HashMap<>(apps.length);
        for (DynamicObject app : apps) {
            Map<String, String> temp = new HashMap<>(3);
            String appId = app.getString("id");
            temp.put("appId", appId);
            temp.put("appName", app.getString("name"));
            temp.put("cloudId", app.getString("bizcloud.id"));
            temp.put("cloudName", app.getString("bizcloud.name"));
            appInfos.put(appId, temp);
        }
        List<Map<String, String>> toSupplyNodeInfos = new ArrayList<>(16);
        for (String funcPermDatum : funcPermData) {
            String[] split = funcPermDatum.split("@");
            Map<String, String> map = new LinkedHashMap<>(16);
            // A pair is dropped if either its app or its entity was not found, so every entry
            // passed on has all of its fields filled.
            if (appInfos.get(split[0]) == null || entityInfos.get(split[1]) == null) {
                continue;
            }
            // App keys go in first and entity keys after; the two sets share no key names, so
            // nothing is overwritten.
            map.putAll(appInfos.get(split[0]));
            map.putAll(entityInfos.get(split[1]));
            toSupplyNodeInfos.add(map);
        }
        supplyMaps(toSupplyNodeInfos, nodeMapTemp, parentMapTemp);
    }

    /**
     * Copies fieldNodeMap and parentMap into the given maps, then adds an entity, app and cloud
     * entry for each info map. For example, entityId e1, entityNum n1 and appId a1 give node
     * e1|n1@a1#entity under a1#app. On an empty list the copies stay empty.
     */
    @ExcludeFromJacocoGeneratedReport
    private void supplyMaps(List<Map<String, String>> toSupplyNodeInfos, Map<String, Map<String, String>> nodeMapCopy, Map<String, Map<String, String>> parentMapCopy) {
        if (toSupplyNodeInfos.size() <= 0) {
            return;
        }
        nodeMapCopy.putAll(fieldNodeMap);
        parentMapCopy.putAll(parentMap);
        for(Map<String, String> toSupplyNodeInfo : toSupplyNodeInfos){
            String entityId = toSupplyNodeInfo.get("entityId");
            String entityNum = toSupplyNodeInfo.get("entityNum");
            String entityName = toSupplyNodeInfo.get("name");
            String appId = toSupplyNodeInfo.get("appId");
            String appName = toSupplyNodeInfo.get("appName");
            String cloudId = toSupplyNodeInfo.get("cloudId");
            String cloudName = toSupplyNodeInfo.get("cloudName");
            String entityNodeId = entityId + "|" + entityNum + "@" + appId + "#entity";
            String appNodeId = appId + "#app";
            String cloudNodeId = cloudId + "#cloud";

            Map<String, String> entityTemp = new LinkedHashMap<>(16);

            // The entity gets an empty child map, so nothing can be loaded below it from this map.
            nodeMapCopy.put(entityNodeId, new LinkedHashMap<>(16));
            entityTemp.put("name",entityName);
            entityTemp.put("parentId",appNodeId);
            parentMapCopy.put(entityNodeId, entityTemp);

            //应用
            Map<String, String> appNodeInfoOld = nodeMapCopy.get(appNodeId);
            // A fresh map is built here and never mutated in place, because putAll above shares
            // the inner maps with fieldNodeMap, and changing them would also change that field.
            Map<String, String> appNodeInfos = new LinkedHashMap<>(1);
            Map<String, String> appTemp = new LinkedHashMap<>(2);
            // The parent entry is written only the first time an app is seen, so an app already
            // known keeps its original cloud.
            if (null == appNodeInfoOld) {
                appTemp.put("name",appName);
                appTemp.put("parentId",cloudNodeId);
                parentMapCopy.put(appNodeId, appTemp);
            }else {
                appNodeInfos.putAll(appNodeInfoOld);
            }
            appNodeInfos.put(entityNodeId,entityName);
            nodeMapCopy.put(appNodeId, appNodeInfos);
            //云
            Map<String, String> cloudNodeInfoOld = nodeMapCopy.get(cloudNodeId);
            Map<String, String> cloudNodeInfos = new LinkedHashMap<>(1);
            Map<String, String> cloudTemp = new LinkedHashMap<>(2);
            if (null == cloudNodeInfoOld) {
                cloudTemp.put("name", cloudName);
                parentMapCopy.put(cloudNodeId, cloudTemp);
            } else {
                cloudNodeInfos.putAll(cloudNodeInfoOld);
            }
            cloudNodeInfos.put(appNodeId,appName);
            nodeMapCopy.put(cloudNodeId, cloudNodeInfos);

        }
    }

    /**
     * Queries entities whose name contains text within clouds, then rebuilds the field tree from
     * the root. Each match is placed under every app node that holds the same entity number.
     * Clouds and apps are created once each and tracked in cloudIds and appIds.
     */
    public void searchFieldPermTreeByText(String text, boolean showSetup, boolean showRelated) {
        DataSet dataSet = null;
        try {
            HRBaseServiceHelper entityHelper = new HRBaseServiceHelper("bos_entityobject");
            QFilter filter = new QFilter("bizappid.bizcloud.id", "in", clouds)
                    .and(new QFilter("name", "like", "%" + text + "%"));
            // The text is part of the query name, so each search text gets its own query name.
            dataSet = entityHelper.queryDataSet(this.getClass().getName() + ".searchUserFuncPermTree." + text,
                    "id,name", new QFilter[]{filter});

            Map<String, UserRoleFieldPermInfo> fieldPermData = permPageCacheUtil.getFieldPermData();
            fieldPermTreeView.deleteAllNodes();

            TreeNode rootNode = createRootNode();
            fieldPermTreeView.addNode(rootNode);
            String rootNodeId = rootNode.getId();
            Set<String> cloudIds = new HashSet<>();
            Set<String> appIds = new HashSet<>();
            Map<String, Map<String, String>> nodeMapTemp;
            Map<String, Map<String, String>> parentMapTemp;
            /*
             * 补全字段权限树上关联关系的实体
             */
            if (showRelated) {
                nodeMapTemp = new LinkedHashMap<>(16);
                parentMapTemp = new LinkedHashMap<>(16);
                // With related entities shown, the node and parent maps are rebuilt fresh instead
                // of read from the fields.
                addRelateEntity(nodeMapTemp, parentMapTemp);
            } else {
                nodeMapTemp = fieldNodeMap;
                parentMapTemp = parentMap;
            }
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                String entityNum = row.getString("id");
                String entityName = row.getString("name");

                for (Map.Entry<String, Map<String, String>> entry : nodeMapTemp.entrySet()) {
                    String nodeKey = entry.getKey();
                    if (nodeKey.endsWith("#entity")
                            && nodeKey.substring(nodeKey.indexOf('|') + 1, nodeKey.indexOf('@')).equals(entityNum)) {

                        String appNodeId = parentMapTemp.get(nodeKey).get("parentId");
                        String cloudNodeId = parentMapTemp.get(appNodeId).get("parentId");
                        String[] appArray = appNodeId.split("#");
                        String appId = appArray[0];
                        String fieldPermKey = appId + "@" + entityNum;
                        UserRoleFieldPermInfo userRoleFieldPermInfo = fieldPermData.get(fieldPermKey);
                        // With showSetup on, entities whose appId@entityNum key has no
                        // field-permission models are left out.
                        if(showSetup && (Objects.isNull(userRoleFieldPermInfo) || CollectionUtils.isEmpty(userRoleFieldPermInfo.getFieldPermModelList()))){
                            continue;
                        }
                        //实体的父节点
                        String appName = parentMapTemp.get(appNodeId).get("name");
                        //应用的父节点
                        String cloudName = parentMapTemp.get(cloudNodeId).get("name");
                        TreeNode appNode;
                        if (cloudIds.contains(cloudNodeId)) {
                            if (appIds.contains(appNodeId)) {
                                //已经添加过这个应用
                                appNode = rootNode.getTreeNode(appNodeId, 2);
                            } else {
                                TreeNode cloudNode = rootNode.getTreeNode(cloudNodeId, 1);
                                appNode = new TreeNode(cloudNodeId, appNodeId, appName, true);
                                appIds.add(appNodeId);
                                cloudNode.addChild(appNode);
                                fieldPermTreeView.expand(cloudNodeId);
                            }
                        } else {
                            // A cloud that has not been added yet also means a new app, because an
                            // app id always has the same parent cloud.
                            TreeNode cloudNode = new TreeNode(rootNodeId, cloudNodeId, cloudName, true);
                            cloudIds.add(cloudNodeId);
                            rootNode.addChild(cloudNode);
                            fieldPermTreeView.expand(rootNodeId);
                            appNode = new TreeNode(cloudNodeId, appNodeId, appName, true);
                            appIds.add(appNodeId);
                            cloudNode.addChild(appNode);
                            fieldPermTreeView.expand(cloudNodeId);
                        }
                        TreeNode entityNode = new TreeNode(appNodeId, nodeKey, entityName, false);
                        appNode.addChild(entityNode);
                        fieldPermTreeView.expand(appNodeId);
                    }
                }
            }
            fieldPermTreeView.focusNode(rootNode);
        } finally {
            // The data set is closed here even if the tree-building fails.
            PermCommonUtil.closeDataSet(new DataSet[]{dataSet});
        }
    }

    /**
     * Runs once per app, since hasDoneEvents.add returns false on a repeat. It lists every entity
     * of the app in sorted order and reuses the given entityNode for the matching id, so that node
     * keeps its own children.
     */
    private void supplyOtherEntityByApp(Set<String> hasDoneEvents, List<TreeNode> addNodeList, String appNodeId, String entityNodeId, TreeNode entityNode) {
        String hasSupplyOtherEntityStr = "hasSupplyOtherEntity_" + appNodeId;
        if (hasDoneEvents.add(hasSupplyOtherEntityStr)) {
            Map<String, String> entityInfo = nodeMap.get(appNodeId);
            List<Map.Entry<String, String>> entityInfoEntryList = new ArrayList<>(entityInfo.entrySet());
            entityInfoEntryList = PermRoleDuplicateCodeUtil.sortForAddNodes(entityInfoEntryList, permPageCacheUtil);
            for (Map.Entry<String, String> entityEntry : entityInfoEntryList) {
                String tempEntityNodeId = entityEntry.getKey();
                if (tempEntityNodeId.equals(entityNodeId)){
                    addNodeList.add(entityNode);
                } else {
                    String entityNodeName = entityEntry.getValue();
                    TreeNode otherEntityNode = new TreeNode(appNodeId, tempEntityNodeId, entityNodeName, true);
                    addNodeList.add(otherEntityNode);
                }
            }
        }
    }

    /**
     * Runs once per cloud. It lists every app under the cloud in sorted order, reuses appNode for
     * the matching id, and replaces the cloud's children with this full list.
     */
    private void supplyOtherAppByCloud(Set<String> hasDoneEvents, List<TreeNode> addNodeList, String cloudNodeId, String appNodeId, TreeNode cloudNode, TreeNode appNode) {
        String hasSupplyOtherAppStr = "hasSupplyOtherApp_" + cloudNodeId;
        if (hasDoneEvents.add(hasSupplyOtherAppStr)) {
            List<TreeNode> otherAppNodes = new ArrayList<>();
            Map<String, String> appInfo = nodeMap.get(cloudNodeId);
            List<Map.Entry<String, String>> appInfoEntryList = new ArrayList<>(appInfo.entrySet());
            appInfoEntryList = PermRoleDuplicateCodeUtil.sortForAddNodes(appInfoEntryList, permPageCacheUtil);
            for (Map.Entry<String, String> appEntry : appInfoEntryList) {
                String tempAppNodeId = appEntry.getKey();
                if (tempAppNodeId.equals(appNodeId)) {
                    otherAppNodes.add(appNode);
                    addNodeList.add(appNode);
                }
                else{
                    String appNodeName = appEntry.getValue();
                    TreeNode otherAppNode = new TreeNode(cloudNodeId, tempAppNodeId, appNodeName, true);
                    otherAppNodes.add(otherAppNode);
                    addNodeList.add(otherAppNode);
                }
            }
            cloudNode.setChildren(otherAppNodes);
        }
    }

    /**
     * Creates or overwrites the name and parentId entry of a node in the map that is passed in,
     * not in the field of the same name.
     */
    private void updateNodeParent(Map<String, Map<String, String>> parentMap, String id, String parentId, String name) {
        Map<String,String> map = parentMap.computeIfAbsent(id, key-> new HashMap<>());
        map.put("parentId", parentId);
        map.put("name", name);
        parentMap.put(id, map);
    }

    @Override
    public void queryTreeNodeChildren(TreeNodeEvent evt) {
        // Events without a node id are ignored.
        if (evt.getNodeId() == null) {
            return;
        }
        String nodeId = evt.getNodeId().toString();

        // 搜索模式下云和应用节点上的实体已经全部加载在树上，这里不再刷新加载云和应用下的实体
        String isUserFuncPermTreeSearchMode = permPageCacheUtil.get("isUserFuncPermTreeSearchMode");
        // Any non-null flag counts as search mode, but entity nodes still load their permission
        // items.
        if (isUserFuncPermTreeSearchMode != null && (nodeId.endsWith("#cloud") || nodeId.endsWith("#app"))) {
            return;
        }

        TreeView tv = (TreeView) evt.getSource();
        queryNode(nodeId, tv);
    }

    /**
     * Builds the children of nodeId from the map that belongs to the tree: fieldNodeMap for
     * "tree_fieldperm", nodeMap for the others. The children are filtered for the data tree, named
     * and sorted, and then added together with the role's cloud, app and entity id sets.
     */
    private void queryNode(String nodeId, TreeView treeView) {
        String curTreeViewKey = treeView.getKey();
        Map<String, String> childNodeMapTemp;
        if (HRStringUtils.equals(curTreeViewKey, "tree_fieldperm")) {
            childNodeMapTemp = fieldNodeMap.get(nodeId);
        } else {
            childNodeMapTemp = nodeMap.get(nodeId);
        }

        // A copy is used so that the filtering in loadDataByIfHasSet cannot change the shared map.
        Map<String, String> childNodeMap = null == childNodeMapTemp ? new HashMap<>(16) : new HashMap<>(childNodeMapTemp);
        IFormView view = treeView.getView();
        boolean showRelated = (boolean) view.getModel().getValue("fieldshowrelated");
        //在字段功能权限上，勾选展示关联关系的实体时，使用根据新的 nodeMap 绘制树
        if (HRStringUtils.equals(curTreeViewKey, "tree_fieldperm") && showRelated) {
            Map<String, Map<String, String>> nodeMapTemp = new LinkedHashMap<>(16);
            Map<String, Map<String, String>> parentMapTemp = new LinkedHashMap<>(16);
            addRelateEntity(nodeMapTemp, parentMapTemp);
            childNodeMap = nodeMapTemp.get(nodeId);
        }
        // Reached only when the map rebuilt for related entities has no entry for this node.
        if (childNodeMap == null) {
            return;
        }
        List<Map.Entry<String, String>> childNodeMapList = new ArrayList<>(childNodeMap.entrySet());
        //处理勾选已设置权限，获取没有勾选时全部的结果集
        loadDataByIfHasSet(treeView, childNodeMap, curTreeViewKey, childNodeMapList);
        //生成最终的child
        List<TreeNode> addNodeList = getChildrenNode(nodeId, curTreeViewKey, childNodeMapList);
        //App对实体排序
        if(nodeId.endsWith("#app") && addNodeList.size()>0){
            // Passes the app id without its "#app" suffix.
            sortEntityNodes(nodeId.substring(0, nodeId.indexOf('#')), addNodeList);
        }
        String roleId = (String) funcPermTreeView.getView().getFormShowParameter().getCustomParam("roleId");
        // Keys are appId@entityNum, and every key must contain '@' for the two splits below to
        // work. entityIds reverses them to entityNum@appId.
        Map<String, UserRoleFieldPermInfo> fieldPermInfoMap = HRListFieldPermServiceHelper.getRoleFieldPermInfoFromDatabase(null, null, roleId);
        Set<String> appIds = fieldPermInfoMap.keySet().stream().map(it -> it.split("@")[0]).collect(Collectors.toSet());
        Set<String> entityIds = fieldPermInfoMap.keySet().stream().map(it -> it.split("@")[1] + "@" + it.split("@")[0]).collect(Collectors.toSet());
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("bos_devportal_bizapp");
        // Looks up the cloud of each app that holds field permissions for the role.
        Set<String> cloudIds = serviceHelper.queryOriginalCollection("bizcloud.id", new QFilter[]{new QFilter("id", "in", appIds)}).stream().map(it -> it.getString("bizcloud.id")).collect(Collectors.toSet());
        userTreeAddNode(addNodeList, treeView, false, new HashSet<>(16), cloudIds, appIds, entityIds);
        //实体下的权限项排序
        if(nodeId.endsWith("#entity") && addNodeList.size()>0){
            sortPermItemNodes(nodeId, treeView);
        }
    }

    /**
     * Rebuilds all permission-item children of an entity from the full map, not from the filtered
     * list. It orders them with AllFuncPermTreeUtil.sortPermItemSeq, then deletes and re-adds them
     * so the view shows the new order.
     */
    private void sortPermItemNodes(String nodeId, TreeView treeView) {
        String curTreeViewKey = treeView.getKey();
        Map<String, String> childNodeMapTemp;
        if (HRStringUtils.equals(curTreeViewKey, "tree_fieldperm")) {
            childNodeMapTemp = fieldNodeMap.get(nodeId);
        } else {
            childNodeMapTemp = nodeMap.get(nodeId);
        }
        String entityNum = nodeId.substring(nodeId.indexOf('|')+1,nodeId.indexOf('@'));

        List<String> nodeIdList = Lists.newArrayList(childNodeMapTemp.keySet());
        List<TreeNode> sortedNodeList = Lists.newArrayListWithExpectedSize(childNodeMapTemp.size());
        for (Map.Entry<String,String> entry : childNodeMapTemp.entrySet()) {
            sortedNodeList.add(new TreeNode(nodeId, entry.getKey(), entry.getValue()));
        }
        AllFuncPermTreeUtil.sortPermItemSeq(entityNum, sortedNodeList);
        treeView.deleteNodes(nodeIdList);
        treeView.addNodes(sortedNodeList);
    }

    @ExcludeFromJacocoGeneratedReport
    private void sortEntityNodes(String appId, List<TreeNode> addNodeList) {
        if(CollectionUtils.isEmpty(addNodeList)){
            return;
        }
        Map<String, Integer> permTreeSeq = EntityCtrlServiceHelper.getPermTreeSeq(appId);
        if(permTreeSeq != null){
            addNodeList.sort(new Comparator<TreeNode>() {
                @Override
                public int compare(TreeNode o1, TreeNode o2) {
                    String id1 = o1.getId();
                    String id2 = o2.getId();
                    Integer index1 = permTreeSeq.get(id1.substring(id1.indexOf('|')+1,id1.indexOf('@')));
                    Integer index2 = permTreeSeq.get(id2.substring(id2.indexOf('|')+1,id2.indexOf('@')));
                    if (null == index1) {
                        index1 = Integer.MAX_VALUE;
                    }
                    if (null == index2) {
                        index2 = Integer.MAX_VALUE;
                    }
                    if (Integer.MAX_VALUE == index1 && Integer.MAX_VALUE == index2) {
                        Collator cltr = Collator.getInstance(RequestContext.get().getLang().getLocale());
                        return cltr.compare(o1.getText(), o2.getText());
                    }
                    return index1.compareTo(index2);
                }
            });
        } else {
            Collator cltr = Collator.getInstance(RequestContext.get().getLang().getLocale());
            addNodeList.sort(new Comparator<TreeNode>() {
                @Override
                public int compare(TreeNode o1, TreeNode o2) {
                    return cltr.compare(o1.getText(), o2.getText());
                }
            });
        }
    }

    @ExcludeFromJacocoGeneratedReport
    private void loadDataByIfHasSet(TreeView treeView, Map<String, String> childNodeMap, String curTreeViewKey, List<Map.Entry<String, String>> childNodeMapList) {

        boolean hasSetPerm = false;
        List<String> hasSetEntityKeyList = null;

        if (curTreeViewKey.equals("tree_dataperm")) {
            hasSetPerm = (boolean) treeView.getModel().getValue("datashowsetup");
            if (!StringUtils.isNotEmpty(orgId + "") || "-1".equals(orgId)) {
                hasSetEntityKeyList = getHasSetPermEntityKeys("pageCache_hasSetDataPerm");
            } else {
                hasSetEntityKeyList = getHasSetPermEntityKeys("pageCache_hasSetDataPerm_" + orgId);
            }
        }
        if (hasSetPerm) {
            getChildrenNode(childNodeMap, childNodeMapList, hasSetEntityKeyList);
        }
    }

    /**
     * 生成树节点最终的child
     */
    private List<TreeNode> getChildrenNode(String nodeId, String curTreeViewKey, List<Map.Entry<String, String>> childNodeMapList) {
        childNodeMapList = PermRoleDuplicateCodeUtil.sortForAddNodes(childNodeMapList, permPageCacheUtil);
        List<TreeNode> addNodeList = new ArrayList<>(16);
        for (Map.Entry<String, String> childEntry : childNodeMapList) {
            String newChildNodeId = childEntry.getKey();
            boolean hasChild = true;
            //end node
            if (newChildNodeId.contains("#permItem")) {
                hasChild = false;
            }
            //end node of field Perm and data perm
            if (newChildNodeId.contains("#entity")
                    && (curTreeViewKey.equals("tree_fieldperm") || curTreeViewKey.equals("tree_dataperm"))) {
                hasChild = false;
            }
            String nodeName = childEntry.getValue();
            if(newChildNodeId.endsWith("#entity")) {
                String entityId = newChildNodeId.substring(newChildNodeId.indexOf("|")+1, newChildNodeId.indexOf("@"));
                nodeName = getEntityRealName(entityId);
            }
            TreeNode newChildNode = new TreeNode(nodeId, newChildNodeId, nodeName, hasChild);
            addNodeList.add(newChildNode);
        }
        return addNodeList;
    }

    @ExcludeFromJacocoGeneratedReport
    private void getChildrenNode(Map<String, String> childNodeMap, List<Map.Entry<String, String>> childNodeMapList, List<String> hasSetEntityKeys) {
        childNodeMapList.clear();
        for (Map.Entry<String, String> sonEntry : childNodeMap.entrySet()) {
            String newSonNodeId = sonEntry.getKey();

            String entityNum = "";
            String appId = "";
            String entityKey = "";

            if (newSonNodeId != null && newSonNodeId.contains("#entity")) {
                entityNum = AllFuncPermTreeUtil.getEntityNumFromNodeId(newSonNodeId);
                appId = AllFuncPermTreeUtil.getAppIdFromNodeId(newSonNodeId);
                entityKey = entityNum + "@" + appId;
            } else {
                // Setting this to null sends non-entity nodes down the getPermSetupList branch.
                entityNum = null;
            }

            if (StringUtils.isNotEmpty(entityNum)) {
                handleEntityNotEmpty(sonEntry, hasSetEntityKeys, childNodeMapList, entityKey);
            } else {
                getPermSetupList(newSonNodeId, sonEntry, hasSetEntityKeys, childNodeMapList);
            }
        }
    }

    /**
     * For every entity child of newChildNodeId, builds an "entityNumber@appId" key and adds
     * childEntry to childNodeMapList once for each equal key in hasSetEntityKeys; nodeMap must
     * hold newChildNodeId, as its value is dereferenced directly.
     */
    @ExcludeFromJacocoGeneratedReport
    private void getPermSetupList(String newChildNodeId, Map.Entry<String, String> childEntry,
                                  List<String> hasSetEntityKeys, List<Map.Entry<String, String>> childNodeMapList) {
        Map<String, String> tempChildNodeMap = nodeMap.get(newChildNodeId);
        List<Map.Entry<String, String>> tempNodeMapList = new ArrayList<>(tempChildNodeMap.entrySet());
        for (Map.Entry<String, String> childSonEntry : tempNodeMapList) {
            String newChildSonNodeId = childSonEntry.getKey();

            String entityNumber = "";
            String appId = "";
            String entityKey = "";
            // Non-entity ids leave entityNumber null, and an empty entity number from the node id
            // is also skipped at the check below.
            if (newChildSonNodeId != null && newChildSonNodeId.contains("#entity")) {
                entityNumber = AllFuncPermTreeUtil.getEntityNumFromNodeId(newChildSonNodeId);

                //获取appId
                appId = AllFuncPermTreeUtil.getAppIdFromNodeId(newChildSonNodeId);
                //实体加appId唯一定位
                entityKey = entityNumber + "@" + appId;
            } else {
                entityNumber = null;
            }
            if (StringUtils.isNotEmpty(entityNumber)) {
                handleEntityNotEmpty(childEntry, hasSetEntityKeys, childNodeMapList, entityKey);
            }
        }
    }

    /**
     * Adds the same childEntry once per equal key, so duplicate keys in hasSetEntityKeys, or
     * several matching children, put childEntry into the list more than once.
     */
    @ExcludeFromJacocoGeneratedReport
    private void handleEntityNotEmpty(Map.Entry<String, String> childEntry, List<String> hasSetEntityKeys,
                                      List<Map.Entry<String, String>> childNodeMapList, String entityKey) {
        for (String tempEntityKey : hasSetEntityKeys) {
            if (entityKey.equals(tempEntityKey)) {
                childNodeMapList.add(childEntry);
            }
        }
    }

    /**
     * 获取左侧树增加后的关联权限
     */
    public List<Map<String, String>> getCurPermDataAll() {
        // Flattens every permission item in nodeMap to an {entityNumber, permItemId, appId} map
        // and appends the cached related permissions of each item, leaving out any that are
        // independent.
        List<Map<String, String>> dataLists = new ArrayList<>();
        // Related permissions are keyed by the concatenation entity + app + item id, as built for
        // mainPermId below.
        Map<String, List<Map<String, String>>> allRelatedPerms = (Map<String, List<Map<String, String>>>) SerializationUtils.fromJsonString(permPageCacheUtil.get("allRelatedPerms"),
                Map.class);
        StringBuilder builderInfo = new StringBuilder();
        String roleId = (String) funcPermTreeView.getView().getFormShowParameter().getCustomParam("roleId");
        builderInfo.append("roleId = [").append(roleId).append(']');
        // Independent permissions come nested as app → entity → item list and are flattened to
        // "entity|item@app"; app "A", entity "E", item "P" gives "E|P@A".
        Map<String, Map<String, List<String>>> allIndependentPerm = this.getAllIndependentPerm();
        Set<String> independentPerms = new HashSet<>(16);
        for (Map.Entry<String, Map<String, List<String>>> entry : allIndependentPerm.entrySet()) {
            String appId = entry.getKey();
            Map<String, List<String>> value = entry.getValue();
            for (Map.Entry<String, List<String>> entityEntry : value.entrySet()) {
                String entity = entityEntry.getKey();
                List<String> perms = entityEntry.getValue();
                perms.forEach(it -> {
                    independentPerms.add(entity + "|" + it + "@" + appId);
                });
            }
        }
        for (Map.Entry<String, Map<String, String>> entry : nodeMap.entrySet()) {
            String nodeId = entry.getKey();

            Map<String, String> permItemMap = entry.getValue();

            if (permItemMap != null && nodeId.contains("#entity")) {
                //nodeID实体
                String entityNum = AllFuncPermTreeUtil.getEntityNumFromNodeId(nodeId);

                //nodeId 应用
                String appId = AllFuncPermTreeUtil.getAppIdFromNodeId(nodeId);
                for (String permItemId : permItemMap.keySet()) {
                    Map<String, String> data = new HashMap<>(3);
                    // Keeps the text between the first '|' and the first '@'; "E|P@A#permItem"
                    // becomes "P". A key lacking either character, or with '@' before '|', makes
                    // substring throw.
                    permItemId = permItemId.substring(permItemId.indexOf('|') + 1, permItemId.indexOf('@'));
                    //权限实体
                    data.put("entityNumber", entityNum);
                    //权限项id
                    data.put("permItemId", permItemId);
                    //子系统id
                    data.put("appId", appId);
                    dataLists.add(data);
                    // No separators are used: entity "E", app "A", item "P" look up "EAP".
                    String mainPermId = entityNum + appId + permItemId;
                    List<Map<String, String>> maps = allRelatedPerms.get(mainPermId);
                    if (maps != null) {
                        builderInfo.append(" main permId = ").append(mainPermId).append(" relate permId = ").append(maps.toString());
                        // Drops related entries whose "entityNumber|permItemNumber@appId" is
                        // independent. The removal changes the list inside the deserialized map,
                        // so it also holds for later lookups in this call.
                        maps.removeIf(it -> {
                            return independentPerms.contains(it.get("entityNumber") + "|" + it.get("permItemNumber") + "@" + it.get("appId"));
                        });
                        dataLists.addAll(maps);
                    }
                }
            }
        }
        LOGGER.info(builderInfo.toString());
        return dataLists;
    }

    /**
     * 获取左侧功能权限，并做下处理
     */
    public List<Map<String, String>> getCurPermData() {
        // Same traversal as getCurPermDataAll without related permissions; the order follows
        // nodeMap's iteration order.
        List<Map<String, String>> dataLists = new ArrayList<>();

        for (Map.Entry<String, Map<String, String>> entry : nodeMap.entrySet()) {
            String nodeId = entry.getKey();

            Map<String, String> permItemMap = entry.getValue();

            if (permItemMap != null && nodeId.contains("#entity")) {
                //nodeID实体
                String entityNum = AllFuncPermTreeUtil.getEntityNumFromNodeId(nodeId);

                //nodeId 应用
                String appId = AllFuncPermTreeUtil.getAppIdFromNodeId(nodeId);

                for (String permItemId : permItemMap.keySet()) {
                    Map<String, String> data = new HashMap<>(3);

                    permItemId = permItemId.substring(permItemId.indexOf('|') + 1, permItemId.indexOf('@'));

                    //权限实体
                    data.put("entityNumber", entityNum);
                    //权限项id
                    data.put("permItemId", permItemId);
                    //子系统id
                    data.put("appId", appId);

                    dataLists.add(data);

                }
            }
        }
        return dataLists;
    }

    /**
     * 一键检查关联权限
     */
    protected void checkRelatePerms() {
        List<Map<String, String>> curPermData = this.getCurPermData();
        IFormView view = this.funcPermTreeView.getView();
        if (curPermData.isEmpty()) {
            view.showErrorNotification(ResManager.loadKDString("暂无功能权限数据。", "UserFuncPermTreeUtil_2",
                    "hrmp-hrcs-formplugin", new Object[0]));
            return;
        }
        //将左侧权限项集合转为String
        Set<String> permData = new HashSet<>(curPermData.size());
        for (Map<String, String> curPermDatum : curPermData) {
            // Rebuilds each item in the "E|P@A#permItem" form used both as the allRelatedPerms key
            // here and in originPermIds.
            String permStr = curPermDatum.get("entityNumber") + "|"
                    + curPermDatum.get("permItemId") + "@" + curPermDatum.get("appId") + "#permItem";
            permData.add(permStr);
        }
        String allRelatedPermsStr = this.permPageCacheUtil.get("allRelatedPerms");
        Map<String, List<Map<String, String>>> allRelatedPerms =
                (Map<String, List<Map<String, String>>>) SerializationUtils.fromJsonString(allRelatedPermsStr, Map.class);
        // Independent permissions are compared as "entity|permItemNumber@app" against the related
        // entries.
        Set<String> allIndependentPermInfos = this.getAllIndependentPermInfos();
        Map<String, List<Map<String, String>>> toShowRelatedPerms = new HashMap<>(16);
        String roleId = (String) this.funcPermTreeView.getView().getFormShowParameter().getCustomParam("roleId");
        List<String> newRelatePerm = new ArrayList<>(16);
        boolean flag = false;
        // With no roleId there is no stored role to compare with, so flag stays false and only
        // independent permissions are filtered.
        if (HRStringUtils.isNotEmpty(roleId)) {
            // 获取新关联策略 【curPermData (左侧展示的权限) - rolePermDS (该角色已有权限)】
            newRelatePerm = this.getNewRelatePerm();
            if (newRelatePerm.size() > 0) {
                flag = true;
            }
        }
        // Brings the role's originally loaded items into the same "#permItem" key form so the
        // contains check in the loop can match permDatum.
        List<String> originPermIds = (List<String>) this.permPageCacheUtil.getOriginalFuncPermDataList().stream()
                .map(it -> {
                    return (String) it.get("entityNumber") + "|" + (String) it.get("permItemId") + "@" + (String) it.get("appId") + "#permItem";
                }).collect(Collectors.toList());
        // Each current item a is looked up for its related list b; items without related
        // permissions are skipped.
        for (String permDatum : permData) {
            List<Map<String, String>> value = allRelatedPerms.get(permDatum);
            if (null == value) {
                continue;
            }
            // 1、去除b为独立权限的情况
            value = value.stream().filter(it -> !allIndependentPermInfos.contains(it.get("entityNumber")
                    + "|" + it.get("permItemNumber") + "@" + it.get("appId"))).collect(Collectors.toList());
            // Only for items the role had at load time, related entries whose
            // "entity|permItemId@app" is in the new-relation list are removed as well.
            if (flag && originPermIds.contains(permDatum)) {
                List<String> finalNewRelatePerm = newRelatePerm;
                // 2、a属于初始权限时，再去除b属于新关联策略的情况
                value = value.stream().filter(it -> !finalNewRelatePerm.contains(it.get("entityNumber") + "|" + it.get("permItemId") + "@" + it.get("appId"))
                        && !allIndependentPermInfos.contains(it.get("entityNumber") + "|" + it.get("permItemNumber") + "@" + it.get("appId"))).collect(Collectors.toList());
            }
            // Items whose related list became empty are left out of the dialog data.
            if (value.size() > 0) {
                toShowRelatedPerms.put(permDatum, value);
            }
        }
        // Opens the "hrcs_checkrelate" form as an 840px modal and passes the item-to-related-list
        // map as a custom parameter.
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("hrcs_checkrelate");
        OpenStyle style = new OpenStyle();
        StyleCss cssValue = new StyleCss();
        cssValue.setWidth("840px");
        style.setInlineStyleCss(cssValue);
        style.setShowType(ShowType.Modal);
        fsp.setOpenStyle(style);
        fsp.setCustomParam("toShowRelatedPerms", toShowRelatedPerms);
        view.showForm(fsp);
    }

    /**
     * 获取新关联策略 【curPermData (左侧展示的权限) - rolePermDS (该角色已有权限)】
     */
    private List<String> getNewRelatePerm() {
        // Computed once and then read from the "newRelatePerm" cache entry, so later calls return
        // the stored list even if the tree changed since.
        List<String> newRelatePerm;
        String newRelatePermStr = this.permPageCacheUtil.get("newRelatePerm");

        if (HRStringUtils.isNotEmpty(newRelatePermStr)) {
            newRelatePerm = (List<String>) SerializationUtils.fromJsonString(newRelatePermStr, List.class);
        } else {
            // Callers reach this only with a non-empty roleId, so getRolePerms takes its DB path
            // rather than returning null.
            List<Map<String, String>> rolePerms = this.getRolePerms();
            List<Map<String, String>> curPermDataAll = this.getCurPermDataAll();
            List<String> rolePermIds = rolePerms.stream()
                    .map(it -> {
                        return (String) it.get("entityNumber") + "|" + (String) it.get("permItemId") + "@" + (String) it.get("appId");
                    }).collect(Collectors.toList());
            List<String> curPermDataAllIds = curPermDataAll.stream().map(it -> {
                return (String) it.get("entityNumber") + "|" + (String) it.get("permItemId") + "@" + (String) it.get("appId");
            }).collect(Collectors.toList());
            // removeAll drops every occurrence; current [E|P1@A, E|P2@A] minus role [E|P1@A]
            // leaves [E|P2@A].
            curPermDataAllIds.removeAll(rolePermIds);
            newRelatePerm = curPermDataAllIds;
            this.permPageCacheUtil.put("newRelatePerm", SerializationUtils.toJsonString(newRelatePerm));
        }
        return newRelatePerm;
    }

    /**
     * 获取角色所有的功能权限
     * 有则读缓存，无则从DB读
     */
    public List<Map<String, String>> getRolePerms() {
        // A cached "rolePerms" entry wins over the database, so the role's permissions are fetched
        // at most once per page cache.
        String rolePermStr = this.permPageCacheUtil.get("rolePerms");
        if (HRStringUtils.isNotEmpty(rolePermStr)) {
            List<Map<String,String>> res = (List<Map<String, String>>) SerializationUtils.fromJsonString(rolePermStr, List.class);
            return res;
        }
        String roleId = (String) this.funcPermTreeView.getView().getFormShowParameter().getCustomParam("roleId");
        // Returns null without caching when no roleId is present, for example for a role not yet
        // saved.
        if (HRStringUtils.isEmpty(roleId)) {
            return null;
        }
        List<Map<String, String>> dataLists = RoleServiceHelper.doGetRolePerms(roleId);
        String dataStr = SerializationUtils.toJsonString(dataLists);
        this.permPageCacheUtil.put("rolePerms", dataStr);
        return dataLists;
    }

    /**
     * initRootNode runs before the roleId check, so both trees are cleared even when nothing is
     * loaded.
     */
    public void loadRolePermFromDB(String roleId) {
        // 初始化权限树根节点
        initRootNode();
        if (HRStringUtils.isEmpty(roleId)) {
            return;
        }

        String langStr = RequestContext.get().getLang().name();
        // Prefixes the query keys of the DataSets so each one is identified by this class and
        // method.
        String algoKeyPrefix = this.getClass().getName() + ".loadRolePermFromDB.";

        //权限项ds
        DataSet permItemDS = null;
        //经过多表关联后的，角色所有权限项ds
        DataSet finalDS = null;

        DataSet rolePermDS = null;
        DataSet entityDS = null;
        DataSet cloudAppDS = null;

        DataSet roleCloudAppDS = null;
        DataSet roleEntityDS = null;
        try {
            //查询角色权限表
            rolePermDS = RoleServiceHelper.getRolePermDS(roleId, algoKeyPrefix);
            //查询应用分组表，云
            cloudAppDS = RoleServiceHelper.getCloudAppDS(langStr, algoKeyPrefix);
            //查询实体表
            entityDS = RoleServiceHelper.getEntityDS(algoKeyPrefix);
            //查询权限项表
            permItemDS = this.getPermItemDS(langStr, algoKeyPrefix);

            //角色权限表，关联应用分组表，云
            roleCloudAppDS = rolePermDS.join(cloudAppDS).
                    on("rolepd_appid", "app_id").
                    select(new String[]{"rolepd_entnum", "rolepd_permitemid"},
                            new String[]{"cloudl_id", "cloudl_name", "app_id",
                                    "app_num", "app_industry"}).finish();

            //2. 关联实体表，查出实体id和实体名称
            roleEntityDS = roleCloudAppDS.join(entityDS)
                    .on("rolepd_entnum", "entd_num")
                    .select(new String[]{"cloudl_id", "cloudl_name", "app_id",
                                    "app_num", "app_industry", "rolepd_permitemid", "entd_name"},
                            new String[]{"entd_num", "entd_id"}).finish();

            //3. 关联权限项表
            finalDS = this.getFinalDS(permItemDS, roleEntityDS);

            //4. 遍历分组、实体信息
            this.queryDataBySQL(finalDS);

            //5. 构建节点信息
            TreeNode rootNode = createRootNode();
            // A fresh root node is built for filling; the one from initRootNode only serves to
            // reset the views.
            rootNode.setIsOpened(true);

            //加载字段权限树的结构信息
            loadFieldNode();

            //6. 设置数据
            //cloudSet：已有关联的云组节点，可不考虑
            doSetDataToTree(new HashSet<>(), rootNode);

            //7. 更新缓存
            updateCache();
        } finally {
            // Every DataSet opened in the try block is closed here, on both normal and exceptional
            // exit.
            PermCommonUtil.closeDataSet(rolePermDS, entityDS, permItemDS, cloudAppDS, finalDS, roleCloudAppDS, roleEntityDS);
        }

    }

    /**
     * Same tree-building steps as loadRolePermFromDB, but the items come from plain SQL queries
     * that are merged in memory and cached.
     */
    public void loadRolePermFromDBNew(String roleId) {
        initRootNode();
        if (HRStringUtils.isEmpty(roleId)) {
            return;
        }
        List<RolePermBean> rolePermItems = getRolePermItems(roleId);
        //4. 遍历分组、实体信息
        this.queryDataBySQLNew(rolePermItems);

        //5. 构建节点信息
        TreeNode rootNode = createRootNode();
        rootNode.setIsOpened(true);

        //加载字段权限树的结构信息
        loadFieldNode();

        //6. 设置数据
        //cloudSet：已有关联的云组节点，可不考虑
        doSetDataToTree(new HashSet<>(), rootNode);

        //7. 更新缓存
        updateCache();
    }

    private List<RolePermBean> getRolePermItems(String roleId) {
        // The cache key "RolePermItems" is spelled differently from the other keys and must match
        // the put below.
        String rolePermItemStr = this.permPageCacheUtil.get("RolePermItems");
        if (HRStringUtils.isNotEmpty(rolePermItemStr)) {
            return SerializationUtils.fromJsonStringToList(rolePermItemStr, RolePermBean.class);
        }
        LOGGER.info("getRolePermItems1");
        String langStr = RequestContext.get().getLang().name();

        //获取权限项
        String permItemSql = "SELECT rolepd.fentitytypeid rolepd_entnum, rolepd.FBIZAPPID rolepd_appid, " +
                " rolepd.FPERMITEMID rolepd_permitemid, permitem.FNUMBER permitem_num, permiteml.FNAME permiteml_name " +
                "FROM t_perm_roleperm rolep " +
                "INNER JOIN t_perm_rolepermdetial rolepd ON (rolepd.FID = rolep.FID) " +
                "INNER JOIN t_perm_permitem permitem on (permitem.FID = rolepd.FPERMITEMID) " +
                "INNER JOIN t_perm_permitem_l permiteml ON (permiteml.FID = permitem.FID AND permiteml.FLOCALEID = ?) " +
                "WHERE rolep.FROLEID = ?";
        // Collect the distinct app ids and entity numbers the role uses, so the two lookup queries
        // below fetch only those rows.
        Set<String> appIdSet = new HashSet<>();
        Set<String> entityNumSet = new HashSet<>();
        List<RolePermBean> rolePermItems = DB.query(DBRoute.permission, permItemSql, new Object[]{langStr, roleId}, rs -> {
            List<RolePermBean> rolePermBeans = new ArrayList<>(10);
            while (rs.next()) {
                RolePermBean item = new RolePermBean();
                item.setPermItemId(rs.getString("rolepd_permitemid"));
                item.setPermItemNum(rs.getString("permitem_num"));
                item.setPermItemName(rs.getString("permiteml_name"));
                item.setEntityNum(rs.getString("rolepd_entnum"));
                item.setAppId(rs.getString("rolepd_appid"));
                rolePermBeans.add(item);
                appIdSet.add(item.getAppId());
                entityNumSet.add(item.getEntityNum());
            }
            return rolePermBeans;
        });
        LOGGER.info("getRolePermItems2");

        // Only apps whose FDEPLOYSTATUS is '2' are returned, along with their cloud name in the
        // current locale.
        String appSql = "SELECT  cloudl.fid cloudl_id, cloudl.fname cloudl_name, app.fid app_id, " +
                "app.fnumber app_num, app.findustry app_industry FROM t_meta_bizapp app " +
                "INNER JOIN  t_meta_bizcloud_l cloudl ON (cloudl.FID = app.FBIZCLOUDID and cloudl.FLOCALEID =  ?) " +
                "WHERE app.FDEPLOYSTATUS = '2' AND app.FID in ('" + String.join("','", appIdSet) + "') ";
        // Keyed by app id; if two rows share an id, the later one replaces the earlier.
        Map<String, RolePermBean> appRolePermMap = DB.query(DBRoute.meta, appSql, new Object[]{langStr}, rs -> {
            Map<String, RolePermBean> map = new HashMap<>(16);
            while (rs.next()) {
                RolePermBean item = new RolePermBean();
                item.setAppId(rs.getString("app_id"));
                item.setAppNum(rs.getString("app_num"));
                item.setAppIndustry(rs.getString("app_industry"));
                item.setCloudId(rs.getString("cloudl_id"));
                item.setCloudName(rs.getString("cloudl_name"));
                map.put(item.getAppId(), item);
            }
            return map;
        });
        LOGGER.info("getRolePermItems3");
        // Template entities (FISTEMPLATE other than '0') are left out, so their items are dropped
        // by the filter below.
        String entitySql = "select entd.FID entd_id, entdl.fname entd_name, entd.fnumber entd_num from " +
                "t_meta_entitydesign entd " +
                "INNER JOIN t_meta_entitydesign_l entdl on (entd.fid = entdl.fid and entdl.FLOCALEID = ?) " +
                "where entd.FISTEMPLATE = '0' and entd.fnumber in ('" + String.join("','", entityNumSet) + "')";
        Map<String, RolePermBean> entityRolePermMap = DB.query(DBRoute.meta, entitySql, new Object[]{langStr}, rs -> {
            Map<String, RolePermBean> map = new HashMap<>(16);
            while (rs.next()) {
                RolePermBean item = new RolePermBean();
                item.setEntityId(rs.getString("entd_id"));
                item.setEntityNum(rs.getString("entd_num"));
                item.setEntityName(rs.getString("entd_name"));
                map.put(item.getEntityNum(), item);
            }
            return map;
        });
        LOGGER.info("getRolePermItems4");
        // Keeps items whose app and entity were both found, copies the app, cloud and entity
        // fields onto them, then drops any whose entity id is still empty.
        rolePermItems = rolePermItems.stream().filter(
                        item -> appRolePermMap.containsKey(item.getAppId()) && entityRolePermMap.containsKey(item.getEntityNum()))
                .peek(item -> {
                    RolePermBean tempRolePermBean = appRolePermMap.get(item.getAppId());
                    item.setAppNum(tempRolePermBean.getAppNum());
                    item.setAppIndustry(tempRolePermBean.getAppIndustry());
                    item.setCloudId(tempRolePermBean.getCloudId());
                    item.setCloudName(tempRolePermBean.getCloudName());
                    tempRolePermBean = entityRolePermMap.get(item.getEntityNum());
                    item.setEntityId(tempRolePermBean.getEntityId());
                    item.setEntityName(tempRolePermBean.getEntityName());
                }).filter(item -> HRStringUtils.isNotEmpty(item.getEntityId()))
                .collect(Collectors.toList());
        LOGGER.info("getRolePermItems5. size: {}.", rolePermItems.size());
        // Stored so the next call with a cached entry returns without querying again.
        this.permPageCacheUtil.put("RolePermItems", SerializationUtils.toJsonString(rolePermItems));
        LOGGER.info("getRolePermItems6");
        return rolePermItems;
    }

    private void initRootNode() {
        // A single TreeNode instance is added to both views, which is why the two trees start with
        // the same root.
        TreeNode funcPermTree = this.createRootNode();//创建父级节点
        //大树与小树的逻辑结构相同，创建一个即可
        this.funcPermTreeView.deleteAllNodes();
        this.funcPermTreeView.addNode(funcPermTree);
        this.fieldPermTreeView.deleteAllNodes();
        this.fieldPermTreeView.addNode(funcPermTree);
    }

    public static DataSet getPermItemDS(String langStr, String algoKeyPrefix) {
        // Reads every permission item with its name in the given locale; restricting to the role's
        // items happens in the join in getFinalDS.
        return DB.queryDataSet(algoKeyPrefix + "permItemDS", DBRoute.permission,
                "  SELECT permiteml.fid permiteml_id, permiteml.FNAME permiteml_name, permitem.fnumber permitem_num " +
                        " FROM t_perm_permitem permitem " +
                        " INNER JOIN t_perm_permitem_l permiteml ON (permiteml.FID = permitem.FID AND permiteml.FLOCALEID = ?) ", new Object[]{langStr});
    }

    @ExcludeFromJacocoGeneratedReport
    public static DataSet getFinalDS(DataSet permItemDS, DataSet roleEntityDS) {
        // Joins item number and name onto the role rows by item id, then sorts by cloud, app,
        // entity and item so rows of the same group are adjacent when the tree is filled.
        return roleEntityDS.join(permItemDS)
                .on("rolepd_permitemid", "permiteml_id")
                .select(new String[]{"cloudl_id", "cloudl_name", "app_id",
                                "app_num", "app_industry", "entd_num", "entd_id", "entd_name"},
                        new String[]{"permiteml_id", "permitem_num", "permiteml_name"}).finish()
                .orderBy(new String[]{"cloudl_id   asc", "app_id   asc", "entd_num asc", "permiteml_id  asc"});
    }

    /**
     * Adds one child of rootNode per cloud that still has apps with entities, pruning nodeMap as
     * it goes; an empty cloudSet means every cloud is shown.
     */
    private void doSetDataToTree(Set<String> cloudSet, TreeNode rootNode) {
        // Cloud node ids come from parentMap, but the loop below reorders them to follow the
        // clouds field.
        List<String> cloudIds = extractCloudIds();
        List<String> list = Lists.newArrayListWithExpectedSize(cloudIds.size());
        // Each cloud in clouds is matched to the first node id whose text before the separator
        // equals it; e.g. clouds ["c1"] and ids ["c2#cloud","c1#cloud"] give list ["c1#cloud"]. An
        // id without the separator makes indexOf return -1 and substring throws.
        clouds.forEach(cloudId -> cloudIds.stream()
                .filter(it -> HRStringUtils.equals(cloudId, it.substring(0, it.indexOf('#'))))
                .findFirst().ifPresent(list::add));

        for (String tempCloudId : list) {
            if (cloudSet.size() <= 0 || cloudSet.contains(tempCloudId)) {
                Map<String, String> cloudInfo = nodeMap.get(tempCloudId);
                Iterator<String> appIds = cloudInfo.keySet().iterator();
                // Removals are gathered first and applied after iterating, because removing from a
                // key set while iterating it would throw ConcurrentModificationException.
                Map<String, Set<String>> removedMap = new HashMap<>(16);

                while (appIds.hasNext()) {
                    String appId = appIds.next();
                    Map<String, String> appInfo = nodeMap.get(appId);
                    Iterator<String> entityIdIterator = appInfo.keySet().iterator();

                    while (entityIdIterator.hasNext()) {
                        String entityId = entityIdIterator.next();
                        // An entity with no entry of its own in nodeMap has nothing beneath it, so
                        // it is scheduled for removal from its app.
                        if (null == nodeMap.get(entityId)) {
                            Set<String> removedEntityIds = removedMap.computeIfAbsent(appId, k -> {
                                return new HashSet<>(16);
                            });
                            removedEntityIds.add(entityId);
                        }
                    }
                }

                Set<String> removedAppIds = new HashSet<>(16);
                Iterator<Entry<String, Set<String>>> removedIterator = removedMap.entrySet().iterator();

                Entry<String, Set<String>> entry;
                while (removedIterator.hasNext()) {
                    entry = removedIterator.next();
                    String appId = entry.getKey();
                    Set<String> removedIds = entry.getValue();
                    Map<String, String> appInfo = nodeMap.get(appId);
                    Iterator<String> removedIdIterator = removedIds.iterator();

                    while (removedIdIterator.hasNext()) {
                        String removedId = removedIdIterator.next();
                        appInfo.remove(removedId);
                    }

                    // An app left with no entities is dropped from nodeMap and recorded so its
                    // cloud can drop it too.
                    if (appInfo.isEmpty()) {
                        nodeMap.remove(appId);
                        removedAppIds.add(appId);
                    }
                }

                Iterator<String> removedAppIdIterator = removedAppIds.iterator();

                while (removedAppIdIterator.hasNext()) {
                    String removedAppId = removedAppIdIterator.next();
                    cloudInfo.remove(removedAppId);
                }

                // These removals change nodeMap in place; they reach the page cache only if
                // updateCache runs afterwards.
                if (cloudInfo.isEmpty()) {
                    nodeMap.remove(tempCloudId);
                } else {
                    String cloudName = this.parentMap.get(tempCloudId).get("name");
                    TreeNode cloudNode = new TreeNode("root#FIRST", tempCloudId, cloudName, true);
                    rootNode.addChild(cloudNode);
                }
            }
        }

        // Only the cloud nodes just added are handed on, so apps and entities are attached beneath
        // them by the next step.
        List<TreeNode> addNodeList = rootNode.getChildren();
        doAddNodeToUserTree(cloudSet, addNodeList);
    }

    /**
     * Does nothing when no cloud node was added; otherwise gathers the role's field permission
     * scope and attaches the lower levels.
     */
    private void doAddNodeToUserTree(Set<String> cloudSet, List<TreeNode> addNodeList) {
        if (!CollectionUtils.isEmpty(addNodeList)) {
            String roleId = (String)(this.funcPermTreeView.getView().getFormShowParameter()).getCustomParam("roleId");
            // The role id comes from the form's custom parameter "roleId"; the returned keys are
            // joined with '@' and each must contain one, or index 1 below throws.
            Map<String, UserRoleFieldPermInfo> fieldPermInfoMap = HRListFieldPermServiceHelper.getRoleFieldPermInfoFromDatabase(null, null, roleId);
            // The part before '@' is the app id; e.g. key "a1@e1" gives app "a1".
            Set<String> appIds = fieldPermInfoMap.keySet().stream().map((it) -> {
                return it.split("@")[0];
            }).collect(Collectors.toSet());
            // Pieces are swapped, so key "a1@e1" becomes "e1@a1".
            Set<String> entityIds = fieldPermInfoMap.keySet().stream().map((it) -> {
                return it.split("@")[1] + "@" + it.split("@")[0];
            }).collect(Collectors.toSet());
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("bos_devportal_bizapp");
            // Looks up the clouds that own those apps, so cloud, app and entity ids can each be
            // matched during node building.
            Set<String> cloudIds = serviceHelper.queryOriginalCollection("bizcloud.id",
                    new QFilter[]{new QFilter("id", "in", appIds)}).stream().map((it) -> {
                return it.getString("bizcloud.id");
            }).collect(Collectors.toSet());
            userTreeAddNode(addNodeList, null, false, new HashSet<>(16), cloudIds, appIds, entityIds);
            // The root is expanded only when no cloud filter is in effect.
            if (CollectionUtils.isEmpty(cloudSet)) {
                this.funcPermTreeView.expand("root#FIRST");
            }

            if (!Objects.isNull(this.viewFuncPermTreeView)) {
                this.viewFuncPermTreeView.expand("root#FIRST");
            }
        }

    }

    /**
     * 提取云ID
     * @return 云ID列表
     */
    private List<String> extractCloudIds() {
        // Collects every parentMap entry whose parentId is "root#FIRST"; null attribute maps are
        // skipped, but an entry lacking "parentId" throws NullPointerException at equals.
        List<String> cloudIds = new ArrayList<>();
        Iterator<Entry<String, Map<String, String>>> iterator = this.parentMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Entry<String, Map<String, String>> entry = iterator.next();
            String nodeId = entry.getKey();
            Map<String, String> map = entry.getValue();
            if (map != null) {
                if (map.get("parentId").equals("root#FIRST")) {
                    cloudIds.add(nodeId);
                }
            }
        }

        return cloudIds;
    }
    
    /**
     * Must run after any change to the three maps, or the next request reads stale JSON from the
     * page cache.
     */
    private void updateCache() {

        LOGGER.info("Update cache with parentMapPgKey:[{}], parentMap:[{}]", parentMapPgKey,
                parentMap);

        this.permPageCacheUtil.put(nodeMapPgKey, SerializationUtils.toJsonString(nodeMap));
        this.permPageCacheUtil.put(fieldNodeMapPgKey, SerializationUtils.toJsonString(fieldNodeMap));
        this.permPageCacheUtil.put(parentMapPgKey, SerializationUtils.toJsonString(parentMap));
    }

    @ExcludeFromJacocoGeneratedReport
    public List<String> getHasSetPermEntityKeys(String hasSetCacheKey) {
        List<String> hasSetEntityKeys = new ArrayList<>();
        String hasSetPermCache = this.permPageCacheUtil.get(hasSetCacheKey);
        if (StringUtils.isNotEmpty(hasSetPermCache)) {
            hasSetEntityKeys = SerializationUtils.fromJsonStringToList(hasSetPermCache, String.class);
        }

        return hasSetEntityKeys;
    }

    @ExcludeFromJacocoGeneratedReport
    private void appendAppFilter(StringBuilder sb, List<String> filterAppIds) {
        if (filterAppIds != null && !filterAppIds.isEmpty()) {
            Map<String, List<String>> allExtAppIdMap = PermFormCommonUtil.getAllExtAppIds(filterAppIds);
            sb.append(" AND app.FID IN (");
            // A copy is extended so the caller's list is not modified.
            List<String> finalFilterAppIds = new ArrayList<>(filterAppIds);
            if (allExtAppIdMap != null && !allExtAppIdMap.isEmpty()) {
                Iterator<String> filterAppIdIterator = filterAppIds.iterator();

                while (filterAppIdIterator.hasNext()) {
                    String filterAppId = filterAppIdIterator.next();
                    List<String> extAppIds = allExtAppIdMap.get(filterAppId);
                    if (extAppIds != null && !extAppIds.isEmpty()) {
                        finalFilterAppIds.addAll(extAppIds);
                    }
                }
            }

            for (int i = 0; i < finalFilterAppIds.size(); ++i) {
                String id = finalFilterAppIds.get(i);
                sb.append(" '").append(id).append("' ");
                // A comma goes after every id except the last, so the list never ends with a
                // comma.
                if (i != finalFilterAppIds.size() - 1) {
                    sb.append(',');
                }
            }

            sb.append(')');

        }
    }

    /**
     * The same root node instance is added to both trees after each tree is cleared.
     */
    public void initRightTree() {
        TreeNode funcPermTree = createRootNode();
        this.funcPermTreeView.deleteAllNodes();
        this.funcPermTreeView.addNode(funcPermTree);
        this.fieldPermTreeView.deleteAllNodes();
        this.fieldPermTreeView.addNode(funcPermTree);
    }

    /**
     * Rebuilds the field tree from the search text and the two check boxes, then clears the
     * "list_fieldperm" entry. Both check box values must be non-null, or unboxing throws.
     */
    public void fieldTreeShowSetUp(IFormView view) {
        Search fieldTreeSearch = (Search) view.getControl("fieldtreesearch");
        String searchKey = fieldTreeSearch.getSearchKey();
        boolean showSetup = (Boolean) view.getModel().getValue("fieldshowsetup");
        boolean showRelated = (Boolean) view.getModel().getValue("fieldshowrelated");
        // An empty search text shows the unfiltered field tree; any other text filters it by that
        // text.
        if (HRStringUtils.isEmpty(searchKey)) {
            this.searchNullForField(showSetup, showRelated);
        } else {
            this.searchFieldPermTreeByText(searchKey, showSetup, showRelated);
        }

        view.getModel().deleteEntryData("list_fieldperm");
        view.getModel().updateCache();
    }

    /**
     * The listeners capture the parameters passed in, not the fields, so later field changes do
     * not affect them.
     */
    public void initTreeViewCtrl(IFormView formView, PermPageCacheUtil permPageCacheUtil,
                                 TreeView funcPermTreeView) {
        Search userTreeSearch = (Search) formView.getControl("searchap1");
        userTreeSearch.addEnterListener((searchEnterEvt) -> {
            String searchText = searchEnterEvt.getText();
            // Clearing the search text restores the full tree and drops the search mode flag that
            // a text search sets to "true".
            if (StringUtils.isEmpty(searchText)) {
                this.searchNull(funcPermTreeView);
                permPageCacheUtil.remove("isUserFuncPermTreeSearchMode");
            } else {
                permPageCacheUtil.put("isUserFuncPermTreeSearchMode", "true");
                this.searchUserFuncPermTreeByText(searchText);
            }

        });
        Search fieldTreeSearch = (Search) formView.getControl("fieldtreesearch");
        fieldTreeSearch.addEnterListener((searchEnterEvt) -> {
            String searchText = searchEnterEvt.getText();
            this.doSearchFieldPermTree(formView, searchText);
        });
    }

    /**
     * Id to name map of permission items, read from the page cache when present, otherwise queried
     * once and cached.
     */
    private Map<String, String> getPermIdName() {
        String permIdNameStr = this.permPageCacheUtil.get("permIdName");
        Map<String, String> result;
        if (HRStringUtils.isNotEmpty(permIdNameStr)) {
            result = SerializationUtils.fromJsonString(permIdNameStr, Map.class);
            return result;
        } else {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("perm_permitem");
            DynamicObject[] objects = serviceHelper.query("id,name", new QFilter[0]);
            // Items with an empty id or an empty localized name are dropped; for a repeated id the
            // first name is kept.
            result = Arrays.stream(objects).filter((it) -> {
                return HRStringUtils.isNotEmpty(it.getString("id")) && HRStringUtils.isNotEmpty(it.getLocaleString("name").getLocaleValue());
            }).collect(Collectors.toMap((it) -> {
                return it.getString("id");
            }, (it) -> {
                return it.getLocaleString("name").getLocaleValue();
            }, (oldValue, newValue) -> {
                return oldValue;
            }));
            this.permPageCacheUtil.put("permIdName", SerializationUtils.toJsonString(result));
            return result;
        }
    }

    /**
     * App to entity to permission list map, using the same cache-first pattern under
     * "allIndependentPerm".
     */
    private Map<String, Map<String, List<String>>> getAllIndependentPerm() {
        String cachedPerm = this.permPageCacheUtil.get("allIndependentPerm");
         Map<String, Map<String, List<String>>> result;
        if (HRStringUtils.isEmpty(cachedPerm)) {
            result = PermRelateServiceHelper.queryAllIndependentPerm();
            this.permPageCacheUtil.put("allIndependentPerm", SerializationUtils.toJsonString(result));
        } else {
            result = SerializationUtils.fromJsonString(cachedPerm, Map.class);
        }

        return result;
    }

    /**
     * Flattens the nested map into strings "entity|perm@app"; e.g. {"a1":{"e1":["p1","p2"]}} gives
     * "e1|p1@a1" and "e1|p2@a1".
     */
    private Set<String> getAllIndependentPermInfos() {
        Map<String, Map<String, List<String>>> allIndependentPerm = this.getAllIndependentPerm();
        Set<String> infos = new HashSet<>(16);
        Iterator<Entry<String, Map<String, List<String>>>> appEntryIterator = allIndependentPerm.entrySet().iterator();

        while (appEntryIterator.hasNext()) {
            Entry<String, Map<String, List<String>>> appEntry = appEntryIterator.next();
            String appId = appEntry.getKey();
            Iterator<Entry<String, List<String>>> entryIterator = appEntry.getValue().entrySet().iterator();

            while (entryIterator.hasNext()) {
                Entry<String, List<String>> entry = entryIterator.next();
                String entity = entry.getKey();
                List<String> perms = entry.getValue();
                perms.forEach((perm) -> {
                    infos.add(entity + "|" + perm + "@" + appId);
                });
            }
        }

        return infos;
    }

    /**
     * Lets an IRoleFieldPermPlugin choose, per app, which entities stay in fieldNodeMap, then
     * drops emptied apps and clouds. parentMap must hold an entry for every entity key, or the
     * lookup below throws.
     */
    private void filterFieldNode() {
        Map<String, List<String>> appEntityMap = Maps.newHashMapWithExpectedSize(this.fieldNodeMap.size());
        Iterator<Entry<String, Map<String, String>>> entryIterator = this.fieldNodeMap.entrySet().iterator();

        while (entryIterator.hasNext()) {
            Entry<String, Map<String, String>> entry = entryIterator.next();
            String key = entry.getKey();
            if (key.endsWith("#entity")) {
                // The entity number is the text between '|' and '@',
                // and the app id is the part of the parent id before '#'.
                String entityNum = key.substring(key.indexOf('|') + 1, key.indexOf('@'));
                String appNodeId = this.parentMap.get(key).get("parentId");
                String[] appArray = appNodeId.split("#");
                String appId = appArray[0];
                // getOrDefault returns a new list on an app's first entity, so the put below is
                // what stores it.
                List<String> entityNumList = appEntityMap.getOrDefault(appId,
                        Lists.newArrayListWithExpectedSize(this.fieldNodeMap.size()));
                entityNumList.add(entityNum);
                appEntityMap.put(appId, entityNumList);
            }
        }

        HRPluginProxy<IRoleFieldPermPlugin> proxy = new HRPluginProxy<>(this, IRoleFieldPermPlugin.class,
                "kd.hr.hbp.business.extpoint.permission.role.IRoleFieldPermPlugin", null);
        // The plugin receives the app to entity numbers map and returns maps of the entities to
        // keep.
        List<Map<String, List<String>>> newAppEntityMap = proxy.callReplaceIfPresent((plugin) -> {
            return plugin.getFilterEntityMap(appEntityMap);
        });
        Iterator<Entry<String, Map<String, String>>> iterator = this.fieldNodeMap.entrySet().iterator();
        Set<String> removeAppIdSet = Sets.newHashSetWithExpectedSize(this.fieldNodeMap.size());

        while (iterator.hasNext()) {
            Entry<String, Map<String, String>> next = iterator.next();
            String key = next.getKey();
            // An entity node is removed when its app is missing from a returned map or its number
            // is not listed there.
            if (key.endsWith("#entity")) {
                String entityNum = key.substring(key.indexOf('|') + 1, key.indexOf('@'));
                String appNodeId = this.parentMap.get(key).get("parentId");
                String[] appArray = appNodeId.split("#");
                String appId = appArray[0];
                for (Map<String, List<String>> map : newAppEntityMap) {
                    List<String> entityNumList = map.get(appId);
                    if (CollectionUtils.isEmpty(entityNumList)) {
                        iterator.remove();
                        break;
                    }
                    if (!entityNumList.contains(entityNum)) {
                        iterator.remove();
                        break;
                    }
                }
            } else if (key.endsWith("#app")) {
                Map<String, String> value = next.getValue();
                Iterator<Entry<String, String>> entityIterator = value.entrySet().iterator();
                String appId = key.substring(0, key.length() - 4);

                while (entityIterator.hasNext()) {
                    String entityKey = entityIterator.next().getKey();
                    String entityNum = entityKey.substring(entityKey.indexOf('|') + 1, entityKey.indexOf('@'));
                    for (Map<String, List<String>> map : newAppEntityMap) {
                        List<String> entityNumList = map.get(appId);
                        if (CollectionUtils.isEmpty(entityNumList)) {
                            entityIterator.remove();
                            break;
                        }
                        if (!entityNumList.contains(entityNum)) {
                            entityIterator.remove();
                            break;
                        }
                    }
                }

                if (value.isEmpty()) {
                    removeAppIdSet.add(key);
                    iterator.remove();
                }
            }
        }

        // Cloud children are app keys, so each dropped app is removed from every cloud, and a
        // cloud left empty is dropped as well.
        if (!removeAppIdSet.isEmpty()) {
            iterator = this.fieldNodeMap.entrySet().iterator();

            while (iterator.hasNext()) {
                Entry<String, Map<String, String>> next = iterator.next();
                String key = next.getKey();
                if (key.endsWith("#cloud")) {
                    Map<String, String> value = next.getValue();
                    Iterator<Entry<String, String>> appIterator = value.entrySet().iterator();

                    while (appIterator.hasNext()) {
                        String appKey = appIterator.next().getKey();
                        if (removeAppIdSet.contains(appKey)) {
                            appIterator.remove();
                        }
                    }

                    if (value.isEmpty()) {
                        iterator.remove();
                    }
                }
            }
        }

    }

    /**
     * Brings fieldNodeMap in line with nodeMap. Returns the given ids plus the keys of apps and
     * clouds it removed; removed entity keys are not added.
     */
    private List<String> removeFieldNode(List<String> ids) {
        List<String> fieldIds = new ArrayList<>(ids);
        Iterator<Entry<String, Map<String, String>>> iterator = this.fieldNodeMap.entrySet().iterator();
        Set<String> removeEntitySet = Sets.newHashSetWithExpectedSize(this.fieldNodeMap.size());

        while (iterator.hasNext()) {
            Entry<String, Map<String, String>> next = iterator.next();
            String key = next.getKey();
            Map<String, String> value = next.getValue();
            Map<String, String> newValue = this.nodeMap.get(key);
            // A key no longer in nodeMap is dropped outright; otherwise only children missing from
            // nodeMap's entry are dropped.
            if (newValue == null) {
                if (key.endsWith("#entity")) {
                    removeEntitySet.add(key);
                }

                iterator.remove();
            } else {
                value.entrySet().removeIf((sonNext) -> {
                    if (!newValue.containsKey(sonNext.getKey())) {
                        // An entity counts as removed once any of its children is dropped, so it
                        // is detached from its app below even though its own entry stays.
                        if (key.endsWith("#entity")) {
                            removeEntitySet.add(key);
                        }

                        return true;
                    } else {
                        return false;
                    }
                });
            }
        }

        iterator = this.fieldNodeMap.entrySet().iterator();
        Set<String> removeAppSet = Sets.newHashSetWithExpectedSize(this.fieldNodeMap.size());

        while (iterator.hasNext()) {
            Entry<String, Map<String, String>> next = iterator.next();
            String key = next.getKey();
            if (key.endsWith("#app")) {
                Map<String, String> value = next.getValue();
                Iterator<String> removeEntityIterator = removeEntitySet.iterator();

                while (removeEntityIterator.hasNext()) {
                    String removeEntity = removeEntityIterator.next();
                    value.remove(removeEntity);
                }

                // An app left with no entities is removed and reported, and clouds get the same
                // treatment in the last pass.
                if (value.isEmpty()) {
                    removeAppSet.add(key);
                    fieldIds.add(key);
                    iterator.remove();
                }
            }
        }

        if (!removeAppSet.isEmpty()) {
            iterator = this.fieldNodeMap.entrySet().iterator();

            while (iterator.hasNext()) {
                Entry<String, Map<String, String>> next = iterator.next();
                String key = next.getKey();
                if (key.endsWith("#cloud")) {
                    Map<String, String> value = next.getValue();
                    Iterator<String> removeAppIterator = removeAppSet.iterator();

                    while (removeAppIterator.hasNext()) {
                        String removeApp = removeAppIterator.next();
                        value.remove(removeApp);
                    }

                    if (value.isEmpty()) {
                        fieldIds.add(key);
                        iterator.remove();
                    }
                }
            }
        }

        return fieldIds;
    }

    private void loadFieldNode() {
        // The JSON round trip gives a deep copy, so trimming fieldNodeMap leaves nodeMap intact;
        // nodeMap and parentMap must be loaded first.
        this.fieldNodeMap = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(this.nodeMap),
                Map.class);
        this.filterFieldNode();
    }

    /**
     * Plain holder for one permission item together with its entity, app and cloud ids, numbers
     * and names.
     */
    static class RolePermBean {
        private String funcPermId;
        private String permItemId;
        private String permItemNum;
        private String permItemName;
        private String entityId;
        private String entityNum;
        private String entityName;
        private String appId;
        private String appNum;
        private String appIndustry;
        private String appDeploy;
        private String cloudId;
        private String cloudName;

        public RolePermBean() {
        }

        public String getFuncPermId() {
            return this.funcPermId;
        }

        public void setFuncPermId(String funcPermId) {
            this.funcPermId = funcPermId;
        }

        public String getPermItemId() {
            return this.permItemId;
        }

        public void setPermItemId(String permItemId) {
            this.permItemId = permItemId;
        }

        public String getPermItemNum() {
            return this.permItemNum;
        }

        public void setPermItemNum(String permItemNum) {
            this.permItemNum = permItemNum;
        }

        public String getPermItemName() {
            return this.permItemName;
        }

        public void setPermItemName(String permItemName) {
            this.permItemName = permItemName;
        }

        public String getEntityId() {
            return this.entityId;
        }

        public void setEntityId(String entityId) {
            this.entityId = entityId;
        }

        public String getEntityNum() {
            return this.entityNum;
        }

        public void setEntityNum(String entityNum) {
            this.entityNum = entityNum;
        }

        public String getEntityName() {
            return this.entityName;
        }

        public void setEntityName(String entityName) {
            this.entityName = entityName;
        }

        public String getAppId() {
            return this.appId;
        }

        public void setAppId(String appId) {
            this.appId = appId;
        }

        public String getAppNum() {
            return this.appNum;
        }

        public void setAppNum(String appNum) {
            this.appNum = appNum;
        }

        public String getAppIndustry() {
            return this.appIndustry;
        }

        public void setAppIndustry(String appIndustry) {
            this.appIndustry = appIndustry;
        }

        public String getAppDeploy() {
            return this.appDeploy;
        }

        public void setAppDeploy(String appDeploy) {
            this.appDeploy = appDeploy;
        }

        public String getCloudId() {
            return this.cloudId;
        }

        public void setCloudId(String cloudId) {
            this.cloudId = cloudId;
        }

        public String getCloudName() {
            return this.cloudName;
        }

        public void setCloudName(String cloudName) {
            this.cloudName = cloudName;
        }
    }
}
