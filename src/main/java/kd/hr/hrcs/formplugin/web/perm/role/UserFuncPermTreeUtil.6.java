/*
 * Builds and rebuilds a user's role-permission tree views: a function-permission tree and a
 * field-permission tree, both shaped root, then cloud, then app, then entity, then (for functions)
 * permission item. Node ids carry their level as a suffix (#cloud, #app, #entity), and an entity
 * id holds the entity number between '|' and '@' and the app id between '@' and '#'. parentMap
 * gives each node's parentId and name, while nodeMap and fieldNodeMap are walked for node keys.
 * The add*Node methods gather one node's ancestor chain and its siblings into a list and pass it
 * to userTreeAddNode along with shared tracking sets. The search methods clear a tree and rebuild
 * it from the same maps, so the fields must be populated before any method runs.
 */
package kd.hr.hrcs.formplugin.web.perm.role;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.business.extpoint.permission.role.IRoleFieldPermPlugin;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRCloudServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hrcs.bussiness.md.UserRoleFieldPermInfo;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;
import kd.hr.hrcs.bussiness.util.PermRoleDuplicateCodeUtil;

/**
 * Keeps per-page tree state in instance fields, so one instance serves one pair of tree views and
 * one page cache.
 */
public class UserFuncPermTreeUtil implements TreeNodeQueryListener, IRoleFieldPermPlugin {

    private static final Log LOGGER = LogFactory.getLog(UserFuncPermTreeUtil.class);

    /**
     * Function-permission tree that searchUserFuncPermTreeByText clears and refills.
     */
    private TreeView funcPermTreeView;
    /**
     * Field-permission tree that searchNullForField clears and refills.
     */
    private TreeView fieldPermTreeView;
    /**
     * Node id to child map; for an entity id the value maps each permission-item id to its display
     * name, and its keys are scanned for #cloud and #entity suffixes when rebuilding.
     */
    private Map<String, Map<String, String>> nodeMap;
    /**
     * Node keys of the field-permission tree; its iteration order decides the order in which
     * clouds and entities are added.
     */
    private Map<String, Map<String, String>> fieldNodeMap;
    /**
     * Node id to a map holding "parentId" and "name"; used by both trees to climb from entity to
     * app to cloud.
     */
    private Map<String, Map<String, String>> parentMap;
    /**
     * Page cache read for "forBids", "forBidAppEntity", field-permission data and
     * function-permission data.
     */
    private PermPageCacheUtil permPageCacheUtil;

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
     * cloud id and name fall back to database lookups when parentMap lacks them.
     */
    @ExcludeFromJacocoGeneratedReport
    private void addEntityNode(Set<String> hasDoneEvents, String id, String parentId, String name, List<TreeNode> addNodeList,
                               Set<String> cloudIds, Set<String> appIds, Set<String> entityIds) {
        String appNodeId = parentId;
        String entityNodeId = id;
        String cloudNodeId = null;
        String cloudName = null;

        try {
            // When the app is absent from parentMap, get returns null and the chained get throws,
            // which moves control to the query fallback.
            cloudNodeId = parentMap.get(appNodeId).get("parentId");
        } catch (Exception e) {
            LOGGER.info(String.format(Locale.ROOT, getNodeNotExistMsg(), appNodeId));
            // 初始应用获取应用所在的云
            DynamicObject bizapp = QueryServiceHelper.queryOne("bos_devportal_bizapp", "bizcloud",
                new QFilter[]{new QFilter("id", "=", appNodeId.subSequence(0, appNodeId.indexOf("#app")))});
            // The app id is its node id minus the "#app" suffix, e.g. "abc#app" queries app "abc";
            // the returned bizcloud id gets "#cloud" appended to form the cloud node id.
            cloudNodeId = bizapp.getString("bizcloud") + "#cloud";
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

        String appName = parentMap.get(appNodeId).get("name");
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
}
