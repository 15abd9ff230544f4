/*
 * Builds a permission tree from the platform's metadata tables and fills it one level at a time.
 * initTree caches the forbidden sets in the page cache and adds the root and the clouds. Once
 * initListener has registered this object, queryTreeNodeChildren loads a node's children when it
 * is expanded. searchAllFuncPermTreeByText rebuilds the whole tree at once. Every level comes from
 * children, which picks its query from the suffix of the parent id, while childId writes the level
 * and the owning app into each new id. The cached forbidden lists and the searchText field carry
 * state between these calls, so initTree has to fill the cache before app and entity levels can
 * leave out forbidden rows.
 */
package kd.hr.hrcs.formplugin.web.perm.role;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.business.servicehelper.HRCloudServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.RoleManageService;
import kd.hr.hrcs.bussiness.servicehelper.perm.dimension.PermRelateServiceHelper;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;

/**
 * 全部功能权限树工具: the left tree of a role page, every permission the HR clouds open, loaded
 * level by level as the user expands it: root#FIRST, clouds (id#cloud), apps (id#app), entities
 * (entityId|entityNumber@appId#entity) and permission items (funcPermId|permItemId@appId#permItem).
 * Apps, entities and permission items the role may not hold are cached ("forBidApps", "forBids",
 * "entityPerm" and "appEntityPerm") for the assigned tree, which reads them too.
 */
public class AllFuncPermTreeUtil implements TreeNodeQueryListener {

    /**
     * children tells the root level by this exact id; every other level is told by the suffix
     * after '#'.
     */
    private static final String ROOT_ID = "root#FIRST";

    private final TreeView allFuncPermTreeView;

    /** The app whose user types narrow the apps shown, if any. */
    private final String appNum;

    /** The apps shown, if narrowed. */
    private final List<String> filterAppIds;

    private final PermPageCacheUtil permPageCacheUtil;

    /** The text of the search, when the tree shows a search's result. */
    private String searchText;

    public AllFuncPermTreeUtil(TreeView allFuncPermTreeView, String appNum, List<String> filterAppIds) {
        this.allFuncPermTreeView = allFuncPermTreeView;
        this.appNum = appNum;
        this.filterAppIds = filterAppIds;
        // The cache belongs to the tree's own view, so the lists written by cacheForbidden are
        // read back by cached on the same page.
        this.permPageCacheUtil = new PermPageCacheUtil(allFuncPermTreeView.getView().getPageCache());
    }

    public void initListener() {
        allFuncPermTreeView.addTreeNodeQueryListener(this);
    }

    /** Builds the root and the clouds; with expand, the root is opened. */
    public void initTree(boolean expand) {
        // Clearing the search text means later expansions list every entity again; a search would
        // otherwise keep filtering the entity level.
        searchText = null;
        // This runs before any node is loaded, so the app and entity queries already see the
        // forbidden lists.
        cacheForbidden();
        TreeNode root = UserFuncPermTreeUtil.createRootNode();
        allFuncPermTreeView.addNode(root);
        allFuncPermTreeView.addNodes(children(ROOT_ID, HRCloudServiceHelper.getAllHRPermCloudOrderByAsc()));
        if (expand) {
            allFuncPermTreeView.expand(ROOT_ID);
        }
    }

    /** Shows the entities of the clouds whose name holds the text, under their apps and clouds, all opened. */
    public void searchAllFuncPermTreeByText(String text, String appId, List<String> cloudIds) {
        // The text stays set after the search, so entities loaded later by expanding nodes are
        // filtered by name as well.
        searchText = text;
        allFuncPermTreeView.deleteAllNodes();
        allFuncPermTreeView.addNode(UserFuncPermTreeUtil.createRootNode());
        // Only the given clouds are read, in their given order. A cloud is added only when at
        // least one of its apps has an entity whose name matches; otherwise it is skipped together
        // with its apps.
        for (TreeNode cloud : children(ROOT_ID, cloudIds)) {
            List<TreeNode> apps = children(cloud.getId(), cloudIds).stream()
                .filter(app -> HRStringUtils.isEmpty(appId) || app.getId().startsWith(appId + "#"))
                .collect(Collectors.toList());
            List<TreeNode> found = new ArrayList<>();
            for (TreeNode app : apps) {
                List<TreeNode> entities = children(app.getId(), cloudIds);
                if (!entities.isEmpty()) {
                    found.add(app);
                    found.addAll(entities);
                }
            }
            if (!found.isEmpty()) {
                allFuncPermTreeView.addNode(cloud);
                allFuncPermTreeView.addNodes(found);
                found.forEach(node -> allFuncPermTreeView.expand(node.getId()));
                allFuncPermTreeView.expand(cloud.getId());
            }
        }
        allFuncPermTreeView.expand(ROOT_ID);
    }

    @Override
    public void queryTreeNodeChildren(TreeNodeEvent event) {
        String nodeId = String.valueOf(event.getNodeId());
        TreeNode node = allFuncPermTreeView.findNode(nodeId);
        // Children load only while the node has none, so a second expansion adds no duplicates and
        // nodes built by a search are not loaded again.
        if (node != null && (node.getChildren() == null || node.getChildren().isEmpty())) {
            allFuncPermTreeView.addNodes(children(nodeId, HRCloudServiceHelper.getAllHRPermCloudOrderByAsc()));
        }
    }

    private void cacheForbidden() {
        // Rows without an app go into entityPerm keyed by entity type; rows with an app go into
        // appEntityPerm, keyed by app and then by entity type. For example, rows ("", E1, P1) and
        // (A, E1, P2) give {E1:[P1]} and {A:{E1:[P2]}}.
        Map<String, List<String>> entityPerm = new HashMap<>(16);
        Map<String, Map<String, List<String>>> appEntityPerm = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("hrcs_forbidperm", "bizapp,entitytype,permitem", null)) {
            String appId = row.getString("bizapp");
            Map<String, List<String>> perms = HRStringUtils.isEmpty(appId) ? entityPerm
                : appEntityPerm.computeIfAbsent(appId, k -> new HashMap<>(16));
            perms.computeIfAbsent(row.getString("entitytype"), k -> new ArrayList<>()).add(row.getString("permitem"));
        }
        permPageCacheUtil.put("entityPerm", SerializationUtils.toJsonString(entityPerm));
        permPageCacheUtil.put("appEntityPerm", SerializationUtils.toJsonString(appEntityPerm));
        permPageCacheUtil.put("forBids", SerializationUtils.toJsonString(
            new ArrayList<>(RoleManageService.getNoCtrlPermEntitysFromCache())));
        // forBidApps holds the ids of apps flagged for all users, and the cloud level leaves these
        // apps out.
        permPageCacheUtil.put("forBidApps", SerializationUtils.toJsonString(DB.query(DBRoute.meta,
            "select fid from t_meta_appruntime where falluserapp = '1'", rs -> {
                List<String> ids = new ArrayList<>();
                while (rs.next()) {
                    ids.add(rs.getString(1));
                }
                return ids;
            })));
    }

    /** The child nodes of a node, read from the platform's cloud, app, entity and permission tables. */
    private List<TreeNode> children(String parentId, List<String> cloudIds) {
        // The request's locale picks which language row of each localized table is joined for node
        // names.
        String lang = RequestContext.get().getLang().name();
        List<Object> params = new ArrayList<>();
        String sql;
        if (ROOT_ID.equals(parentId)) {
            params.add(lang);
            // fid is selected twice so that column 3 always exists for childId; at the root it is
            // unused. An empty cloudIds list becomes "in (?)" bound to null, which matches no row.
            sql = "select fid, fname, fid from t_meta_bizcloud_l where flocaleid = ? and fid in ("
                + placeholders(cloudIds, params) + ")";
        } else if (parentId.endsWith("#cloud")) {
            // The text before '#' in "7#cloud" is the cloud id.
            params.add(parentId.substring(0, parentId.indexOf('#')));
            sql = "select fid, fname, fid from t_meta_bizapp app where fbizcloudid = ? "
                + " and fdeploystatus = '2' and (fmasterid is null or fmasterid = '') "
                + " and not exists (select 1 from t_meta_appruntime appr where appr.fid = app.fid and appr.falluserapp = '1')";
            List<String> forBidApps = cached("forBidApps");
            if (!forBidApps.isEmpty()) {
                // Placeholders are appended in the same order as their values in params, so the
                // forbidden apps, then the filter apps, then the user types line up with the SQL.
                sql += " and fid not in (" + placeholders(forBidApps, params) + ")";
            }
            if (filterAppIds != null && !filterAppIds.isEmpty()) {
                sql += " and fid in (" + placeholders(filterAppIds, params) + ")";
            }
            String userTypes = getUserTypesByAppNum(appNum);
            if (HRStringUtils.isNotEmpty(userTypes)) {
                // Each user type adds one ORed clause that matches it as a whole element of the
                // app's comma list. For types "1,3", an app with fusertype "2,13" becomes
                // ",2,13,", which matches neither ",1," nor ",3,".
                sql += " and (" + String.join(" or ", Collections.nCopies(userTypes.split(",").length,
                    "concat(',', fusertype, ',') like concat('%,', ?, ',%')")) + ")";
                Collections.addAll(params, (Object[]) userTypes.split(","));
            }
            sql += " order by fnumber";
        } else if (parentId.endsWith("#app")) {
            String appId = parentId.substring(0, parentId.indexOf('#'));
            params.add(lang);
            params.add(appId);
            params.add(appId);
            params.add(appId);
            // The three appId values fill the app, master app and t_perm_bizobjapp conditions in
            // that order, after the locale. So an entity of the app or of an app whose master is
            // this app is included, provided it has at least one function permission.
            sql = "select entd.fid, entdl.fname, entd.fnumber from t_meta_entitydesign entd "
                + " inner join t_meta_entitydesign_l entdl on (entdl.fid = entd.fid and entdl.flocaleid = ?) "
                + " where entd.fistemplate = '0' and (entd.fid in (select fformid from t_meta_bizunitrelform burf "
                + " inner join t_meta_bizapp app on (app.fid = burf.fbizappid) where app.fid = ? or app.fmasterid = ?) "
                + " or entd.fnumber in (select fbizobjid from t_perm_bizobjapp where fbizappid = ?)) "
                + " and exists (select 1 from t_perm_functionperm fp where fp.fdentitytypeid = entd.fid)";
            List<String> forBids = cached("forBids");
            if (!forBids.isEmpty()) {
                sql += " and entd.fnumber not in (" + placeholders(forBids, params) + ")";
            }
            if (searchText != null) {
                sql += " and entdl.fname like ?";
                params.add("%" + searchText + "%");
            }
            sql += " order by entd.fnumber";
        } else if (parentId.endsWith("#entity")) {
            params.add(lang);
            // An entity node id "100|E@9#entity" begins with the entity id, here 100.
            params.add(parentId.substring(0, parentId.indexOf('|')));
            sql = "select fp.fid, permiteml.fname, permitem.fid from t_perm_functionperm fp "
                + " inner join t_perm_permitem permitem on (permitem.fid = fp.fpermitemid) "
                + " inner join t_perm_permitem_l permiteml on (permiteml.fid = permitem.fid and permiteml.flocaleid = ?) "
                + " where fp.fdentitytypeid = ? order by permitem.fnumber";
        } else {
            return new ArrayList<>();
        }
        return DB.query(DBRoute.meta, sql, params.toArray(), rs -> {
            List<TreeNode> nodes = new ArrayList<>();
            while (rs.next()) {
                TreeNode node = new TreeNode(parentId, childId(parentId, rs.getString(1), rs.getString(3)),
                    rs.getString(2), !parentId.endsWith("#entity"));
                nodes.add(node);
            }
            if (ROOT_ID.equals(parentId)) {
                // The query does not keep the order of cloudIds, so clouds are sorted by their
                // position in that list. For example, cloudIds [B, A] puts B before A.
                nodes.sort((a, b) -> cloudIds.indexOf(a.getId().split("#")[0]) - cloudIds.indexOf(b.getId().split("#")[0]));
            }
            return nodes;
        });
    }

    private static String childId(String parentId, String id, String extra) {
        if (ROOT_ID.equals(parentId)) {
            // Examples: the root gives "7#cloud", a cloud gives "9#app", and app "9#app" with
            // entity 100 numbered E gives "100|E@9#entity".
            return id + "#cloud";
        } else if (parentId.endsWith("#cloud")) {
            return id + "#app";
        } else if (parentId.endsWith("#app")) {
            return id + "|" + extra + "@" + parentId.substring(0, parentId.indexOf('#')) + "#entity";
        }
        // A permission item under "100|E@9#entity" gets "fp|item@9#permItem", carrying the app id
        // over from its parent.
        return id + "|" + extra + "@" + getAppIdFromNodeId(parentId) + "#permItem";
    }

    private List<String> cached(String key) {
        String json = permPageCacheUtil.get(key);
        // A missing or empty cache entry gives a new empty list, and the callers then add no
        // filter.
        return HRStringUtils.isEmpty(json) ? new ArrayList<>() : SerializationUtils.fromJsonStringToList(json, String.class);
    }

    private static String placeholders(List<String> values, List<Object> params) {
        // An empty or null list binds a single null, so "in (?)" matches nothing instead of
        // producing invalid SQL.
        if (values == null || values.isEmpty()) {
            params.add(null);
            return "?";
        }
        params.addAll(values);
        return String.join(",", Collections.nCopies(values.size(), "?"));
    }

    /** The entity number of an entity or permission item node id: the text between '|' and '@'. */
    public static String getEntityNumFromNodeId(String nodeId) {
        // For "100|E@9#entity" this gives "E". On a permission item node, the same position holds
        // the permission item id.
        return nodeId.substring(nodeId.indexOf('|') + 1, nodeId.indexOf('@'));
    }

    /** The app id of an entity or permission item node id: the text between '@' and '#'. */
    public static String getAppIdFromNodeId(String nodeId) {
        // For "100|E@9#entity" this gives "9". An id without '@', such as "9#app", gives "9" as
        // well, because indexOf returns -1.
        return nodeId.substring(nodeId.indexOf('@') + 1, nodeId.indexOf('#'));
    }

    /** The user types of the app (comma separated), or null for no app. */
    public static String getUserTypesByAppNum(String appNum) {
        if (HRStringUtils.isEmpty(appNum)) {
            return null;
        }
        // Only the first matching row is read. An unknown number gives null, just as an empty
        // appNum does.
        return DB.query(DBRoute.meta, "select fusertype from t_meta_bizapp where fnumber = ?", new Object[] {appNum},
            rs -> rs.next() ? rs.getString(1) : null);
    }

    /** Ids of the deployed apps of the HR clouds, less the forbidden ones. */
    public static List<String> getHRConditionNew(List<String> forBidApps) {
        List<Object> params = new ArrayList<>();
        String sql = "select fid from t_meta_bizapp where fdeploystatus = '2' and fbizcloudid in ("
            + placeholders(HRCloudServiceHelper.getAllHRCloudId(), params) + ")";
        List<String> apps = DB.query(DBRoute.meta, sql, params.toArray(), rs -> {
            List<String> ids = new ArrayList<>();
            while (rs.next()) {
                ids.add(rs.getString(1));
            }
            return ids;
        });
        // The list comes from the query callback, so it can be changed here. forBidApps must not
        // be null, because removeAll throws on null.
        apps.removeAll(forBidApps);
        return apps;
    }

    /** The condition on burf_appid that keeps the apps of getHRConditionNew. */
    public static String getHRCondition(List<String> forBidApps) {
        List<String> apps = getHRConditionNew(forBidApps);
        // Single quotes in ids are doubled before being placed inline. For apps [a, b] this gives
        // "burf_appid in ('a','b')", and for no apps "1 = 0", which keeps nothing.
        return apps.isEmpty() ? "1 = 0" : "burf_appid in ('" + apps.stream().map(id -> id.replace("'", "''"))
            .collect(Collectors.joining("','")) + "')";
    }

    /** The condition that leaves out the forbidden entity numbers (a JSON list) on the field, or null for none. */
    public static String buildEntityForBidFilterStr(String forBidsJson, String field) {
        if (HRStringUtils.isEmpty(forBidsJson)) {
            return null;
        }
        List<String> forBids = SerializationUtils.fromJsonStringToList(forBidsJson, String.class);
        // For field "number" and the list ["x"], this gives "number not in ('x')". An empty list
        // gives null, the same as empty JSON.
        return forBids.isEmpty() ? null : field + " not in ('" + forBids.stream().map(id -> id.replace("'", "''"))
            .collect(Collectors.joining("','")) + "')";
    }

    /** Orders an entity's permission item nodes by the items' numbers. */
    public static void sortPermItemSeq(String entityNum, List<TreeNode> permItemNodes) {
        Map<String, String> numbers = PermRelateServiceHelper.queryPermItems();
        // The permission item id of each node is looked up in the map from queryPermItems, and the
        // found strings are compared. An id missing from the map compares as the text "null".
        permItemNodes.sort((a, b) -> String.valueOf(numbers.get(getPermItemId(a.getId())))
            .compareTo(String.valueOf(numbers.get(getPermItemId(b.getId())))));
    }

    private static String getPermItemId(String nodeId) {
        // On a permission item node "fp|item@9#permItem" this gives "item".
        return nodeId.substring(nodeId.indexOf('|') + 1, nodeId.indexOf('@'));
    }
}
