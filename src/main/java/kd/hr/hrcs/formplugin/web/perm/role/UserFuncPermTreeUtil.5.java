/*
 * Builds and edits the data behind a role's function-permission tree, whose levels run from
 * root#FIRST to cloud, business app, entity and permission item, each node keyed by a string id
 * ending in #cloud, #app, #entity or #permItem. The handleNew* methods are called once per data
 * row with the previous cloud, app, entity and item ids. Only when an id changes do they register
 * the child under its parent in nodeMap and record it in parentMap through updateNodeParent; they
 * return the id to pass in for the next row. removeNoPermEntityNode then prunes empty branches,
 * and related-permission data from queryAllRelatedPerms feeds supplyIndependentPerm, whose extra
 * leaf nodes get their ids rewritten by replaceNodes.
 */
package kd.hr.hrcs.formplugin.web.perm.role;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.extpoint.permission.role.IRoleFieldPermPlugin;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.md.UserRoleFieldPermInfo;
import kd.hr.hrcs.bussiness.servicehelper.perm.HRListFieldPermServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.dimension.PermRelateServiceHelper;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;
import kd.hr.hrcs.common.constants.perm.PermFormCommonUtil;

import org.apache.commons.collections.MapUtils;

/**
 * State is held per instance across one tree build: nodeMap maps a parent node id to its
 * children's ids and display names, and parentMap is filled alongside it for every child added.
 */
public class UserFuncPermTreeUtil implements TreeNodeQueryListener, IRoleFieldPermPlugin {

	/**
	 * 实体编码和实体名称缓存起来，减少查库
	 */
	private Map<String, String> allEntNumAndNameMap;
	/**
	 * 已分配的功能权限树
	 */
	private TreeView funcPermTreeView;
	/**
	 * 用来构造子节点的信息
	 */
	private Map<String, Map<String, String>> nodeMap;
	/**
	 * 用来构造父节点的信息
	 */
	private Map<String, Map<String, String>> parentMap;
	/**
	 * 全部功能权限树
	 */
	private TreeView allFuncPermTreeView;
	/**
	 * 页面缓存
	 */
	private PermPageCacheUtil permPageCacheUtil;
	private static Pattern chinesePattern = Pattern.compile("[\u4e00-\u9fa5]");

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
				Map<String, Object> temp = new LinkedHashMap<>(4);
				// Example: entityId E1, permItemId P1 and appId A1 give E1|P1@A1#permItem, placed
				// under E1|<entityNumber>@A1#entity; replaceNodes may later rewrite the part
				// before '@'.
				String nodeId = entityId + "|" + permItemId + "@" + appId + "#permItem";
				temp.put("id", nodeId);
				String parentId = map.get("entityId") + "|" + entityNum + "@" + appId + "#entity";
				temp.put("parentid", parentId);
				temp.put("isParent", false);
				temp.put("text", map.get("permItemName"));
				toAddAssignedNodes.add(temp);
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
		}, (newVal, oldVal) -> newVal));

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
				Set<String> toDelEntityNodes = entry.getValue().keySet().stream()
						.filter(it -> CollectionUtils.isEmpty(nodeMap.get(it))).collect(Collectors.toSet());
				toDelNode.put(key,toDelEntityNodes);
			}
		}

		for (Map.Entry<String, Set<String>> entry : toDelNode.entrySet()) {
			String appId = entry.getKey();
			Map<String, String> childInfo = nodeMap.get(appId);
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
			for (DynamicObject tmp : collection) {
				// permitemid holds comma-separated item numbers; each number yields one entry,
				// with its item id and name resolved through permIdNumberMap and permIdName.
				String[] permNumber = tmp.getString("permitemid").split(",");
				for (String number : permNumber) {
					Map<String, String> relatedPermInfo = new HashMap<>(3);
					relatedPermInfo.put("entityId", tmp.getString("entitytypeid.dentityid"));
					relatedPermInfo.put("entityNumber", tmp.getString("entitytypeid.id"));
					String permId = permIdNumberMap.get(number);
					String permName = permIdName.get(permId);
					relatedPermInfo.put("permItemNumber", number);
					relatedPermInfo.put("permItemId", permId);
					relatedPermInfo.put("permItemName", permName);
					relatedPermInfo.put("appId", tmp.getString("app.id"));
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

}
