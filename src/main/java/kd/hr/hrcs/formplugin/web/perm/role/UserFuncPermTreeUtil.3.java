/*
 * Builds the data behind a pair of function-permission trees: a left tree holding every permission
 * and a right tree holding the selected ones. It reads cloud and app rows from the metadata
 * database for one locale, keeping only deployed apps that are not all-user apps. Those rows can
 * be narrowed to given app ids, their extension apps and the user types of the current app.
 * Checked tree nodes are sorted by their id suffix into cloud, app, entity and permission-item
 * collections, then pruned so each checked branch is counted once. The resulting id lists drive
 * doSetDataToFuncTreeNew, which fills the cache level by level, from cloud down to permission
 * item, before building the right tree. The two tree views, the cloud id list and appNum are
 * instance state shared by these methods.
 */
package kd.hr.hrcs.formplugin.web.perm.role;

import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.extpoint.permission.role.IRoleFieldPermPlugin;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.constants.perm.PermFormCommonUtil;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Serves as a tree-node query listener and a role field-permission extension; the methods shown
 * only read and write the instance fields below and the database.
 */
public class UserFuncPermTreeUtil implements TreeNodeQueryListener, IRoleFieldPermPlugin {
    private static final Log LOGGER = LogFactory.getLog(UserFuncPermTreeUtil.class);
    private TreeView funcPermTreeView;// 右树（已选的权限树）
    private TreeView allFuncPermTreeView;// 左树（所有权限树）
    // 功能树的缓存数据
    private List<String> clouds = new ArrayList<>(16);// 所有模板云的ID
    /**
     * Is read by buildCloudAppSqlNew to look up which user types the app filter must match.
     */
    private String appNum;//当前应用的应用编码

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
            // 'b' ". quoteLiteral doubles any single quote inside an id.
            for (int i = 0; i < finalFilterAppIds.size(); i++) {
                String id = finalFilterAppIds.get(i);
                sb.append(" '").append(quoteLiteral(id)).append("' ");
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
                    String userType = quoteLiteral(userTypeArr[i]);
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
        int inThreshold = ConfigurationUtil.getInteger("orm.opt.in.threshold", 2000);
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
        int inThreshold = ConfigurationUtil.getInteger("orm.opt.in.threshold", 2000);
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
    private void handleSearChMode(Map<String, String> appInfos, Map<String, String> entityInfos,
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
            // buildCloudAppSqlNew, which uses quoteLiteral.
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
     * Doubles single quotes so the value can sit inside a '…' SQL literal, turning a'b into a''b;
     * null is passed through unchanged.
     */
    private static String quoteLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }
}
