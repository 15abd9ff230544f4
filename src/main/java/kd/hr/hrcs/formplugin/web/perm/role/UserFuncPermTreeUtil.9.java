/*
 * Turns nested id maps for a cloud, app and entity hierarchy into nodes for a function permission
 * tree and a field permission tree, and trims those maps to match. nodeMap maps each node id to
 * its children, parentMap holds each node's attributes such as "parentId" and "name", and
 * fieldNodeMap starts as a deep copy of nodeMap. loadFieldNode makes that copy and trims it
 * through an extension plugin, and removeFieldNode later keeps it in step with nodeMap. The maps
 * outlive a request only through the page cache written by updateCache, which also holds cached
 * name and permission lookups. initTreeViewCtrl wires the two search boxes to the search handlers.
 */
package kd.hr.hrcs.formplugin.web.perm.role;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.extpoint.permission.role.IRoleFieldPermPlugin;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.md.UserRoleFieldPermInfo;
import kd.hr.hrcs.bussiness.servicehelper.perm.HRListFieldPermServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.dimension.PermRelateServiceHelper;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;
import kd.hr.hrcs.common.constants.perm.PermFormCommonUtil;

/**
 * Helpers that build, cache, filter and search the user function permission tree and the field permission tree.
 */
public class UserFuncPermTreeUtil implements TreeNodeQueryListener, IRoleFieldPermPlugin {
	/**
	 * 用户权限树
	 */
	private TreeView funcPermTreeView;

	/**
	 * Optional second tree; doAddNodeToUserTree expands its root only when this is set, so leaving
	 * it null is allowed.
	 */
	private TreeView viewFuncPermTreeView = null;

	private TreeView fieldPermTreeView;

	/**
	 * Node id to child map. A cloud's children are app ids and an app's children are entity ids;
	 * an entity that has no key of its own is treated as empty and pruned by doSetDataToTree.
	 */
	private Map<String, Map<String, String>> nodeMap;

	/**
	 * Same shape as nodeMap and filled from it by loadFieldNode, then narrowed by filterFieldNode
	 * and removeFieldNode without touching nodeMap.
	 */
	private Map<String, Map<String, String>> fieldNodeMap;

	/**
	 * Per-node attributes; "parentId" gives the parent node id ("root#FIRST" for clouds) and
	 * "name" gives the display text of a cloud node.
	 */
	private Map<String, Map<String, String>> parentMap;

	/**
	 * Cloud ids in display order; doSetDataToTree creates a node only for clouds listed here, in
	 * this order.
	 */
	private List<String> clouds = new ArrayList<>(16);

	/**
	 * Page cache key under which updateCache stores nodeMap as JSON.
	 */
	private String nodeMapPgKey = "";

	/**
	 * Page cache key under which updateCache stores fieldNodeMap as JSON.
	 */
	private String fieldNodeMapPgKey = "";

	/**
	 * Page cache shared by the lookups below; cached entries let later requests skip the database
	 * queries.
	 */
	private PermPageCacheUtil permPageCacheUtil;
	
	/**
	 * Page cache key under which updateCache stores parentMap as JSON.
	 */
	private String parentMapPgKey = "";

	private String appNum;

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
				.filter(it -> HRStringUtils.equals(cloudId, it.substring(0, it.indexOf(35))))
				.findFirst().ifPresent(list::add));

		for (String tempCloudId : list) {
			if (cloudSet.size() <= 0 || cloudSet.contains(tempCloudId)) {
				Map<String, String> cloudInfo = nodeMap.get(tempCloudId);
				Iterator<String> appIds = cloudInfo.keySet().iterator();
				// Removals are gathered first and applied after iterating, because removing from a
				// key set while iterating it would throw ConcurrentModificationException.
				Map<String, Set<String>> removedMap = new HashMap(16);

				while (appIds.hasNext()) {
					String appId = appIds.next();
					Map<String, String> appInfo = nodeMap.get(appId);
					Iterator<String> entityIdIterator = appInfo.keySet().iterator();

					while (entityIdIterator.hasNext()) {
						String entityId = entityIdIterator.next();
						// An entity with no entry of its own in nodeMap has nothing beneath it, so
						// it is scheduled for removal from its app.
						if (null == nodeMap.get(entityId)) {
							Set<String> removedEntityIds = (Set) removedMap.computeIfAbsent(appId, k -> {
								return new HashSet(16);
							});
							removedEntityIds.add(entityId);
						}
					}
				}

				Set<String> removedAppIds = new HashSet(16);
				Iterator removedIterator = removedMap.entrySet().iterator();

				Entry entry;
				while (removedIterator.hasNext()) {
					entry = (Entry) removedIterator.next();
					String appId = (String) entry.getKey();
					Set<String> removedIds = (Set) entry.getValue();
					Map<String, String> appInfo = nodeMap.get(appId);
					Iterator removedIdIterator = removedIds.iterator();

					while (removedIdIterator.hasNext()) {
						String removedId = (String) removedIdIterator.next();
						appInfo.remove(removedId);
					}

					// An app left with no entities is dropped from nodeMap and recorded so its
					// cloud can drop it too.
					if (appInfo.isEmpty()) {
						nodeMap.remove(appId);
						removedAppIds.add(appId);
					}
				}

				removedIterator = removedAppIds.iterator();

				while (removedIterator.hasNext()) {
					String removedAppId = (String) removedIterator.next();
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
			Set<String> appIds = (Set)fieldPermInfoMap.keySet().stream().map((it) -> {
				return it.split("@")[0];
			}).collect(Collectors.toSet());
			// Pieces are swapped, so key "a1@e1" becomes "e1@a1".
			Set<String> entityIds = (Set)fieldPermInfoMap.keySet().stream().map((it) -> {
				return it.split("@")[1] + "@" + it.split("@")[0];
			}).collect(Collectors.toSet());
			HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("bos_devportal_bizapp");
			// Looks up the clouds that own those apps, so cloud, app and entity ids can each be
			// matched during node building.
			Set<String> cloudIds = (Set)serviceHelper.queryOriginalCollection("bizcloud.id",
					new QFilter[]{new QFilter("id", "in", appIds)}).stream().map((it) -> {
				return it.getString("bizcloud.id");
			}).collect(Collectors.toSet());
			userTreeAddNode(addNodeList, null, false, new HashSet(16), cloudIds, appIds, entityIds);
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
		List<String> cloudIds = new ArrayList();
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
		List<String> hasSetEntityKeys = new ArrayList();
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
			List<String> finalFilterAppIds = new ArrayList(filterAppIds);
			if (allExtAppIdMap != null && !allExtAppIdMap.isEmpty()) {
				Iterator filterAppIdIterator = filterAppIds.iterator();

				while (filterAppIdIterator.hasNext()) {
					String filterAppId = (String) filterAppIdIterator.next();
					List<String> extAppIds = (List) allExtAppIdMap.get(filterAppId);
					if (extAppIds != null && !extAppIds.isEmpty()) {
						finalFilterAppIds.addAll(extAppIds);
					}
				}
			}

			for (int i = 0; i < finalFilterAppIds.size(); ++i) {
				String id = (String) finalFilterAppIds.get(i);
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
			this.searchFiledPermTreeByText(searchKey, showSetup, showRelated);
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
		Search filedTreeSearch = (Search) formView.getControl("fieldtreesearch");
		filedTreeSearch.addEnterListener((searchEnterEvt) -> {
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
		Map result;
		if (HRStringUtils.isNotEmpty(permIdNameStr)) {
			result = (Map) SerializationUtils.fromJsonString(permIdNameStr, Map.class);
			return result;
		} else {
			HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("perm_permitem");
			DynamicObject[] objects = serviceHelper.query("id,name", new QFilter[0]);
			// Items with an empty id or an empty localized name are dropped; for a repeated id the
			// first name is kept.
			result = (Map)Arrays.stream(objects).filter((it) -> {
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
			result = (Map) SerializationUtils.fromJsonString(cachedPerm, Map.class);
		}

		return result;
	}

	/**
	 * Flattens the nested map into strings "entity|perm@app"; e.g. {"a1":{"e1":["p1","p2"]}} gives
	 * "e1|p1@a1" and "e1|p2@a1".
	 */
	private Set<String> getAllIndependentPermInfos() {
		Map<String, Map<String, List<String>>> allIndependentPerm = this.getAllIndependentPerm();
		Set<String> infos = new HashSet(16);
		Iterator appEntryIterator = allIndependentPerm.entrySet().iterator();

		while (appEntryIterator.hasNext()) {
			Entry<String, Map<String, List<String>>> appEntry = (Entry) appEntryIterator.next();
			String appId = (String) appEntry.getKey();
			Iterator entryIterator = ((Map) appEntry.getValue()).entrySet().iterator();

			while (entryIterator.hasNext()) {
				Entry<String, List<String>> entry = (Entry) entryIterator.next();
				String entity = (String) entry.getKey();
				List<String> perms = (List) entry.getValue();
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
		Iterator entryIterator = this.fieldNodeMap.entrySet().iterator();

		while (entryIterator.hasNext()) {
			Entry<String, Map<String, String>> entry = (Entry) entryIterator.next();
			String key = (String) entry.getKey();
			if (key.endsWith("#entity")) {
				// The entity number is the text between two separator characters found by indexOf,
				// and the app id is the part of the parent id before '#'.
				String entityNum = key.substring(key.indexOf(124) + 1, key.indexOf(64));
				String appNodeId = (String) ((Map) this.parentMap.get(key)).get("parentId");
				String[] appArray = appNodeId.split("#");
				String appId = appArray[0];
				// getOrDefault returns a new list on an app's first entity, so the put below is
				// what stores it.
				List<String> entityNumList = (List) appEntityMap.getOrDefault(appId,
						Lists.newArrayListWithExpectedSize(this.fieldNodeMap.size()));
				entityNumList.add(entityNum);
				appEntityMap.put(appId, entityNumList);
			}
		}

		HRPluginProxy<IRoleFieldPermPlugin> proxy = new HRPluginProxy(this, IRoleFieldPermPlugin.class,
				"kd.hr.hbp.business.extpoint.permission.role.IRoleFieldPermPlugin", null);
		// The plugin receives the app to entity numbers map and returns maps of the entities to
		// keep.
		List<Map<String, List<String>>> newAppEntityMap = proxy.callReplaceIfPresent((plugin) -> {
			return ((IRoleFieldPermPlugin) plugin).getFilterEntityMap(appEntityMap);
		});
		Iterator<Entry<String, Map<String, String>>> iterator = this.fieldNodeMap.entrySet().iterator();
		Set<String> removeAppIdSet = Sets.newHashSetWithExpectedSize(this.fieldNodeMap.size());

		while (iterator.hasNext()) {
			Entry<String, Map<String, String>> next = iterator.next();
			String key = next.getKey();
			// An entity node is removed when its app is missing from a returned map or its number
			// is not listed there.
			if (key.endsWith("#entity")) {
				String entityNum = key.substring(key.indexOf(124) + 1, key.indexOf(64));
				String appNodeId = this.parentMap.get(key).get("parentId");
				String[] appArray = appNodeId.split("#");
				String appId = appArray[0];
				for (Map<String, List<String>> map : newAppEntityMap) {
					List<String> entityMumList = map.get(appId);
					if (CollectionUtils.isEmpty(entityMumList)) {
						iterator.remove();
						continue;
					}
					if (!entityMumList.contains(entityNum)) {
						iterator.remove();
					}
				}
			} else if (key.endsWith("#app")) {
				Map<String, String> value = next.getValue();
				Iterator<Entry<String, String>> iterator1 = value.entrySet().iterator();
				String appId = key.substring(0, key.length() - 4);

				while (iterator1.hasNext()) {
					String key1 = iterator1.next().getKey();
					String entityNum = key1.substring(key1.indexOf(124) + 1, key1.indexOf(64));
					for (Map<String, List<String>> map : newAppEntityMap) {
						List<String> entityMumList = map.get(appId);
						if (CollectionUtils.isEmpty(entityMumList)) {
							iterator1.remove();
							continue;
						}
						if (!entityMumList.contains(entityNum)) {
							iterator1.remove();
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
					Iterator<Entry<String, String>> iterator1 = value.entrySet().iterator();

					while (iterator1.hasNext()) {
						String key1 = iterator1.next().getKey();
						if (removeAppIdSet.contains(key1)) {
							iterator1.remove();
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
		List<String> fieldIds = new ArrayList(ids);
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
		this.fieldNodeMap = (Map) SerializationUtils.fromJsonString(SerializationUtils.toJsonString(this.nodeMap),
				Map.class);
		this.filterFieldNode();
	}

	private static final Log LOGGER = LogFactory.getLog(UserFuncPermTreeUtil.class);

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
