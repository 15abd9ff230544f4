/*
 * Builds the cloud → app → entity → permission-item trees on a role's function, field and data
 * permission pages, and fills in each node's children when the user expands it. Node ids end with
 * their level ("#cloud", "#app", "#entity", "#permItem"), and an entity id has the form
 * entityId|entityNum@appId#entity, so the code reads the entity number from between '|' and '@'.
 * nodeMap and fieldNodeMap map a parent id to an ordered map of child id to name, and parentMap
 * maps a node id to its "name" and "parentId". These maps must be filled before
 * queryTreeNodeChildren or searchFiledPermTreeByText runs. Expansion events go from
 * queryTreeNodeChildren to queryNode, which filters, names, sorts and appends the children, while
 * a search rebuilds the whole field-permission tree.
 */
package kd.hr.hrcs.formplugin.web.perm.role;

import com.google.common.collect.Lists;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.extpoint.permission.role.IRoleFieldPermPlugin;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.md.UserRoleFieldPermInfo;
import kd.hr.hrcs.bussiness.servicehelper.perm.HRListFieldPermServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.dimension.EntityCtrlServiceHelper;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;
import kd.hr.hrcs.bussiness.util.PermRoleDuplicateCodeUtil;

/**
 * Serves as the lazy-load listener for the permission trees, so expand events arrive at
 * queryTreeNodeChildren.
 */
public class UserFuncPermTreeUtil implements TreeNodeQueryListener, IRoleFieldPermPlugin {

	/**
	 * queryNode reads the "roleId" custom parameter from this tree's view, whichever tree fired
	 * the event.
	 */
	private TreeView funcPermTreeView;

	/**
	 * Tree that searchFiledPermTreeByText clears and rebuilds.
	 */
	private TreeView fieldPermTreeView;

	//云-应用-实体
	private Map<String, Map<String, String>> nodeMap;

	//字段权限上的树 云-应用-实体列表 或 实体-权限项列表
	private Map<String, Map<String, String>> fieldNodeMap;

	//实体-应用-云
	private Map<String, Map<String, String>> parentMap;

	/**
	 * Cloud ids that limit which entities the text search can match.
	 */
	private List<String> clouds = new ArrayList<>(16);

	/**
	 * Page cache that supplies the search-mode flag, the cached field-permission data and the sort
	 * order used by sortForAddNodes.
	 */
	private PermPageCacheUtil permPageCacheUtil;

	/**
	 * Picks which cached data-permission key list is read: empty or "-1" uses the key without an
	 * org suffix.
	 */
	private String orgId = "";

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
			Map<String, String> temp;
			// The parent entry is written only the first time an app is seen, so an app already
			// known keeps its original cloud.
			if (null == appNodeInfoOld) {
				appTemp.put("name",appName);
				appTemp.put("parentId",cloudNodeId);
				parentMapCopy.put(appNodeId, appTemp);
			}else {
				appNodeInfos.putAll(appNodeInfoOld);
			}
			temp = new LinkedHashMap<>(1);
			temp.put(entityNodeId,entityName);
			appNodeInfos.putAll(temp);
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
			temp = new LinkedHashMap<>(1);
			temp.put(appNodeId,appName);
			cloudNodeInfos.putAll(temp);
			nodeMapCopy.put(cloudNodeId, cloudNodeInfos);

		}
	}

	/**
	 * Queries entities whose name contains text within clouds, then rebuilds the field tree from
	 * the root. Each match is placed under every app node that holds the same entity number.
	 * Clouds and apps are created once each and tracked in cloudIds and appIds.
	 */
	public void searchFiledPermTreeByText(String text, boolean showSetup, boolean showRelated) {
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
			// Character code 35 is '#', so this passes the app id without its suffix.
			sortEntityNodes(nodeId.substring(0, nodeId.indexOf(35)), addNodeList);
		}
		String roleId = (String) funcPermTreeView.getView().getFormShowParameter().getCustomParam("roleId");
		// Keys are appId@entityNum, and every key must contain '@' for the two splits below to
		// work. entityIds reverses them to entityNum@appId.
		Map<String, UserRoleFieldPermInfo> fieldPermInfoMap = HRListFieldPermServiceHelper.getRoleFieldPermInfoFromDatabase(null, null, roleId);
		Set<String> appIds = fieldPermInfoMap.keySet().stream().map(it -> it.split("@")[0]).collect(Collectors.toSet());
		Set<String> entityIds = fieldPermInfoMap.keySet().stream().map(it -> it.split("@")[1] + "@" + it.split("@")[0]).collect(Collectors.toSet());
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("bos_devportal_bizapp");
		// Looks up the cloud of each app that holds field permissions for the role.
		Set<String> cloudIds = (Set<String>) serviceHelper.queryOriginalCollection("bizcloud.id", new QFilter[]{new QFilter("id", "in", appIds)}).stream().map(it -> it.getString("bizcloud.id")).collect(Collectors.toSet());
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
}
