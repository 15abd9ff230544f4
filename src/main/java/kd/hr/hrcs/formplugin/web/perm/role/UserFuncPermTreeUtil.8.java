/*
 * Builds the role function-permission tree in a form and works out which related permissions a
 * role still lacks. Loading resets both tree views first. It then gathers the role's permission
 * items together with their cloud, app and entity data, either through DataSet joins or through
 * plain queries. Finally it hands them to tree-building and cache-update steps. The reading
 * methods walk nodeMap, keeping only entity nodes, and rebuild each item's entity, item and app
 * ids from the node ids. Intermediate results are stored in permPageCacheUtil as JSON under fixed
 * keys and reused once present. checkRelatePerms combines these cached lists to decide what the
 * related-permission dialog shows.
 */
package kd.hr.hrcs.formplugin.web.perm.role;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.extpoint.permission.role.IRoleFieldPermPlugin;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleServiceHelper;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;

public class UserFuncPermTreeUtil implements TreeNodeQueryListener, IRoleFieldPermPlugin {

    private static final Log LOGGER = LogFactory.getLog(UserFuncPermTreeUtil.class);
    /**
     * Its view supplies the "roleId" custom parameter, shows notifications and opens the
     * related-permission dialog.
     */
    private TreeView funcPermTreeView;
    /**
     * Receives the same root node as the function tree in initRootNode.
     */
    private TreeView fieldPermTreeView;
    /**
     * Keyed by tree node id; readers only use entries whose id contains "#entity" and whose value
     * is not null, and take the inner map's keys as permission-item node ids.
     */
    private Map<String, Map<String, String>> nodeMap;
    /**
     * Page-level cache of JSON strings under keys such as "allRelatedPerms", "rolePerms",
     * "newRelatePerm" and "RolePermItems".
     */
    private PermPageCacheUtil permPageCacheUtil;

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
            newRelatePerm = this.sortNewRelatePerm();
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
    private List<String> sortNewRelatePerm() {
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

        DataSet tempDS1 = null;
        DataSet tempDS2 = null;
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
            tempDS1 = rolePermDS.join(cloudAppDS).
                    on("rolepd_appid", "app_id").
                    select(new String[]{"rolepd_entnum", "rolepd_permitemid"},
                            new String[]{"cloudl_id", "cloudl_name", "app_id",
                                    "app_num", "app_industry"}).finish();

            //2. 关联实体表，查出实体id和实体名称
            tempDS2 = tempDS1.join(entityDS)
                    .on("rolepd_entnum", "entd_num")
                    .select(new String[]{"cloudl_id", "cloudl_name", "app_id",
                                    "app_num", "app_industry", "rolepd_permitemid", "entd_name"},
                            new String[]{"entd_num", "entd_id"}).finish();

            //3. 关联权限项表
            finalDS = this.getFinalDS(permItemDS, tempDS2);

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
            PermCommonUtil.closeDataSet(rolePermDS, entityDS, permItemDS, cloudAppDS, finalDS, tempDS1, tempDS2);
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
    public static DataSet getFinalDS(DataSet permItemDS, DataSet tempDS2) {
        // Joins item number and name onto the role rows by item id, then sorts by cloud, app,
        // entity and item so rows of the same group are adjacent when the tree is filled.
        return tempDS2.join(permItemDS)
                .on("rolepd_permitemid", "permiteml_id")
                .select(new String[]{"cloudl_id", "cloudl_name", "app_id",
                                "app_num", "app_industry", "entd_num", "entd_id", "entd_name"},
                        new String[]{"permiteml_id", "permitem_num", "permiteml_name"}).finish()
                .orderBy(new String[]{"cloudl_id   asc", "app_id   asc", "entd_num asc", "permiteml_id  asc"});
    }

}
