/*
 * Lets a user choose which admin groups make up the range of a dynamic authorization scheme, whose
 * id arrives as the authSchemeId custom parameter. On open, the scheme's stored
 * hrcs_dynaschemerange records are loaded into the entryentity grid, and their group ids are
 * cached before the admin group tree is built. Checking or unchecking tree nodes adds or removes
 * grid rows. The donothing operation removes the current row and unchecks its node, and the search
 * box steps through matching tree nodes. Save is gated by a permission check and then replaces
 * every stored range of the scheme with the grid's rows.
 */
package kd.hr.hrcs.formplugin.web.perm.dyna;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hrcs.bussiness.service.esign.util.ESignDBServiceUtil;
import kd.hr.hrcs.bussiness.service.perm.hradmin.HRAdminGroupService;
import kd.hr.hrcs.common.constants.perm.HRPermCommonUtil;

/**
 * @Description : 设置管理员范围表单插件
 */
@ExcludeFromJacocoGeneratedReport
public class SetOpenRangePlugin extends HRDynamicFormBasePlugin implements TreeNodeCheckListener, SearchEnterListener {
	private static final Log logger = LogFactory.getLog(SetOpenRangePlugin.class);
	private static final String TREE_ADMIN_GROUP = "treeview";
	private static final String SEARCH_ADMIN_GROUP = "searchap";
	private static final String FIELD_ADMIN_GROUP = "admingroup";
	private static final String FIELD_INCLUDE_SUB = "includesub";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		Search search = this.getControl(SEARCH_ADMIN_GROUP);
		search.addEnterListener(this);
		TreeView treeview = this.getControl(TREE_ADMIN_GROUP);
		treeview.addTreeNodeCheckListener(this);
	}
	
	@Override
	public void afterCreateNewData(EventObject evt) {
		TreeNode root = null;
		try {
			// The ids are cached under toCheckNodeIds before the tree is initialised with the same
			// page cache. Any failure, such as a missing authSchemeId, lands in the catch below,
			// which shows the message and logs it so the form still opens.
			List<Long> toCheckNodeIds = fillAssignAdminRange();
			this.getPageCache().put("toCheckNodeIds", SerializationUtils.toJsonString(toCheckNodeIds));
			TreeView treeView = this.getControl(TREE_ADMIN_GROUP);
			root = HRAdminGroupService.initAdminGroupTreeForScheme(treeView, this.getView().getPageCache());
			treeView.focusNode(root);
		} catch (Exception ex) {
			this.getView().showErrorNotification(ex.getMessage());
			logger.error(ex);
		}
	}
	
	/**
	 * 填充已经分配给该方案的管理员范围
	 */
	private List<Long> fillAssignAdminRange() {
		// The custom param must be a non-null Long, since the cast and unboxing throw otherwise;
		// that exception is caught in afterCreateNewData.
		long authSchemeId = (Long) this.getView().getFormShowParameter().getCustomParam("authSchemeId");
		HRBaseServiceHelper adminRangeHelper = new HRBaseServiceHelper("hrcs_dynaschemerange");
		DynamicObject[] adminRangeArr = adminRangeHelper.queryOriginalArray(FIELD_ADMIN_GROUP + ".id," + FIELD_INCLUDE_SUB,
				new QFilter[] { new QFilter("scheme", "=", authSchemeId) });
		List<Long> toCheckNodeIds = Lists.newArrayListWithExpectedSize(adminRangeArr.length);
		// With no stored ranges the grid is left untouched and an empty list is returned.
		if (adminRangeArr.length <= 0) {
			return toCheckNodeIds;
		}

		// Each row carries the group id and its include-subordinates flag, in the column order
		// declared here.
		TableValueSetter setter = new TableValueSetter(new String[] { FIELD_ADMIN_GROUP, FIELD_INCLUDE_SUB });
		for (DynamicObject adminRange : adminRangeArr) {
			long adminGroupId = adminRange.getLong(FIELD_ADMIN_GROUP + ".id");
			setter.addRow(new Object[] { adminGroupId, adminRange.getBoolean(FIELD_INCLUDE_SUB) });
			toCheckNodeIds.add(adminGroupId);
		}

		// The rows are created between beginInit and endInit, so the batch load runs in init mode;
		// batchCreateNewEntryRow is reached through AbstractFormDataModel, hence the cast.
		this.getModel().beginInit();
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		model.batchCreateNewEntryRow("entryentity", setter);
		this.getModel().endInit();

		return toCheckNodeIds;
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate formOperate = (FormOperate) args.getSource();
		String operateKey = formOperate.getOperateKey();
		// Only save is gated. The current user needs the listed permission item on hrcs_dynascheme
		// for the app number derived from the show parameter. Without it the save is cancelled
		// with a tip, so the save branch of afterDoOperation never persists anything.
		if (HRStringUtils.equals("save", operateKey)) {
			boolean hasRight = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
					HRPermCommonUtil.getAppNumberFormShowParam(this.getView().getFormShowParameter(),
							"hrcs"),
					"hrcs_dynascheme", "3WETX3ZXS3EC");
			if (!hasRight) {
				this.getView().showTipNotification(ResManager.loadKDString("无“动态授权方案”的“设置管理员范围”权限，请联系管理员。",
						"SetOpenRangePlugin_3", "hrmp-hrcs-formplugin", new Object[] {}));
				args.setCancel(true);
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		String operateKey = evt.getOperateKey();
		// Removes the grid's current row and unchecks the matching tree node so the two stay in
		// step. The row's admingroup must be set, because its id is read directly.
		if (HRStringUtils.equals("donothing", operateKey)) {
			int index = this.getModel().getEntryCurrentRowIndex("entryentity");
			DynamicObject adminGroup = (DynamicObject) this.getModel().getValue(FIELD_ADMIN_GROUP, index);
			String adminGroupId = adminGroup.getString("id");
			TreeView treeView = this.getControl(TREE_ADMIN_GROUP);
			treeView.uncheckNode(adminGroupId);
			this.getModel().deleteEntryRow("entryentity", index);
		} else if (HRStringUtils.equals("save", operateKey)) {
			// Save replaces rather than merges. Each grid row becomes a new hrcs_dynaschemerange
			// record, all existing records of the scheme are deleted, and then the new ones are
			// saved. An empty grid therefore clears the scheme's whole range.
			long authSchemeId = (Long) this.getView().getFormShowParameter().getCustomParam("authSchemeId");
			DynamicObjectCollection collection = getModel().getEntryEntity("entryentity");
			HRBaseServiceHelper adminRangeHelper = new HRBaseServiceHelper("hrcs_dynaschemerange");
			List<DynamicObject> toSaveRange = Lists.newArrayListWithExpectedSize(collection.size());
			for (DynamicObject row : collection) {
				DynamicObject dynamicObject = adminRangeHelper.generateEmptyDynamicObject();
				dynamicObject.set("scheme", authSchemeId);
				dynamicObject.set(FIELD_ADMIN_GROUP, row.getLong(FIELD_ADMIN_GROUP + ".id"));
				dynamicObject.set(FIELD_INCLUDE_SUB, row.getBoolean(FIELD_INCLUDE_SUB));
				toSaveRange.add(dynamicObject);
			}

			// 清除旧的数据
			adminRangeHelper.deleteByFilter(new QFilter[] { new QFilter("scheme", "=", authSchemeId) });
			adminRangeHelper.save(toSaveRange.toArray(new DynamicObject[0]));

			// 写入操作日志-设置管理员范围
			MultiLangEnumBridge opName = new MultiLangEnumBridge("设置管理员范围", "SetOpenRangePlugin_1", "hrmp-hrcs-formplugin");
			MultiLangEnumBridge descBridge = new MultiLangEnumBridge("分配授权方案管理员范围成功", "SetOpenRangePlugin_2", "hrmp-hrcs-formplugin");
			// Reached only after both delete and save have returned, so the log entry follows a
			// completed replacement.
			ESignDBServiceUtil.writeOpLog("hrcs_dynaschemerange", "15NPDX/GJFOO", "SetOpenRange", opName, descBridge);
		}
	}

	@Override
	public void search(SearchEnterEvent see) {
		IPageCache pageCache = this.getView().getPageCache();
		TreeView tv = (TreeView) this.getView().getControl(TREE_ADMIN_GROUP);
		String searchText = see.getText();
		if (StringUtils.isNotEmpty(searchText)) {
			String lastSearchText = pageCache.get("lastSearchText");
			if (searchText.equals(lastSearchText)) {
				String searchResultStr = pageCache.get("searchResult");
				if (StringUtils.isNotEmpty(searchResultStr)) {
					List<String[]> searchResult = SerializationUtils.fromJsonStringToList(searchResultStr, String[].class);
					// searchIndex holds the next hit to show. Example with three hits: the first
					// search shows hit 0 and stores 1, and repeats show hits 1 and 2 and store 2
					// and 3. The next repeat finds 3 equal to the size, resets to 0 and shows hit
					// 0 again.
					int searchIndex = Integer.parseInt(pageCache.get("searchIndex"));
					if (searchIndex == searchResult.size()) {
						searchIndex = 0;
					}
					String[] searchInfo = searchResult.get(searchIndex);
					TreeNode treeNode = new TreeNode();
					treeNode.setId(searchInfo[1]);
					treeNode.setParentid(searchInfo[2]);
					pageCache.put("searchIndex", searchIndex + 1 + "");
					tv.focusNode(treeNode);
					tv.treeNodeClick(treeNode.getParentid(), treeNode.getId());
				} else {
					this.getView().showTipNotification(ResManager.loadKDString("找不到对应查询结果。", "AdminGroupTreeListPlugin_13",
							"bos-permission-formplugin", new Object[] {}));
				}
			} else {
				// Matching uses String.contains, so it is a case-sensitive substring test.
				List<String[]> treeNodeInfos = SerializationUtils.fromJsonStringToList(pageCache.get("treeNodeInfos"), String[].class);

				List<String[]> searchResult = new ArrayList<>(treeNodeInfos.size());
				for (String[] treeNodeInfo : treeNodeInfos) {
					if (treeNodeInfo[0].contains(searchText)) {
						searchResult.add(treeNodeInfo);
					}
				}
				if (CollectionUtils.isEmpty(searchResult)) {
					this.getView().showTipNotification(ResManager.loadKDString("找不到对应查询结果。", "AdminGroupTreeListPlugin_13",
							"bos-permission-formplugin", new Object[] {}));
				} else {
					// Results and the text are cached only when something matched, so a failed
					// text is searched from scratch each time it is entered.
					pageCache.put("searchResult", SerializationUtils.toJsonString(searchResult));
					pageCache.put("lastSearchText", searchText);
					String[] searchInfo = searchResult.get(0);
					TreeNode treeNode = new TreeNode();
					treeNode.setId(searchInfo[1]);
					treeNode.setParentid(searchInfo[2]);
					pageCache.put("searchIndex", "1");
					tv.focusNode(treeNode);
					tv.treeNodeClick(treeNode.getParentid(), treeNode.getId());
				}
			}
		}
	}

	@Override
	public void treeNodeCheck(TreeNodeCheckEvent evt) {
		IDataModel model = this.getView().getModel();
		boolean checked = evt.getChecked();
		long adminGroupId = Long.parseLong((String) evt.getNodeId());
		int entryRowCount = model.getEntryRowCount("entryentity");
		if (checked) {
			model.insertEntryRow("entryentity", entryRowCount);
			model.setValue(FIELD_ADMIN_GROUP, adminGroupId, entryRowCount);
		} else {
			DynamicObjectCollection collection = model.getEntryEntity("entryentity");
			Optional<DynamicObject> toDeleteRow = collection.stream()
					.filter(it -> it.getLong(FIELD_ADMIN_GROUP + ".id") == adminGroupId).findFirst();
			toDeleteRow.ifPresent((dynamicObject) -> {
				// seq is 1-based while deleteEntryRow takes a 0-based index, so a row with seq 3
				// is deleted at index 2.
				model.deleteEntryRow("entryentity", dynamicObject.getInt("seq") - 1);
			});
		}
	}
}
