/*
 * Builds the nodes of a role's function-permission tree for one level at a time: apps, business
 * entities, or the permission items under chosen function permissions. Each level has two forms:
 * one narrows a DataSet with a generated where expression and sorts it, the other filters an
 * in-memory RolePermBean list. Both forms end in queryDataBySQL or queryDataBySQLNew. Those
 * methods walk the rows, skip forbidden entities and permission items using rules read from
 * permPageCacheUtil, and collect related independent permissions. They then expand those once more
 * through addFuncPermNode or addFuncPermNodeNew, and invokeAddFuncPermNodeNumber keeps that
 * expansion from repeating.
 */
package kd.hr.hrcs.formplugin.web.perm.role;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.extpoint.permission.role.IRoleFieldPermPlugin;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;
import kd.hr.hrcs.bussiness.util.PermRoleDuplicateCodeUtil;
import kd.hr.hrcs.common.constants.perm.PermFormCommonUtil;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Serves as a tree-node query listener and a role field permission plugin, and keeps per-instance
 * state shared by all the node-loading methods below.
 */
public class UserFuncPermTreeUtil implements TreeNodeQueryListener, IRoleFieldPermPlugin {


    private static final Log LOGGER = LogFactory.getLog(UserFuncPermTreeUtil.class);

    /**
     * Page cache that every query method reads without a null check, so it must be set before
     * queryDataBySQL or queryDataBySQLNew runs.
     */
    private PermPageCacheUtil permPageCacheUtil;

    /**
     * Counts follow-up expansions of related nodes. The shown code only increments it, so one
     * instance performs at most one such expansion.
     */
    private int invokeAddFuncPermNodeNumber = 0;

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
                    return funcPermIdList.contains(it.getFuncPermId()) && (HRStringUtils.equals(it.getAppId(), funcPermMap.get(it.getFuncPermId())) && HRStringUtils.equals("2", it.getAppDeploy()) || extAppIdMap.get(it.getAppId()).contains(it.getAppId()));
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

}
