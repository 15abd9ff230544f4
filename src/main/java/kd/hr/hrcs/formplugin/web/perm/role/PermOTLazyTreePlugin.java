/*
 * Lets the user pick organization and team nodes from a lazily loaded tree into an entry grid that
 * mirrors the checked nodes. On new data it takes the structure project id from the tail of the
 * "htmlControlKey" parameter. It looks up that project's relied-on project and its custom flag,
 * then stores them in the page cache, and every later handler reads them back from there. Children
 * are fetched when a node expands and pass through an extension plugin that may replace them.
 * Checking or unchecking a node adds or removes grid rows, and with the include-sub checkbox on,
 * does so for every descendant as well. A serialized copy of the grid under "originalEntryValue"
 * keeps the full list while entry search filters the grid, and OK writes that copy back.
 */
package kd.hr.hrcs.formplugin.web.perm.role;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.extpoint.permission.role.IRoleDimF7CustomFilterPlugin;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hrcs.bussiness.servicehelper.perm.PermCommonTreeHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.ot.PermLazyOTSearchTreeHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.ot.PermLazyOTTreeHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.ot.PermOTLazyTreeCommonHelper;
import kd.hr.hrcs.common.constants.HRCSBaseConstants;
import kd.hr.hrcs.common.constants.perm.PermDimTreeEntryModel;
import kd.hr.hrcs.common.model.OrgTeamTreeBean;

/**
 * 组织&团队选择器插件
 *
 */
@ExcludeFromJacocoGeneratedReport
public class PermOTLazyTreePlugin extends HRDynamicFormBasePlugin
		implements IDataModelChangeListener, TreeNodeQueryListener, TreeNodeCheckListener, SearchEnterListener {

	private static final Log LOGGER = LogFactory.getLog(PermOTLazyTreePlugin.class);
	/**
	 * 是否为自定义组织形态key
	 */
	private static final String KEY_STRUCT_IS_CUSTOM = "isCustomStructKey";
	/**
	 * Page cache key for the comma-separated structure project ids: the selected project, followed
	 * by its relied-on project when it has one, for example "100,200".
	 */
	private static final String KEY_STRUCT = "structKey";
	/**
	 * Page cache key for the relied-on project id as a string; it keeps the
	 * HRCSBaseConstants.LONG_MINUS_ONE value when the project relies on nothing.
	 */
	private static final String KEY_STRUCT_RELY_ON = "structRelyOnKey";
	/**
	 * Page cache key for a JSON map from the selected project id to its relied-on id, or to null;
	 * a non-empty value for a node's project picks the first of the two node icons.
	 */
	private static final String KEY_STRUCT_RELY_ON_MAP = "structRelyOnKeyMap";
	/**
	 * 预览功能form id
	 */
	private static final String PREVIEW_FORM = "hrcs_ottreepreview";
	/**
	 * 节点数超过该阈值，需要提示用户分多次授权
	 */
	private static final int THRESHOLD = 5000;

	@Override
	public void registerListener(EventObject evt) {
		// Besides OK, clear-all and preview-all clicks and the tree check and lazy-load events,
		// Enter is caught in both search boxes; search() tells them apart by control key.
		super.registerListener(evt);
		Button btnok = this.getControl("btnok");
		btnok.addClickListener(this);

		TreeView treeView = this.getControl("treeview");
		treeView.addTreeNodeCheckListener(this);
		treeView.addTreeNodeQueryListener(this);

		Label clearall = this.getControl("clearall");
		clearall.addClickListener(this);

		Label previewAll = this.getControl("previewall");
		previewAll.addClickListener(this);

		Search search = this.getView().getControl("searchap");
		search.addEnterListener(this);

		Search entrySearch = this.getView().getControl("entrysearchap");
		entrySearch.addEnterListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject evt) {
		super.afterCreateNewData(evt);
		// Order matters here: initRelyOnStructProject fills the cache keys that initTree reads
		// (custom flag) and initEntry parses (struct list), so it must run first.
		initRelyOnStructProject();
		this.initTree();
		this.initEntry();
	}

	private void initRelyOnStructProject() {

		// 从传入参数取出项目组织
		String controlKey = (String) this.getView().getFormShowParameter().getCustomParam("htmlControlKey");
		// Keeps only the text after the last '#'; with no '#' the whole key is used. The result
		// must parse as a long, or Long.parseLong below throws.
		String struct = controlKey.substring(controlKey.lastIndexOf("#") + 1);
		Map<String, String> structRelyOnMap = new HashMap<>();
		// Seeded with a null value so the selected project is always a key, even when it relies on
		// nothing.
		structRelyOnMap.put(struct, null);
		String isCustom = "0";
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_structproject");
		DynamicObject item = serviceHelper.queryOne("relyonstructproject.id,otclassify.teamtype.id",
				new QFilter[] { new QFilter("id", "=", Long.parseLong(struct)) });
		// Stays at this constant when no project row is found or its relied-on reference is zero.
		Long relyOnStructProject = HRCSBaseConstants.LONG_MINUS_ONE;
		if (null != item) {
			long relyOnId = item.getLong("relyonstructproject.id");
			// A zero id is treated as "no relied-on project", so struct, the map and
			// relyOnStructProject are left unchanged.
			if (relyOnId != 0L) {
				structRelyOnMap.put(struct, String.valueOf(item.getLong("relyonstructproject.id")));
				// Example: selected project 100 relying on 200 gives struct "100,200", map
				// {"100":"200"} and relyOnStructProject 200.
				struct += "," + item.getLong("relyonstructproject.id");
				relyOnStructProject = item.getLong("relyonstructproject.id");
			}
			long teamTypeId = item.getLong("otclassify.teamtype.id");
			HRBaseServiceHelper teamTypeServiceHelper = new HRBaseServiceHelper("hbss_teamtype");
			DynamicObject teamType = teamTypeServiceHelper.queryOne("iscustom",
					new QFilter[] { new QFilter("id", "=", teamTypeId) });
			// isCustom defaults to "0"; only a non-empty value on the team type overrides it, and
			// a miss is just logged.
			if (teamType != null && HRStringUtils.isNotEmpty(teamType.getString("iscustom"))) {
				isCustom = teamType.getString("iscustom");
			} else {
				LOGGER.info("Can not get iscustom property with team type id: {}.", teamTypeId);
			}
		}
		// 放进pagecache
		this.getPageCache().put(KEY_STRUCT_IS_CUSTOM, isCustom);
		this.getPageCache().put(KEY_STRUCT, struct);
		this.getPageCache().put(KEY_STRUCT_RELY_ON, String.valueOf(relyOnStructProject));
		this.getPageCache().put(KEY_STRUCT_RELY_ON_MAP, SerializationUtils.toJsonString(structRelyOnMap));
	}

	/**
	 * 加载树节点
	 */
	private void initTree() {
		String controlKey = (String) this.getView().getFormShowParameter().getCustomParam("htmlControlKey");
		String structProjectId = controlKey.substring(controlKey.lastIndexOf("#") + 1);
		// Reads the flag cached by initRelyOnStructProject, which is why that method runs first.
		boolean isCustomProjectStruct = HRStringUtils.equals("1", this.getPageCache().get(KEY_STRUCT_IS_CUSTOM));
		// Only the selected project id is passed here, with true as the second argument; loadNode
		// passes the whole cached list with false.
		TreeNode rootNode = PermOTLazyTreeCommonHelper.buildRootNode(
				Lists.newArrayList(Long.parseLong(structProjectId)), true, isCustomProjectStruct, this.getView());
		// With no root id nothing is shown, and the method returns before caching
		// "showCompanyName". Later checks of that key compare against "1" and so read false.
		if (HRStringUtils.isEmpty(rootNode.getId())) {
			return;
		}
		// 初始化根节点，以后自动展开
		Map<String, Object> treeProMap = Maps.newHashMapWithExpectedSize(1);
		// Sets the tree control's "cpn" metadata to false before the root is added; search() does
		// the same before rebuilding the tree.
		treeProMap.put("cpn", Boolean.FALSE);
		this.getView().updateControlMetadata("treeview", treeProMap);

		TreeView treeview = this.getView().getControl("treeview");
		treeview.addNode(rootNode);
		treeview.expand(rootNode.getId());
		// 默认选中
		List<Long> selectedOrgIds = new ArrayList<>();
		// Preselection comes from the "checkValue" JSON parameter when "customCheckValue" is "1";
		// otherwise the helper derives it from the view.
		boolean customCheckValue =
				HRStringUtils.equals("1", (String) getView().getFormShowParameter().getCustomParam("customCheckValue"));
		if (customCheckValue) {
			JSONObject jsonValue = (JSONObject) getView().getFormShowParameter().getCustomParam("checkValue");
			selectedOrgIds = PermOTLazyTreeCommonHelper.getSelectedOrgIds(getView(), jsonValue);
		} else {
			selectedOrgIds = PermOTLazyTreeCommonHelper.getSelectedOrgIds(getView());
		}
		// Only the root is checked here; lower nodes are checked as they load, in
		// handleQueryTreeNodeChildren, from the ids in the entry grid.
		if (selectedOrgIds.contains(Long.parseLong(rootNode.getId()))) {
			treeview.checkNodesWithoutChild(Lists.newArrayList(rootNode));
		}
		String showCompanyName = "0";
		HRBaseServiceHelper structProject = new HRBaseServiceHelper("haos_structure");
		// showCompanyName becomes "1" only when a haos_structure row matches all three filters:
		// the selected id, an id not equal to 1010, and otclassify equal to 1010.
		DynamicObject item = structProject.queryOne("id",
				new QFilter[] { new QFilter("id", "=", Long.parseLong(structProjectId)),
						new QFilter("id", "!=", 1010L), new QFilter("otclassify", "=", 1010L) });
		if (null != item) {
			showCompanyName = "1";
		}
		// 放进pagecache
		this.getPageCache().put("rootNode", SerializationUtils.toJsonString(rootNode));
		// Cached as "1" or "0" and read back by lazy loading, search, check handling, entry
		// binding and the preview form parameters.
		this.getPageCache().put("showCompanyName", showCompanyName);
	}

	/**
	 * Labels the "includesub" and "admincontainssub" grid columns and their tips with the names of
	 * the cached structure projects, hiding the second column when only one name is available.
	 */
	private void initEntry() {
		String suffix = ResManager.loadKDString("下级", "PermOTLazyTreePlugin_1", "hrmp-hrcs-formplugin",
				new Object[0]);
		EntryGrid grid = this.getControl("entryentity");
		List<Long> struct =
				Arrays.stream(this.getPageCache().get(KEY_STRUCT).split(",")).map(Long::parseLong).collect(
						Collectors.toList());
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_structproject");
		// Sorted by id descending, so items[0] is the project with the larger id, not always the
		// selected one. With struct "100,200", items[0] is project 200. At least one row must come
		// back, or items[0] throws.
		DynamicObject[] items = serviceHelper.query("id,name", new QFilter[] { new QFilter("id", "in", struct) },
				"id desc");
		// 组织关联组织
		if (struct.size() > 1) {
			// Both projects were found: the first column is named after items[0], the second after
			// items[1], and the tips mention both.
			if (items.length > 1) {
				grid.setColumnProperty("includesub", "header", items[0].getString("name") + suffix);
				grid.setColumnProperty("admincontainssub", "header", items[1].getString("name") + suffix);
				// Anonymous Tips subclass filled in an instance initializer block; every %1$s in
				// the text becomes items[0]'s name.
				grid.setColumnProperty("includesub", "tips", new Tips() {
					private static final long serialVersionUID = -3196037191318674525L;

					{
						this.setType("text");
						this.setContent(new LocaleString(String.format(ResManager.loadKDString(
								"开启：根据所选组织，获取下级“%1$s”的数据，当新增下级组织时，自动拥有新增组织权限；\n关闭：不包含下级“%1$s”。",
								"PermOTLazyTreePlugin_3", "hrmp-hrcs-formplugin", new Object[0]),
								items[0].getString("name"))));
					}
				});
				grid.setColumnProperty("admincontainssub", "tips", new Tips() {
					private static final long serialVersionUID = -7052414222862147254L;

					{
						this.setType("text");
						// %1$s takes items[1]'s name and %2$s takes items[0]'s, so swapping the
						// format arguments would swap the names in the tip.
						this.setContent(new LocaleString(String.format(ResManager.loadKDString(
								"开启：获取当前组织和下级“%1$s”的直属“%2$s”数据；\n关闭：获取当前组织直属的“%2$s”数据。",
								"PermOTLazyTreePlugin_2", "hrmp-hrcs-formplugin", new Object[0]),
								items[1].getString("name"), items[0].getString("name"))));
					}
				});
			} else {
				// Only one of the two ids matched a project row, so the grid is laid out as for a
				// single project and the second column is hidden.
				grid.setColumnProperty("includesub", "header", items[0].getString("name") + suffix);
				grid.setColumnProperty("admincontainssub", "visible", false);
				grid.setColumnProperty("includesub", "tips", new Tips() {
					private static final long serialVersionUID = 5048570691430873480L;

					{
						this.setType("text");
						this.setContent(new LocaleString(String.format(ResManager.loadKDString(
								"开启：根据所选组织，获取下级“%1$s”的数据，当新增下级组织时，自动拥有新增组织权限；\n关闭：不包含下级“%1$s”。",
								"PermOTLazyTreePlugin_3", "hrmp-hrcs-formplugin", new Object[0]),
								items[0].getString("name"))));
					}
				});
			}
		} else {
			// A single project with nothing relied on: one labelled column, and "admincontainssub"
			// is hidden.
			grid.setColumnProperty("includesub", "header", items[0].getString("name") + suffix);
			grid.setColumnProperty("admincontainssub", "visible", false);
			grid.setColumnProperty("includesub", "tips", new Tips() {
				private static final long serialVersionUID = 8648282441790341334L;

				{
					this.setType("text");
					this.setContent(new LocaleString(String.format(ResManager.loadKDString(
							"开启：根据所选组织，获取下级“%1$s”的数据，当新增下级组织时，自动拥有新增组织权限；\n关闭：不包含下级“%1$s”。",
							"PermOTLazyTreePlugin_3", "hrmp-hrcs-formplugin", new Object[0]),
							items[0].getString("name"))));
				}
			});
		}
	}

	/**
	 * 加载子节点
	 *
	 * @param evt
	 */
	@Override
	public void queryTreeNodeChildren(TreeNodeEvent evt) {
		// Lazy-load hook fired when a node is expanded; the node id is an organization id in
		// string form.
		this.handleQueryTreeNodeChildren((String) evt.getNodeId());
	}

	/**
	 * Loads one level of children under parentNodeId using the cached struct data and the
	 * "showdisable" checkbox, then checks those already in the entry grid. loadNode also calls it
	 * directly after rebuilding the tree.
	 */
	private void handleQueryTreeNodeChildren(String parentNodeId) {
		boolean isCustomProjectStruct = HRStringUtils.equals("1", this.getPageCache().get(KEY_STRUCT_IS_CUSTOM));
		// The parent node id must be numeric, or this throws.
		Long adminOrgId = Long.parseLong(parentNodeId);
		Map<String, String> structRelyOnMap = SerializationUtils.fromJsonString(
				this.getPageCache().get(KEY_STRUCT_RELY_ON_MAP), Map.class);
		List<Long> struct =
				Arrays.stream(this.getPageCache().get(KEY_STRUCT).split(",")).map(Long::parseLong).collect(
						Collectors.toList());
		Long relyOnStruct = Long.parseLong(this.getPageCache().get(KEY_STRUCT_RELY_ON));
		boolean showCompanyName = HRStringUtils.equals("1", this.getPageCache().get("showCompanyName"));
		// The "showdisable" field must hold a value, because the cast is unboxed into a primitive.
		boolean showDisable = (Boolean) this.getModel().getValue("showdisable");

		List<OrgTeamTreeBean> orgBeanList = PermLazyOTTreeHelper.getHasAdminPermOrgList(adminOrgId, struct,
				relyOnStruct, isCustomProjectStruct, showCompanyName, showDisable);
		List<TreeNode> treeNodeList = Lists.newArrayListWithExpectedSize(orgBeanList.size());
		for (OrgTeamTreeBean orgBean : orgBeanList) {
			TreeNode node = new TreeNode(parentNodeId, orgBean.getId().toString(), orgBean.getName());
			node.setLeaf(orgBean.isLeaf());
			// Non-leaf nodes get an empty child list rather than none, which marks them as
			// expandable while their children are still unloaded.
			if (!orgBean.isLeaf()) {
				node.setChildren(Lists.newArrayList());
			}
			// Nodes the user has no permission on are still shown but cannot be checked.
			node.setDisabled(!orgBean.isHasPerm());
			node.setLongNumber(orgBean.getStructLongNumber());
			// The icon depends on whether the node's project maps to a non-empty relied-on id.
			// With map {"100":"200"}, a node from project 100 gets the first icon and a node from
			// project 200 (no key) gets the second.
			node.setIcon(
					HRStringUtils.isNotEmpty(structRelyOnMap.get(String.valueOf(orgBean.getStructProject()))) ?
							"kdfont kdfont-xiangmuxingtuandui" : "kdfont kdfont-shitizuzhi");
			node.setLabelPara(orgBean.getLabelPara());
			node.setLabelShowType(1);
			treeNodeList.add(node);
		}

		// 为树节点增加自定义插件的扩展
		// 自定义插件: kd.hr.hrcs.formplugin.web.perm.role.component.CustomCtrlPlugin#beforeF7Select
		final List<TreeNode> tempFinalTreeNode = treeNodeList;
		HRPluginProxy<IRoleDimF7CustomFilterPlugin> proxy = new HRPluginProxy(null, IRoleDimF7CustomFilterPlugin.class,
				"kd.hr.hrcs.formplugin.web.perm.role.component.CustomCtrlPlugin#beforeF7Select", null);
		// 以不为空的返回结果作为最终结果
		treeNodeList = proxy.callReplace(
				customPlugin -> customPlugin.postProcessTreeNode(tempFinalTreeNode,
						this.getView().getFormShowParameter().getCustomParams())).stream().filter(Objects::nonNull)
				.findFirst().orElse(treeNodeList);
		LOGGER.info("Complete tree node post process.");

		TreeView treeView = this.getControl("treeview");
		treeView.addNodes(treeNodeList);
		// Check state comes from the grid rather than from the tree, so rows picked before a
		// reload or collapse show as checked again.
		List<Long> selectedOrgIds = PermOTLazyTreeCommonHelper.getOrgIdsByEntry(this.getView());
		List<TreeNode> checkedNodes = Lists.newArrayListWithCapacity(16);
		for (TreeNode node : treeNodeList) {
			if (selectedOrgIds.contains(Long.parseLong(node.getId()))) {
				checkedNodes.add(node);
			}
		}
		// Only the listed nodes are checked; checking them must not cascade to children that are
		// not loaded yet.
		treeView.checkNodesWithoutChild(checkedNodes);
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// Relies on the cache keys written in afterCreateNewData; with "showCompanyName" unset,
		// the flag simply reads false.
		boolean isCustomProjectStruct = HRStringUtils.equals("1", this.getPageCache().get(KEY_STRUCT_IS_CUSTOM));
		String controlKey = (String) this.getView().getFormShowParameter().getCustomParam("htmlControlKey");
		String structProjectId = controlKey.substring(controlKey.lastIndexOf("#") + 1);
		boolean showCompanyName = HRStringUtils.equals("1", this.getPageCache().get("showCompanyName"));
		List<OrgTeamTreeBean> selectedOrgInfos = PermOTLazyTreeCommonHelper.buildEntryData(this.getView(),
				structProjectId, isCustomProjectStruct, showCompanyName);
		int size = selectedOrgInfos.size();
		if (size > 0) {
			// Values are set inside beginInit and endInit so propertyChanged is not triggered for
			// every cell while rows are created in bulk.
			getModel().beginInit();
			int[] rows = getModel().batchCreateNewEntryRow("entryentity", size);
			for (int row : rows) {
				// Uses each returned row index as the list position, so it assumes the grid is
				// empty and the new rows start at 0.
				OrgTeamTreeBean orgBean = selectedOrgInfos.get(row);
				getModel().setValue("id", orgBean.getId().toString(), row);
				getModel().setValue("name", orgBean.getName(), row);
				getModel().setValue("number", orgBean.getNumber(), row);
				getModel().setValue("currentotclassify", orgBean.getCurrentClassify(), row);
				// The same value is written to both the reference field and its id field, here and
				// in every other row builder in this class.
				getModel().setValue("currentotclassifyid", orgBean.getCurrentClassify(), row);
				getModel().setValue("currentstructproject", orgBean.getStructProject(), row);
				getModel().setValue("currentstructprojectid", orgBean.getStructProject(), row);
				// haschildren is the inverse of the leaf flag.
				getModel().setValue("haschildren", !orgBean.isLeaf(), row);
				getModel().setValue("includesub", orgBean.isIncludesub(), row);
				getModel().setValue("admincontainssub", orgBean.isIncludeSubAdminOrg(), row);
			}
			getModel().endInit();
			// The grid is refreshed explicitly because the values were written while events were
			// suppressed.
			this.getView().updateView("entryentity");
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		Map<String, Object> map = Maps.newHashMapWithExpectedSize(16);
		map.put("columnResizeMode", "preset");
		// Switches the grid's column resizing to the "preset" mode once data is bound.
		getView().updateControlMetadata("entryentity", map);
	}

	/**
	 * Flattens a tree depth-first in pre-order into an insertion-ordered map keyed by node id.
	 * Root A with children B (child C) and D yields A, B, C, D; a null root adds nothing.
	 */
	private void flatTree(TreeNode rootNode, LinkedHashMap<String, TreeNode> result) {
		if (rootNode == null) {
			return;
		}
		result.put(rootNode.getId(), rootNode);
		List<TreeNode> children = rootNode.getChildren();
		if (CollectionUtils.isEmpty(children)) {
			return;
		}
		for (TreeNode child : children) {
			flatTree(child, result);
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {

		super.afterDoOperation(evt);
		// Read for every operation, although only the preview branch uses it.
		Map<String, String> structRelyOnMap = SerializationUtils.fromJsonString(
				this.getPageCache().get(KEY_STRUCT_RELY_ON_MAP), Map.class);
		String operationKey = evt.getOperateKey();
		if (HRStringUtils.equals("delete", operationKey)) {
			EntryGrid entryGrid = this.getView().getControl("entryentity");
			// The grid's row selection is captured before the delete and restored afterwards, with
			// the last selected index passed as the focused row.
			int[] selectedRows = entryGrid.getSelectRows();
			int index = this.getModel().getEntryCurrentRowIndex("entryentity");
			String id = (String) this.getModel().getValue("id", index);
			TreeView treeView = this.getControl("treeview");
			// The tree node for the current row is unchecked before its row goes, keeping the tree
			// and the grid in agreement.
			treeView.uncheckNode(id);
			this.getModel().deleteEntryRow("entryentity", index);
			entryGrid.selectRows(selectedRows, selectedRows[selectedRows.length - 1]);
			// 删除内存中的entry
			if (this.hasMemoryEntry()) {
				List<PermDimTreeEntryModel> memoryEntry =
						PermCommonTreeHelper.getInstance().getMemoryEntry(this.getView());
				memoryEntry.removeIf(model -> HRStringUtils.equals(id, model.getId()));
				this.getPageCache().put("originalEntryValue", SerializationUtils.toJsonString(memoryEntry));
			}
		} else if (HRStringUtils.equals("preview", operationKey)) {
			// Preview of only the current row: one map with the keys the preview form reads, sent
			// with a null type and "0" for isAll.
			final int index = this.getModel().getEntryCurrentRowIndex("entryentity");
			List<Map<String, String>> list = new ArrayList<Map<String, String>>() {
				private static final long serialVersionUID = -6941814541571532482L;

				{
					this.add(new HashMap<String, String>() {
						private static final long serialVersionUID = 359024026100926335L;

						{
							this.put("nodeId", (String) PermOTLazyTreePlugin.this.getModel().getValue("id", index));
							this.put("nodeName",
									(String) PermOTLazyTreePlugin.this.getModel().getValue("name", index));
							this.put("nodeType", String.valueOf(
									PermOTLazyTreePlugin.this.getModel().getValue("currentotclassifyid", index)));
							// Same icon rule as the tree: a non-empty relied-on id in the cached
							// map for the row's project gives the first icon.
							this.put("nodeIcon", HRStringUtils.isNotEmpty(
									structRelyOnMap.get(String.valueOf(PermOTLazyTreePlugin.this
											.getModel().getValue("currentstructprojectid", index)))) ?
									"kdfont kdfont-xiangmuxingtuandui" : "kdfont kdfont-shitizuzhi");
							// Booleans are passed to the preview form as "1" or "0".
							this.put("hasChildren", (boolean) PermOTLazyTreePlugin.this.getModel()
									.getValue("haschildren", index) ? "1" : "0");
							this.put("otSub", (boolean) PermOTLazyTreePlugin.this.getModel()
									.getValue("includesub", index) ? "1" : "0");
							this.put("crossOtSub", (boolean) PermOTLazyTreePlugin.this.getModel()
									.getValue("admincontainssub", index) ? "1" : "0");
							this.put("currentstructproject", String.valueOf(PermOTLazyTreePlugin.this
									.getModel().getValue("currentstructprojectid", index)));
							// Null when the row's project is not a key in the cached map.
							this.put("currentstructprojectrelyon", structRelyOnMap.get(
									String.valueOf(PermOTLazyTreePlugin.this.getModel()
											.getValue("currentstructprojectid", index))));
						}
					});
				}
			};
			this.showPreviewForm(SerializationUtils.toJsonString(list), null, "0");
		}
	}

	/**
	 * Opens the preview form as a modal, view-only dialog, passing the node JSON, type, isAll
	 * flag, selected project id and the cached company-name and custom flags. The caption is
	 * dimensionName, "_", structName and the localized "Preview".
	 */
	private void showPreviewForm(String nodes, String nodeType, String isAll) {
		String controlKey = (String) this.getView().getFormShowParameter().getCustomParam("htmlControlKey");
		String dimensionName = (String) this.getView().getFormShowParameter().getCustomParam("dimensionName");
		String structName = (String) this.getView().getFormShowParameter().getCustomParam("structName");
		String previewLabelName =
				ResManager.loadKDString("预览", "PermOTLazyTreePlugin_5", "hrmp-hrcs-formplugin", new Object[0]);
		// The selected project id, parsed from the control key in the same way as in
		// initRelyOnStructProject.
		String struct = controlKey.substring(controlKey.lastIndexOf("#") + 1);
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId(PREVIEW_FORM);
		parameter.setStatus(OperationStatus.VIEW);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setCustomParam("identify", "orgTeam");
		parameter.setCustomParam("nodes", nodes);
		parameter.setCustomParam("type", nodeType);
		parameter.setCustomParam("isAll", isAll);
		parameter.setCustomParam("fromStructProject", struct);
		parameter.setCustomParam("showCompanyName", this.getPageCache().get("showCompanyName"));
		parameter.setCustomParam("customStructProject", this.getPageCache().get(KEY_STRUCT_IS_CUSTOM));
		parameter.setCaption(dimensionName + "_" + structName + previewLabelName);
		this.getView().showForm(parameter);

	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control field = (Control) evt.getSource();
		String key = field.getKey();
		switch (key) {
			case "btnok":
				// 保存 先更新当前行，再传回数据
				if (this.hasMemoryEntry()) {
					List<PermDimTreeEntryModel> memoryEntry =
							PermCommonTreeHelper.getInstance().getMemoryEntry(this.getView());
					this.getModel().beginInit();
					this.getModel().deleteEntryData("entryentity");
					this.insertEntryByModel(memoryEntry);
					this.getModel().endInit();
				}
				PermCommonTreeHelper.handleOk(this.getView());
				break;
			case "clearall":
				// Delegated to the helper.
				PermCommonTreeHelper.handleClearAll(this.getView());
				break;
			case "previewall":
				// 预览
				DynamicObjectCollection items = this.getModel().getEntryEntity("entryentity");
				List<Map<String, String>> nodes = items.stream().map(it -> {
					String structProjectId = it.getString("currentstructprojectid");
					String relyOnStructProjectId = it.getDynamicObject("currentstructproject").getString(
							"relyonstructproject.id");
					Map<String, String> map = new HashMap<>();
					map.put("nodeId", it.getString("id"));
					map.put("nodeName", it.getString("name"));
					map.put("nodeIcon",
							HRStringUtils.isNotEmpty(relyOnStructProjectId) ? "kdfont kdfont-xiangmuxingtuandui" :
									"kdfont kdfont-shitizuzhi");
					map.put("hasChildren", it.getBoolean("haschildren") ? "1" : "0");
					map.put("otSub", it.getBoolean("includesub") ? "1" : "0");
					map.put("crossOtSub", it.getBoolean("admincontainssub") ? "1" : "0");
					map.put("currentstructproject", structProjectId);
					map.put("currentstructprojectrelyon", relyOnStructProjectId);
					return map;
				}).collect(Collectors.toList());
				String controlKey = (String) this.getView().getFormShowParameter().getCustomParam("htmlControlKey");
				String selectedStructProjectId = controlKey.substring(controlKey.lastIndexOf("#") + 1);
				// Here the type is the selected project id and isAll is "1", telling the preview
				// form the list covers every row.
				this.showPreviewForm(SerializationUtils.toJsonString(nodes), selectedStructProjectId, "1");
				break;
		}
	}

	@Override
	public void treeNodeCheck(TreeNodeCheckEvent treeNodeCheckEvent) {
		// A check and an uncheck go to separate handlers.
		boolean nodeChecked = treeNodeCheckEvent.getChecked();
		if (nodeChecked) {
			// 选中
			this.checkTreeNodeHandle(treeNodeCheckEvent);
		} else {
			// 取消选中
			this.uncheckTreeNodeHandle(treeNodeCheckEvent);
		}
	}

	/**
	 * 选中处理
	 *
	 * @param treeNodeCheckEvent
	 */
	private void checkTreeNodeHandle(TreeNodeCheckEvent treeNodeCheckEvent) {
		boolean isCustomProjectStruct = HRStringUtils.equals("1", this.getPageCache().get(KEY_STRUCT_IS_CUSTOM));
		String controlKey = (String) this.getView().getFormShowParameter().getCustomParam("htmlControlKey");
		String structProjectId = controlKey.substring(controlKey.lastIndexOf("#") + 1);
		IDataModel model = this.getView().getModel();
		Long targetNodeId = Long.parseLong((String) treeNodeCheckEvent.getNodeId());
		// The form-level "cbincludesub" checkbox, not the per-row "includesub" column; it decides
		// whether descendants are added along with the node.
		boolean includeSub = (Boolean) model.getValue("cbincludesub");
		boolean showCompanyName = HRStringUtils.equals("1", this.getPageCache().get("showCompanyName"));
		List<Long> structList =
				Arrays.stream(this.getPageCache().get(KEY_STRUCT).split(",")).map(Long::parseLong).collect(
						Collectors.toList());
		// 节点传过来之前已经被勾选了
		if (includeSub &&
				PermOTLazyTreeCommonHelper.getAllChildrenCountByParentId(targetNodeId, structList,
						isCustomProjectStruct) > THRESHOLD) {
			// Reached when include-sub is on and the subtree counts more than THRESHOLD nodes
			// (5001 is refused, 5000 is allowed). The tree already shows the node as checked, so
			// it is unchecked again, an error is shown and no rows are added.
			TreeView treeView = this.getView().getControl("treeview");
			treeView.unCheckNodesWithoutChild(Collections.singletonList((String) treeNodeCheckEvent.getNodeId()));
			this.getView().showErrorNotification(ResManager.loadKDString(
					"当前选择数据量超过5000条。建议分多次授权，或使用右侧的“包含下级”功能，仅选择根节点并打开开关。默认用户具有下级组织权限。",
					"PermOTLazyTreePlugin_4", "hrmp-hrcs-formplugin", new Object[0]));
			return;
		}
		// Maps each currently checked tree node id to its isParent flag; a duplicate id keeps its
		// first value. Ids missing from the map default to false for haschildren.
		Map<String, Boolean> checkedNodeParentMap =
				(Map) ((TreeView) treeNodeCheckEvent.getSource()).getTreeState().getCheckedNodes().stream().collect(
						Collectors.toMap(it -> it.get("id").toString(), it -> it.get("isParent"), (oldValue, newValue) ->
								oldValue));
		// 给分录添加行
		DynamicObjectCollection collection = model.getEntryEntity("entryentity");
		TreeView treeView = this.getView().getControl("treeview");
		// Ids already in the grid, used to skip duplicates; it is not updated as rows are added in
		// this call.
		Set<Long> existedIds = collection.stream().map(dyno -> dyno.getLong("id")).collect(Collectors.toSet());
		// The next free row index; new rows are always appended at the end.
		int size = collection.size();
		// memory model
		PermDimTreeEntryModel entry = null;
		OrgTeamTreeBean targetOrgBean = PermOTLazyTreeCommonHelper.getAdminOrgInfoById(targetNodeId, structProjectId,
				isCustomProjectStruct, showCompanyName);
		List<PermDimTreeEntryModel> nodeList = new ArrayList<>();
		// Only a node not yet in the grid gets a row. Otherwise entry stays null, and
		// updateMemoryEntry then adds nothing to the memory list, not even the children added
		// below.
		if (!existedIds.contains(targetNodeId)) {
			model.insertEntryRow("entryentity", size);
			model.setValue("id", targetNodeId, size);
			model.setValue("name", targetOrgBean.getName(), size);
			model.setValue("number", targetOrgBean.getNumber(), size);
			model.setValue("haschildren",
					checkedNodeParentMap.getOrDefault(targetOrgBean.getId().toString(), Boolean.FALSE), size);
			model.setValue("currentotclassify", targetOrgBean.getCurrentClassify(), size);
			model.setValue("currentotclassifyid", targetOrgBean.getCurrentClassify(), size);
			model.setValue("currentstructproject", targetOrgBean.getStructProject(), size);
			model.setValue("currentstructprojectid", targetOrgBean.getStructProject(), size);
			// When the org's project relies on another (non-null and non-zero id),
			// admincontainssub is forced to false for that row.
			if (null != targetOrgBean.getStructProjectRelyOn() && 0L != targetOrgBean.getStructProjectRelyOn()) {
				model.setValue("admincontainssub", false, size);
			}
			// memory model
			size++;
			entry = new PermDimTreeEntryModel();
			entry.setId(String.valueOf(targetNodeId));
			entry.setNumber(targetOrgBean.getNumber());
			entry.setName(targetOrgBean.getName());
			entry.setHaschildren(checkedNodeParentMap.getOrDefault(targetOrgBean.getId().toString(), false));
			entry.setSeq(size);
			entry.setCurrentotclassifyid(targetOrgBean.getCurrentClassify());
			entry.setCurrentstructprojectid(targetOrgBean.getStructProject());
			// memory model end
			if (null != targetOrgBean.getStructProjectRelyOn() && 0L != targetOrgBean.getStructProjectRelyOn()) {
				entry.setAdmincontainssub(false);
			}
		}
		// 包含所有下级
		if (includeSub) {
			//// 取出该组织下的所有子节点，将所有的子节点融合进collection
			List<TreeNode> treeNodes = Lists.newArrayListWithExpectedSize(16);
			// Fetches every descendant, not just the loaded ones. Each one is queued for checking
			// in the tree, while only ids missing from the grid get new rows.
			List<OrgTeamTreeBean> children = PermOTLazyTreeCommonHelper.getAllChildrenByParentId(targetNodeId,
					structList, isCustomProjectStruct, showCompanyName, this.getView());
			for (OrgTeamTreeBean orgBean : children) {
				// A placeholder node carrying only the id, which is all the check call below
				// needs.
				treeNodes.add(new TreeNode("", orgBean.getId().toString(), ""));
				// 已经存在
				if (existedIds.contains(orgBean.getId())) {
					continue;
				}
				model.insertEntryRow("entryentity", size);
				model.setValue("id", orgBean.getId(), size);
				model.setValue("name", orgBean.getName(), size);
				model.setValue("number", orgBean.getNumber(), size);
				model.setValue("haschildren", checkedNodeParentMap.getOrDefault(orgBean.getId().toString(), Boolean.FALSE),
						size);
				model.setValue("currentotclassify", orgBean.getCurrentClassify(), size);
				model.setValue("currentotclassifyid", orgBean.getCurrentClassify(), size);
				model.setValue("currentstructproject", orgBean.getStructProject(), size);
				model.setValue("currentstructprojectid", orgBean.getStructProject(), size);
				if (null != orgBean.getStructProjectRelyOn() && 0L != orgBean.getStructProjectRelyOn()) {
					model.setValue("admincontainssub", false, size);
				}
				// memory model
				PermDimTreeEntryModel item = new PermDimTreeEntryModel();
				item.setId(String.valueOf(orgBean.getId()));
				item.setNumber(orgBean.getNumber());
				item.setName(orgBean.getName());
				item.setHaschildren(checkedNodeParentMap.getOrDefault(orgBean.getId().toString(), false));
				// The child's seq is its row index, taken before size advances.
				item.setSeq(size);
				item.setCurrentotclassifyid(orgBean.getCurrentClassify());
				item.setCurrentstructprojectid(orgBean.getStructProject());
				if (null != orgBean.getStructProjectRelyOn() && 0L != orgBean.getStructProjectRelyOn()) {
					item.setAdmincontainssub(false);
				}
				nodeList.add(item);
				size++;
			}
			// Checks all descendants in one call without cascading, so nodes not yet loaded in the
			// tree are also marked.
			treeView.checkNodesWithoutChild(treeNodes);
		}
		// The memory list changes only when it already exists and the target got a new row.
		updateMemoryEntry(this.getView(), entry, includeSub, nodeList);
	}

	/**
	 * 反选处理
	 *
	 * @param treeNodeCheckEvent
	 */
	private void uncheckTreeNodeHandle(TreeNodeCheckEvent treeNodeCheckEvent) {
		boolean isCustomProjectStruct = HRStringUtils.equals("1", this.getPageCache().get(KEY_STRUCT_IS_CUSTOM));
		IDataModel model = this.getView().getModel();
		DynamicObjectCollection collection = model.getEntryEntity("entryentity");
		Long targetNodeId = Long.parseLong((String) treeNodeCheckEvent.getNodeId());
		boolean includeSub = (Boolean) model.getValue("cbincludesub");
		TreeView treeView = this.getView().getControl("treeview");
		boolean showCompanyName = HRStringUtils.equals("1", this.getPageCache().get("showCompanyName"));
		// Maps each id to its row index in the grid before anything is deleted, so all rows can be
		// removed together in one call.
		Map<Long, Integer> idIndexMap = Maps.newHashMapWithExpectedSize(collection.size());
		for (int index = 0; index < collection.size(); index++) {
			idIndexMap.put(collection.get(index).getLong("id"), index);
		}
		//// 待删除的分录行
		Set<Integer> toDeletes = Sets.newHashSetWithExpectedSize(16);
		// The target may have no row, for example after it was deleted from the grid; it is then
		// simply skipped.
		Integer index = idIndexMap.get(targetNodeId);
		if (index != null) {
			toDeletes.add(index);
		}
		Set<String> uncheckedIds = Sets.newHashSet(String.valueOf(targetNodeId));
		// 包含所有下级
		if (includeSub) {
			List<Long> structList = Arrays.stream(this.getPageCache().get(KEY_STRUCT).split(",")).map(Long::parseLong)
					.collect(Collectors.toList());
			List<OrgTeamTreeBean> children = PermOTLazyTreeCommonHelper.getAllChildrenByParentId(targetNodeId,
					structList, isCustomProjectStruct, showCompanyName, this.getView());
			for (OrgTeamTreeBean orgBean : children) {
				Integer childIndex = idIndexMap.get(orgBean.getId());
				if (childIndex != null) {
					toDeletes.add(childIndex);
				}
			}

			List<String> uncheckIds =
					children.stream().map(childBean -> childBean.getId().toString()).collect(Collectors.toList());
			// The descendants are unchecked in the tree as well; the target itself was unchecked
			// by the user.
			treeView.unCheckNodesWithoutChild(uncheckIds);
			uncheckedIds.addAll(uncheckIds);
		}
		// One batched delete; the set already drops repeated indexes.
		model.deleteEntryRows("entryentity", toDeletes.stream().mapToInt(i -> i).toArray());
		// 删除内存中的entry, also the rows an entry search hides from the grid
		if (this.hasMemoryEntry()) {
			List<PermDimTreeEntryModel> memoryEntry =
					PermCommonTreeHelper.getInstance().getMemoryEntry(this.getView());
			memoryEntry.removeIf(entry -> uncheckedIds.contains(entry.getId()));
			this.getPageCache().put("originalEntryValue", SerializationUtils.toJsonString(memoryEntry));
		}
	}

	@Override
	public void search(SearchEnterEvent evt) {
		// 搜索
		Search source = (Search) evt.getSource();
		String key = source.getKey();
		String searchText = evt.getText();
		List<Long> structProjects = Arrays.stream(this.getPageCache().get(KEY_STRUCT).split(",")).map(Long::parseLong)
				.collect(Collectors.toList());
		Map<String, String> structRelyOnMap = SerializationUtils.fromJsonString(
				this.getPageCache().get(KEY_STRUCT_RELY_ON_MAP), Map.class);
		boolean showCompanyName = HRStringUtils.equals("1", this.getPageCache().get("showCompanyName"));
		boolean isCustomProjectStruct = HRStringUtils.equals("1", this.getPageCache().get(KEY_STRUCT_IS_CUSTOM));
		// "searchap" filters the tree; any other key comes from the entry search box and filters
		// the grid.
		if (HRStringUtils.equals(key, "searchap")) {
			// 重新构建树结构插件
			TreeView treeView = this.getControl("treeview");
			// 加载时生成根节点并展开所有节点。
			Map<String, Object> treeProMap = Maps.newHashMapWithExpectedSize(1);
			treeProMap.put("cpn", Boolean.FALSE);
			this.getView().updateControlMetadata("treeview", treeProMap);
			List<Long> selectedOrgIds = PermOTLazyTreeCommonHelper.getOrgIdsByEntry(this.getView());
			// Empty text restores the normal lazy tree through loadNode, with grid rows checked
			// again.
			if (HRStringUtils.isEmpty(searchText)) {
				this.loadNode(treeView, structProjects, isCustomProjectStruct, selectedOrgIds);
			} else {
				// Non-empty text replaces the whole tree with a result tree built by the search
				// helper, already loaded to the matching depth.
				treeView.deleteAllNodes();
				TreeNode rootNode = PermLazyOTSearchTreeHelper.buildSearchedOrgTreeNode(searchText, structProjects,
						structRelyOnMap, isCustomProjectStruct, showCompanyName, this.getView());

				// 组织
				final List<TreeNode> tempFinalTreeNode = Collections.singletonList(rootNode);
				// Same extension as lazy loading, but given a one-element list; the first non-null
				// node of whichever list wins becomes the new root.
				HRPluginProxy<IRoleDimF7CustomFilterPlugin> proxy = new HRPluginProxy(null,
						IRoleDimF7CustomFilterPlugin.class,
						"kd.hr.hrcs.formplugin.web.perm.role.component.CustomCtrlPlugin#beforeF7Select", null);
				// 以不为空的返回结果作为最终结果
				List<TreeNode> treeNodeList = proxy.callReplace(
						customPlugin -> customPlugin.postProcessTreeNode(tempFinalTreeNode,
								this.getView().getFormShowParameter().getCustomParams())).stream()
						.filter(Objects::nonNull)
						.findFirst().orElse(tempFinalTreeNode);
				rootNode = treeNodeList.stream().filter(Objects::nonNull).findFirst().orElse(rootNode);
				LOGGER.info("Complete tree node post process.");

				// A null root leaves the tree empty; flatTree below also accepts null.
				if (rootNode != null) {
					treeView.addNode(rootNode);
				}
				// 展开全部
				LinkedHashMap<String, TreeNode> treeNodes = Maps.newLinkedHashMapWithExpectedSize(16);
				// 这里需要展开、加载
				flatTree(rootNode, treeNodes);
				List<TreeNode> nodes = new ArrayList<>(treeNodes.values());
				// Nodes whose id is in the grid are checked.
				List<TreeNode> selectedNodes = nodes.stream().filter(node -> selectedOrgIds.contains(Long.parseLong(
						node.getId()))).collect(Collectors.toList());
				treeView.checkNodesWithoutChild(selectedNodes);
			}
			this.getView().updateView("treeview");
		} else {
			//// 分录搜索
			DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
			// 原始分录为空则放入原始分录
			if (!hasMemoryEntry()) {
				this.getPageCache().put("originalEntryValue", SerializationUtils.toJsonString(entryEntity));
			}
			List<PermDimTreeEntryModel> memoryEntry =
					PermCommonTreeHelper.getInstance().getMemoryEntry(this.getView());
			// An empty memory list next to a non-empty grid is replaced by a fresh snapshot of the
			// grid.
			if (CollectionUtils.isEmpty(memoryEntry) && !CollectionUtils.isEmpty(entryEntity)) {
				this.getPageCache().put("originalEntryValue", SerializationUtils.toJsonString(entryEntity));
				memoryEntry = PermCommonTreeHelper.getInstance().getMemoryEntry(this.getView());
			}
			// Nothing to filter; the grid is left untouched.
			if (CollectionUtils.isEmpty(memoryEntry)) {
				//// 原始分录很可能是空的，到这里不用搜索了
				return;
			}
			// The grid is cleared and refilled from the memory list with events suppressed.
			this.getModel().beginInit();
			this.getModel().deleteEntryData("entryentity");
			List<PermDimTreeEntryModel> newValue = Lists.newArrayListWithExpectedSize(16);
			if (HRStringUtils.isEmpty(searchText)) {
				newValue.addAll(memoryEntry);
			} else {
				// Terms are split on single spaces, and a row matches when its name or number
				// contains any term. "HR 001" keeps rows whose name or number contains "HR" or
				// "001". Two spaces in a row produce an empty term, which every row contains.
				String[] searchTexts = searchText.split(" ");
				for (PermDimTreeEntryModel model : memoryEntry) {
					String name = model.getName();
					String number = model.getNumber();
					for (String text : searchTexts) {
						if (name.contains(text) || number.contains(text)) {
							newValue.add(model);
							break;
						}
					}
				}
			}
			// Matching rows are written in memory-list order, from row 0.
			this.insertEntryByModel(newValue);
			this.getModel().endInit();
			this.getView().updateView("entryentity");
		}

	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		if ("includesub".equals(name)) {
			// A row's include-sub switch is copied to the memory entry with the same id, so the
			// change survives filtering and OK.
			if (hasMemoryEntry()) {
				// 更新
				int index = this.getModel().getEntryCurrentRowIndex("entryentity");
				String id = (String) this.getModel().getValue("id", index);
				List<PermDimTreeEntryModel> memoryEntry =
						PermCommonTreeHelper.getInstance().getMemoryEntry(this.getView());
				memoryEntry.forEach(entry -> {
					if (HRStringUtils.equals(id, entry.getId())) {
						entry.setIncludesub((boolean) this.getModel().getValue("includesub", index));
					}
				});
				this.getView().getPageCache().put("originalEntryValue", SerializationUtils.toJsonString(memoryEntry));
			}
		} else if ("admincontainssub".equals(name)) {
			// Same syncing as for includesub, for the admin-contains-sub switch.
			if (hasMemoryEntry()) {
				// 更新
				int index = this.getModel().getEntryCurrentRowIndex("entryentity");
				String id = (String) this.getModel().getValue("id", index);
				List<PermDimTreeEntryModel> memoryEntry =
						PermCommonTreeHelper.getInstance().getMemoryEntry(this.getView());
				memoryEntry.forEach(entry -> {
					if (HRStringUtils.equals(id, entry.getId())) {
						entry.setAdmincontainssub((boolean) this.getModel().getValue("admincontainssub", index));
					}
				});
				this.getView().getPageCache().put("originalEntryValue", SerializationUtils.toJsonString(memoryEntry));
			}
		} else if ("showdisable".equals(name)) {
			// 显示已停用->勾选
			// 重新构建树结构插件
			List<Long> structProjects = Arrays.stream(this.getPageCache().get(KEY_STRUCT).split(",")).map(Long::parseLong)
					.collect(Collectors.toList());
			boolean isCustomProjectStruct = HRStringUtils.equals("1", this.getPageCache().get(KEY_STRUCT_IS_CUSTOM));
			List<Long> selectedOrgIds = PermOTLazyTreeCommonHelper.getOrgIdsByEntry(this.getView());
			TreeView treeView = this.getControl("treeview");
			this.loadNode(treeView, structProjects, isCustomProjectStruct, selectedOrgIds);
		}
	}

	/**
	 * 根据数据加载分录实体数据
	 *
	 * @param memoryEntry
	 */
	private void insertEntryByModel(List<PermDimTreeEntryModel> memoryEntry) {
		for (int index = 0; index < memoryEntry.size(); index++) {
			PermDimTreeEntryModel model = memoryEntry.get(index);
			this.getModel().insertEntryRow("entryentity", index);
			this.getModel().setValue("id", model.getId(), index);
			this.getModel().setValue("name", model.getName(), index);
			this.getModel().setValue("number", model.getNumber(), index);
			this.getModel().setValue("currentotclassify", model.getCurrentotclassifyid(), index);
			this.getModel().setValue("currentotclassifyid", model.getCurrentotclassifyid(), index);
			this.getModel().setValue("currentstructproject", model.getCurrentstructprojectid(), index);
			this.getModel().setValue("currentstructprojectid", model.getCurrentstructprojectid(), index);
			this.getModel().setValue("haschildren", model.isHaschildren(), index);
			this.getModel().setValue("includesub", model.isIncludesub(), index);
			this.getModel().setValue("admincontainssub", model.isAdmincontainssub(), index);
		}
	}

	/**
	 * Any non-empty cached string counts as an existing memory list, even one holding an empty
	 * JSON array.
	 */
	private boolean hasMemoryEntry() {
		return !HRStringUtils.isEmpty(this.getView().getPageCache().get("originalEntryValue"));
	}

	/**
	 * Appends a newly added target, plus its new descendants when include-sub is on, to the cached
	 * memory list. It does nothing when no memory list exists or the target already had a row.
	 */
	private void updateMemoryEntry(IFormView formView, PermDimTreeEntryModel entry, boolean includeSub,
								   List<PermDimTreeEntryModel> entries) {
		String originalEntryValue = formView.getPageCache().get("originalEntryValue");
		if (HRStringUtils.isEmpty(originalEntryValue) || (null == entry)) {
			return;
		}
		List<PermDimTreeEntryModel> memoryEntry =
				PermCommonTreeHelper.getInstance().getMemoryEntry(this.getView());
		memoryEntry.add(entry);
		if (includeSub) {
			memoryEntry.addAll(entries);
		}
		formView.getPageCache().put("originalEntryValue", SerializationUtils.toJsonString(memoryEntry));
	}

	/**
	 * Rebuilds the tree from scratch using the whole cached project list, with false as
	 * buildRootNode's second argument. It then loads the root's first level and checks the root
	 * when it is in the grid.
	 */
	private void loadNode(TreeView treeView, List<Long> structProjects, boolean isCustomProjectStruct,
						  List<Long> selectedOrgIds) {
		treeView.deleteAllNodes();
		TreeNode rootNode = PermOTLazyTreeCommonHelper.buildRootNode(structProjects, false, isCustomProjectStruct, this.getView());
		treeView.addNode(rootNode);
		treeView.focusNode(rootNode);
		treeView.expand(rootNode.getId());
		// 触发加载子节点事件
		treeView.treeNodeClick("", rootNode.getId());
		this.handleQueryTreeNodeChildren(rootNode.getId());
		if (selectedOrgIds.contains(Long.parseLong(rootNode.getId()))) {
			treeView.checkNodesWithoutChild(Lists.newArrayList(rootNode));
		}
	}
}
