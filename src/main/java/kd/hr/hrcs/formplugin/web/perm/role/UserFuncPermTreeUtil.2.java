/*
 * Keeps a role's selected-function trees and the node relation maps in step with what the user
 * checks or unchecks in the all-functions tree. When nodes are added, the selection is read from
 * allFuncPermTreeView or from a supplied list and cached as JSON. It is then handled according to
 * the cached search flag and joined with app, form, permission item, entity and cloud rows from
 * the meta database. The resulting nodes are written to the cache and to the right-hand tree. When
 * nodes are removed, buildRemoveMap prunes nodeMap and parentMap and collects ids, and doRemove
 * deletes those ids from every user tree. All paths share nodeMap, parentMap and
 * permPageCacheUtil, so these must be set before any call.
 */
package kd.hr.hrcs.formplugin.web.perm.role;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.extpoint.permission.role.IRoleFieldPermPlugin;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleServiceHelper;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 人员功能权限分配树工具
 */
public class UserFuncPermTreeUtil implements TreeNodeQueryListener, IRoleFieldPermPlugin {

    private static final Log LOGGER = LogFactory.getLog(UserFuncPermTreeUtil.class);

    /**
     * Trees that doRemove walks; null entries are skipped, and the tree keyed "tree_fieldperm" is
     * cleared with its own id list or rebuilt by search.
     */
    private TreeView[] userTreeViews;

    private TreeView funcPermTreeView;

    /**
     * Node id mapped to a map keyed by that node's child ids; getChildCount walks it and
     * recursionDel and buildRemoveMap prune it.
     */
    private Map<String,Map<String,String>> nodeMap;

    /**
     * Keyed by node id; recursionDel drops an entry here whenever it drops the same id from
     * nodeMap.
     */
    private Map<String,Map<String,String>> parentMap;

    /**
     * Source of the checked nodes when addFuncPermNode gets no explicit list.
     */
    private TreeView allFuncPermTreeView;

    /**
     * Page cache holding the flags and JSON lists read here: "isSearchMode",
     * "isUserFuncPermTreeSearchMode", "FormShowParam_appNum", "forBidApps", "forBids" and the
     * written "selectNodes".
     */
    private PermPageCacheUtil permPageCacheUtil;

    /**
     * App number whose user types appendUserType adds to the cloud/app query.
     */
    private String appNum;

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

        // A non-empty "isSearchMode" flag sends the data through handleSearChMode instead of
        // handleNoSearchMode.
        String isSearchMode = permPageCacheUtil.get("isSearchMode");
        if (StringUtils.isEmpty(isSearchMode)) {
            handleNoSearchMode(appInfos, entityInfos, permItemInfos, cloudIds, appIds, entityKeys, funcPermIds);
        } else {
        	handleSearChMode(appInfos, entityInfos, permItemInfos, cloudIds, appIds, entityKeys, funcPermIds);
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
            handleSearChMode(appInfos, entityInfos, permItemInfos, cloudIds, appIds, entityKeys, funcPermIds);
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

}
