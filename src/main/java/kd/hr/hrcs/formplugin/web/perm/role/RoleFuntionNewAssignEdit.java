/*
 * Backs the page for creating a new role: the user moves function nodes from a tree of all opened
 * functions into the role's own tree, edits field and data permissions, and picks admin groups for
 * the open or assign scope. Two tree utilities built in initialize drive the trees, and all
 * working state lives in the page cache, mostly through permPageCacheUtil. The add and delete
 * buttons change the role tree, then refresh the cached function list, the app ids, the assigned
 * app entities and the cloud entry card. Save reads that cached state back, builds the role and
 * scope beans from the form fields, runs the permission and completeness checks, creates the role
 * and opens it in the modify form.
 */
package kd.hr.hrcs.formplugin.web.perm.role;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.hr.hbp.common.model.perm.op.RoleAssignScopeBean;
import kd.hr.hbp.common.model.perm.op.RoleBean;
import kd.hr.hbp.common.model.perm.op.RoleContext;
import kd.hr.hbp.common.model.perm.op.RoleOpenScopeBean;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hrcs.bussiness.md.UserRoleFieldPermInfo;
import kd.hr.hrcs.bussiness.service.perm.RoleService;
import kd.hr.hrcs.bussiness.servicehelper.HRCloudServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.HRRoleFunctionPermHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.NewRoleWizardHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.SaveRoleServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.role.HRRolePermHelper;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;
import kd.hr.hrcs.bussiness.util.PermRoleDuplicateCodeUtil;
import kd.hr.hrcs.common.constants.perm.PermFormCommonUtil;
import kd.hr.hrcs.common.constants.perm.RoleDataPermModel;

/**
 * Description: 角色新指派编辑页面
 */
public class RoleFuntionNewAssignEdit extends HRDynamicFormBasePlugin implements BeforeF7SelectListener{
	
	private static final Log LOGGER = LogFactory.getLog(RoleFuntionNewAssignEdit.class);
	
	/**
	 * Keys of the data-rule and field-permission tree controls; after a delete both trees are
	 * focused back to the root node.
	 */
	private static final String TREE_DATARULE = "tree_datarule";
	
	private static final String TREE_FIELD = "tree_fieldperm";
	
    /** 
     * 快码业务数据权限规则缓存key值
     */
    private static final String DATA_RULE_CACHE = "dataRuleCache";
	
	/**
	 * Set in initialize: allFuncPermTreeUtil drives the left tree of all opened functions, and
	 * userFuncPermTreeUtil drives the role's function tree plus the field, data and view trees
	 * passed to it.
	 */
	private AllFuncPermTreeUtil allFuncPermTreeUtil = null;
	
	private UserFuncPermTreeUtil userFuncPermTreeUtil = null;
	
	private TreeView allFuncPermTreeView = null;
	
	private TreeView funcPermTreeView = null;
	
	private TreeView dataPermTreeView = null;
	
	private TreeView fieldPermTreeView = null;
	
	/**
	 * Wraps this form's page cache and holds the function lists, data and field permissions and
	 * assigned dimensions that the save reads back.
	 */
	private PermPageCacheUtil permPageCacheUtil = null;
	
	/**
	 * Sends clicks on the save and relate-check buttons to click(), and items of both entry
	 * toolbars to beforeItemClick, which blocks adding rows until an owning admin group is set.
	 */
	@Override
	public void registerListener(EventObject event) {
		super.registerListener(event);
		
		addClickListeners("btnsave");
		
		// 检查关联节点
		Button checkRelate = this.getView().getControl("checkrelate");
		checkRelate.addClickListener(this);

		Toolbar openToolbar = this.getControl("advcontoolbarap");
		openToolbar.addItemClickListener(this);
		
		Toolbar assignToolbar = this.getControl("advcontoolbarapassign");
		assignToolbar.addItemClickListener(this);
	}

	/**
	 * A change to either field-tree display option only re-renders the field tree. Setting an
	 * admin group on an open-scope row fills that row's users with the group's users, and clearing
	 * it blanks them. The assign-scope row does the same for users1 and also resets ismodifiable
	 * to 0 when cleared.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs evt) {
		super.propertyChanged(evt);
		
		String fieldKey = evt.getProperty().getName();
		
		if(HRStringUtils.equals("fieldshowsetup", fieldKey)
				|| HRStringUtils.equals("fieldshowrelated", fieldKey)) {
			userFuncPermTreeUtil.fieldTreeShowSetUp(this.getView());
			return;
		}
		
		if (HRStringUtils.equals("admingroup", fieldKey)) {
			// Only the first entry of the change set is read, so each event updates a single row.
			ChangeData changeData = evt.getChangeSet()[0];
			DynamicObject adminGroup  = (DynamicObject) changeData.getNewValue();
			int rowIndex = changeData.getRowIndex();
			if (null == adminGroup) {
				this.getModel().setValue("users", "", rowIndex);
				return;
			}
			long adminGroupId = adminGroup.getLong("id");
			this.getModel().setValue("users", HRRolePermHelper.queryAdminGrpUsers(adminGroupId), rowIndex);
		} else if (HRStringUtils.equals("admingroup1", fieldKey)) {
			ChangeData changeData = evt.getChangeSet()[0];
			DynamicObject adminGroup  = (DynamicObject) changeData.getNewValue();
			int rowIndex = changeData.getRowIndex();
			if (null == adminGroup) {
				this.getModel().setValue("users1", "", rowIndex);
				this.getModel().setValue("ismodifiable", "0", rowIndex);
				return;
			}
			long adminGroupId = adminGroup.getLong("id");
			this.getModel().setValue("users1", HRRolePermHelper.queryAdminGrpUsers(adminGroupId), rowIndex);
		}
		
	}

	/**
	 * The left tree is passed as the source and the four right-hand trees as targets, with -1 as
	 * the last argument. Listeners are attached last because addListener uses both utilities and
	 * the cache wrapper.
	 */
	@Override
	public void initialize() {
		super.initialize();
		allFuncPermTreeView = this.getControl("tree_allfunctionperm");  //左侧树：所有已开通
		funcPermTreeView = this.getControl("tree_funcperm");			//右侧树：角色已分配的功能节点
		dataPermTreeView = this.getControl(TREE_DATARULE);
		fieldPermTreeView = this.getControl(TREE_FIELD);
		TreeView viewFuncPermTreeView = this.getControl("tree_funcperm_view");

		allFuncPermTreeUtil = new AllFuncPermTreeUtil(allFuncPermTreeView, null, null);
		userFuncPermTreeUtil = new UserFuncPermTreeUtil(allFuncPermTreeView, new TreeView[]{
				funcPermTreeView,
				fieldPermTreeView,
				dataPermTreeView,
				viewFuncPermTreeView
		}, null, null, null, -1L);
		permPageCacheUtil = new PermPageCacheUtil(this.getPageCache());
		
		addListener();

	}
	
	/**
	 * Keeps the cached assigned app ids in step with the role's current function tree.
	 */
	private void updateBuCaFuncToCache() {
		updateAppIds();
	}
	
	/**
	 * Cancels the close and asks for confirmation, with callback id continue_close, when the model
	 * has changed or a custom changed flag is in the page cache.
	 */
	@Override
	public void beforeClosed(BeforeClosedEvent event) {
		IDataModel model = this.getModel();
		
		// 数据被修改过或存在自定义修改标识时提示确认
		boolean ifChanged = event.isCheckDataChange() && model.getDataChanged() || permPageCacheUtil.get("pgCache_custom_dataChanged") != null;
		if (ifChanged) {
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("continue_close", this);
			this.getView().showConfirm(ResManager.loadKDString("数据已改变，是否继续退出？", "RoleFuntionNewAssignEdit_0", "hrmp-hrcs-formplugin", new Object[0]),
					MessageBoxOptions.YesNo,confirmCallBacks);
			event.setCancel(true);
		}
	}
	
	/**
	 * Shared handling goes to PermRoleDuplicateCodeUtil first. A Yes on the doNotSave prompt then
	 * clears the cached data permission map.
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		PermRoleDuplicateCodeUtil.confirmCallBack(event, this.getView());
		
		String callBackId = event.getCallBackId();
		if(event.getResult() == MessageBoxResult.Yes && callBackId.equals("doNotSave")) {
			SaveRoleServiceHelper.clearDataPermMap(permPageCacheUtil);
		}
	}
	
	/**
	 * Save reads all cached permission state, builds the beans, and stops if the save permission
	 * is missing or data permissions are incomplete. An incomplete function permission set only
	 * shows a tip, and the save continues.
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control)evt.getSource();
		String key = control.getKey();
		if("btnsave".equals(key)) {
			// 角色保存操作
			// 获取初始所有功能节点
			Set<Map<String,String>> originalFuncPermDataSet = new HashSet<>(permPageCacheUtil.getOriginalFuncPermDataList());//从缓存数据从获取
			// 获取当前已分配的功能节点
			List<Map<String,String>> funcPermDataList = permPageCacheUtil.getFuncPermDataList();
			// 获取缓存的数据
			Map<String,RoleDataPermModel> permDataMap = permPageCacheUtil.getAllDataPerm();
			Map<String,Map<String,Object>> allHrBuCaMap = permPageCacheUtil.getAllHrBuCaMap();
			Map<String,UserRoleFieldPermInfo> fieldPermData = permPageCacheUtil.getFieldPermData();
			Set<String> assignedHrBuCaSet = permPageCacheUtil.getAssignedHrBuCaSet();
			Map<String,Map<String,String>> assignedDim = permPageCacheUtil.getAssignedDim();
			Map<String,Map<String,String>> assignedEntityBuCaFuncMap = permPageCacheUtil.getAssignedEntityBuCaFuncMap(); 
			Map<String,Map<String,Map<String,Object>>> originalHrBuCaDim = permPageCacheUtil.getOriginalHrBuCaDim();
			Map<String,Map<String,Map<String,Object>>> assignedHrBuCaDim = permPageCacheUtil.getAssignedHrBuCaDim();
			
			// The beans are built before the checks because checkPermDataComplete needs the role
			// property.
			RoleBean roleBean = assembleRoleBean();
			RoleContext roleContext = new RoleContext();
			List<RoleOpenScopeBean> roleOpenScopeBeanList = assembleRoleOpenScopeBean(roleBean);
			List<RoleAssignScopeBean> roleAssignScopeBeanList = assembleRoleAssignScopeBean(roleBean);
			
			String appId = "hrcs";
			// 检查hrcs应用权限
			Tuple<Boolean, String> checkSavePermissionResult = SaveRoleServiceHelper.checkSavePermission(appId);
			if (!checkSavePermissionResult.item1) {
				this.getView().showTipNotification(checkSavePermissionResult.item2);
				return;
			}
			
			//检查功能权限是否完整
			Tuple<Boolean, String> checkFuncPermCompleteResult = SaveRoleServiceHelper.checkFuncPermComplete(funcPermDataList, true);
			// Here item1 true means a warning to show; unlike the other checks it does not return.
			if (checkFuncPermCompleteResult.item1) {
				this.getView().showTipNotification(checkFuncPermCompleteResult.item2);
			}
			
			// 检查功能数据权限
			StringBuilder processInfo = new StringBuilder();
			// A true result stops the save. processInfo is passed in empty and is not read
			// afterwards in this method.
			if (RoleServiceHelper.checkPermDataComplete(this.getView(), roleBean.getProperty(), true, processInfo)) {
				return;
			}

			DynamicObject item = this.getModel().getDataEntity(true);
			Tuple<Boolean, String> newRoleResult = SaveRoleServiceHelper.newRoleForOp(item, appId, roleContext, roleBean,
					originalFuncPermDataSet, funcPermDataList, permDataMap, allHrBuCaMap,
					fieldPermData, assignedHrBuCaSet, assignedDim, assignedEntityBuCaFuncMap,
					originalHrBuCaDim, assignedHrBuCaDim,roleOpenScopeBeanList,roleAssignScopeBeanList);
			
			// On success the role opens in hrcs_modifyrole in a new main tab, keyed by the bean's
			// id, and this form closes. On failure item2 is shown as an error.
			if (newRoleResult.item1) {
				PermFormCommonUtil.setDataChanged(this.getModel(), true, false);
				//跳转到单据修改界面
				FormShowParameter showParameter = new FormShowParameter();
				showParameter.setFormId("hrcs_modifyrole");
				showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				showParameter.setCaption(roleBean.getName().getLocaleValue());
				showParameter.setCustomParam("roleId", roleBean.getId());
		        this.getView().showForm(showParameter);
		        this.getView().close();
			}else {
				this.getView().showErrorNotification(newRoleResult.item2);
			}
		}else if(HRStringUtils.equals(key, "checkrelate")) {
			userFuncPermTreeUtil.checkRelatePerms();
		}
	}
	
	/**
	 * Copies the header fields into a RoleBean, with the current user and time as modifier. No id
	 * is set here; the success path reads it back from the same bean after newRoleForOp.
	 */
	private RoleBean assembleRoleBean() {
        RoleBean roleBean = new RoleBean();
        roleBean.setModifier(RequestContext.get().getCurrUserId());
        roleBean.setModifyTime(new Date());
        roleBean.setNumber(this.getModel().getDataEntity().getString("number"));
        roleBean.setName(this.getModel().getDataEntity().getLocaleString("name"));
        roleBean.setType(this.getModel().getDataEntity().getString("roletype"));
	    roleBean.setGroup(this.getModel().getDataEntity().getString("group.id"));
	    roleBean.setCreateAdminGroup(this.getModel().getDataEntity().getString("createadmingrp.id"));
	    roleBean.setRemark(this.getModel().getDataEntity().getLocaleString("remark"));
        roleBean.setProperty(this.getModel().getDataEntity().getString("property"));
        roleBean.setInterSection(this.getModel().getDataEntity().getString("isintersection"));
        roleBean.setUseScope(this.getModel().getDataEntity().getString("usescope"));
		return roleBean;
	}
	
	/**
	 * Only a usescope of "2" produces open-scope beans, one per entryentity row that has an admin
	 * group; any other scope yields an empty list. For example, three rows, one with no group,
	 * give two beans.
	 */
	private List<RoleOpenScopeBean> assembleRoleOpenScopeBean(RoleBean roleBean){
		List<RoleOpenScopeBean> items = new ArrayList<>();
		if(HRStringUtils.equals("2", roleBean.getUseScope())) {
            DynamicObjectCollection collection = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            List<DynamicObject> rows = collection.stream().filter(it->it.getDynamicObject("admingroup")!=null).collect(Collectors.toList());
            for (DynamicObject dy:rows) {
            	RoleOpenScopeBean roleOpenScopeBean = new RoleOpenScopeBean();
            	roleOpenScopeBean.setAdminGroupId(dy.getLong("admingroup.id"));
            	items.add(roleOpenScopeBean);
            }
		}
		return items;
	}
	
	/**
	 * Same rule for usescope "1" on assignentryentity, with each row's ismodifiable flag carried
	 * over. A usescope value can match at most one of the two methods, so at most one list is
	 * non-empty.
	 */
	private List<RoleAssignScopeBean> assembleRoleAssignScopeBean(RoleBean roleBean){
		List<RoleAssignScopeBean> items = new ArrayList<>();
		if(HRStringUtils.equals("1", roleBean.getUseScope())) {
            DynamicObjectCollection collection = this.getModel().getDataEntity(true).getDynamicObjectCollection("assignentryentity");
            List<DynamicObject> rows = collection.stream().filter(it->it.getDynamicObject("admingroup1")!=null).collect(Collectors.toList());
            for (DynamicObject dy:rows) {
            	RoleAssignScopeBean roleAssignScopeBean = new RoleAssignScopeBean();
            	roleAssignScopeBean.setAdminGroupId(dy.getLong("admingroup1.id"));
            	roleAssignScopeBean.setModifiable(dy.getBoolean("ismodifiable"));
            	items.add(roleAssignScopeBean);
            }
		}
		return items;
	}
    /**
     * 添加相关监听
     */
    private void addListener() {
    	allFuncPermTreeUtil.initListener();
    	userFuncPermTreeUtil.initListener();
    	//左侧树：向右级联节点
        Button btnAddNode = this.getControl("btn_addnode");
        btnAddNode.addClickListener(new ClickListener() {
			public void click(EventObject evt) {
				// Add path order: move the nodes, cache the new function list, recompute app ids,
				// record assigned app entities for them, rebuild the cloud card, then flag the
				// function change. showCloudEntryCard reads the cached list, so updatePermDataList
				// has to come before it.
				userFuncPermTreeUtil.addFuncPermNode(null);
            	updatePermDataList();
        		updateBuCaFuncToCache();
				RoleServiceHelper.setAssignedAppEntity(getAppIds(), userFuncPermTreeUtil.getNodeMap(), permPageCacheUtil);
				showCloudEntryCard();
				RoleServiceHelper.markFunctionChanged(getView());
			}
        });
        
        Button btnDelNode = this.getControl("btn_delnode");
        btnDelNode.addClickListener(this.getDeleteListener());
        
        Search search = this.getControl("searchap");
        // An empty search rebuilds the full left tree and drops the search-mode flag. Any text
        // sets the flag and filters the left tree by the text over all HR cloud ids, with an empty
        // second argument.
        search.addEnterListener(searchEnterEvt -> {
            String searchText = searchEnterEvt.getText();
			if (StringUtils.isEmpty(searchText)) {
				refreshLeftTree();

				// 清除搜索模式标识
				permPageCacheUtil.remove("isSearchMode");
				getView().updateView("tree_allfunctionperm");
			} else {
				// 进入搜索模式
				permPageCacheUtil.put("isSearchMode", "true");

				List<String> cloudIds = new ArrayList<>(HRCloudServiceHelper.getAllHRCloudId());
				allFuncPermTreeUtil.searchAllFuncPermTreeByText(searchText, "", cloudIds);
			}
        });
        
        userFuncPermTreeUtil.initTreeViewCtrl(this.getView(), permPageCacheUtil, funcPermTreeView);
        
        // All three admin-group fields route to beforeF7Select, which narrows their lists.
        BasedataEdit createAdminGrp = this.getView().getControl("createadmingrp");
        createAdminGrp.addBeforeF7SelectListener(this);
        
        BasedataEdit openAdminGrp = this.getView().getControl("admingroup");
        openAdminGrp.addBeforeF7SelectListener(this);
        
        BasedataEdit assignAdminGrp = this.getView().getControl("admingroup1");
        assignAdminGrp.addBeforeF7SelectListener(this);
    }
    

	/**
	 * Adding a row to either scope entry is cancelled, with a tip shown for 3000 ms, while no
	 * owning admin group is set.
	 */
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		String itemKey = evt.getItemKey();
		if (HRStringUtils.equals("newentry", itemKey)||HRStringUtils.equals("newassignentry", itemKey)) {
			DynamicObject createAdminGrp = this.getModel().getDataEntity().getDynamicObject("createadmingrp");
			if (null == createAdminGrp) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择所属管理员组。", "RoleFuntionNewAssignEdit_19", "hrmp-hrcs-formplugin", new Object[0]),
						3000);
				evt.setCancel(true);
			}
		} 
	}

	/**
	 * The owning-group field lists only the current user's admin groups. Row fields use
	 * buildAdminGroupFilter on the form data and leave out groups already picked in the same
	 * entry. For example, rows holding groups 5 and 7 exclude both from the next pick, including
	 * the row's own current value.
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		String name = evt.getProperty().getName();
		ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		if (HRStringUtils.equals("createadmingrp", name))  {
			Set<Long> userAdminGroups = HRRolePermHelper.queryUserAdminGroups(RequestContext.get().getCurrUserId());
			QFilter filter = new QFilter("id", "in", userAdminGroups);
			listShowParameter.getListFilterParameter().setFilter(filter);
		 } else if (HRStringUtils.equals("admingroup", name)) {
			QFilter filter = HRRolePermHelper.buildAdminGroupFilter(dataEntity);
			Set<Long> selectedIds = dataEntity.getDynamicObjectCollection("entryentity").stream()
					.filter(it->it.getDynamicObject("admingroup")!=null)
					.map(it->it.getLong("admingroup.id")).collect(Collectors.toSet());
			// The not-in clause is added only when there are ids, so an empty set never reaches
			// the filter.
			if (selectedIds.size() > 0) {
				filter.and("id", "not in", selectedIds);
			}
			listShowParameter.getListFilterParameter().setFilter(filter);
		} else if (HRStringUtils.equals("admingroup1", name)) {
			QFilter filter = HRRolePermHelper.buildAdminGroupFilter(dataEntity);
			Set<Long> selectedIds = dataEntity.getDynamicObjectCollection("assignentryentity").stream()
					.filter(it->it.getDynamicObject("admingroup1")!=null)
					.map(it->it.getLong("admingroup1.id")).collect(Collectors.toSet());
			if (selectedIds.size() > 0) {
				filter.and("id", "not in", selectedIds);
			}
			listShowParameter.getListFilterParameter().setFilter(filter);
		} 
	}
	
	/**
	 * Adds related nodes to the node map for the cached function list, then derives the assigned
	 * BuCa functions per cloud from the node and parent maps. The card is filled with that map,
	 * and the same map is stored in the cache. The cached function list must be current before
	 * this runs.
	 */
	private void showCloudEntryCard() {
		//新增的时候要把相关节点也添加进去
    	Map<String, Map<String, String>> parentMap = userFuncPermTreeUtil.getParentMap();
    	Map<String, Map<String, String>> nodeMap = userFuncPermTreeUtil.getNodeMap();
    	NewRoleWizardHelper.addRelatedNodeMap(nodeMap, parentMap, permPageCacheUtil.getFuncPermDataList());
        
        Map<String, Set<String>> assignedCloudBuCaFunc = HRRoleFunctionPermHelper.reloadAssignedBuCaFunc(nodeMap, parentMap, permPageCacheUtil);
        RoleServiceHelper.fillCloudEntryCard(this.getView(), assignedCloudBuCaFunc, permPageCacheUtil, parentMap);
        permPageCacheUtil.updateAssignedBuCaFunc(assignedCloudBuCaFunc);
	}
	
	/**
	 * Stores the app ids under assignedAppIds through a separate HRPageCache on the view, not
	 * through permPageCacheUtil.
	 */
	private void updateAppIds() {
		Set<String> appSet = getAppIds();
        HRPageCache pageCache = new HRPageCache(this.getView());
        pageCache.put("assignedAppIds", appSet);
	}
	
	/**
	 * With nothing checked, the delete path logs and returns. Otherwise the caches are pruned
	 * first, while the node map still lists the deleted nodes' children. Then the nodes are
	 * removed and app ids, assigned entities, the function list and the cloud card are refreshed.
	 */
	private ClickListener getDeleteListener() {
		return new ClickListener() {
			public void click(EventObject evt) {
				LOGGER.info("Start delete tree node.");
				List<Map<String, Object>> ids = funcPermTreeView.getTreeState().getCheckedNodes(); //获取选中功能节点
				if (CollectionUtils.isEmpty(ids)) {
					LOGGER.info("Checked nodes is empty.");
					return;
				}
				// 清除仅删除的功能节点对应的字段权限、数据规则缓存数据
				clearCache(ids);
				userFuncPermTreeUtil.removeFuncPermNode(permPageCacheUtil,ids);
        		updateBuCaFuncToCache();
				RoleServiceHelper.markFunctionChanged(getView());
				Set<String> appIds = getAppIds();
				LOGGER.info("Got app ids: {}.", appIds);
				RoleServiceHelper.setAssignedAppEntity(appIds, userFuncPermTreeUtil.getNodeMap(), permPageCacheUtil);
				updatePermDataList();
				showCloudEntryCard();
				LOGGER.info("Finish delete tree node.");
			}
		};
	}
	
	/**
	 * 获取角色分配字段权限缓存数据
	 */
	private Map getFieldPermInfoFromCache() {
		// A missing cache entry yields an empty map presized for 16, so this never returns null,
		// unlike getDataRuleInfoFromCache.
		String jsonStr = permPageCacheUtil.get("fieldPermCache");
		return HRStringUtils.isEmpty(jsonStr) ? Maps.newHashMapWithExpectedSize(16) : 
				SerializationUtils.fromJsonString(jsonStr, Map.class);
	}
	
	/**
	 * Returns without change when both caches are empty. Otherwise each checked id is pruned by
	 * node type, and the maps are written back as JSON. Both permission trees are refocused on the
	 * root node and the field list entry is emptied.
	 */
	private void clearCache(List<Map<String, Object>> ids) {
		Map fieldPermMap = getFieldPermInfoFromCache();
        Map<String, String> dataRuleMap = getDataRuleInfoFromCache();
        
        if(CollectionUtils.isEmpty(fieldPermMap) && CollectionUtils.isEmpty(dataRuleMap)) {
            return;
        }
        
        for (Map<String, Object> map : ids) {
			String nodeId = (String) map.get("id");
			// A checked root node replaces both maps with empty ones, wiping every field and data
			// rule entry. Later ids still run against these fresh maps, where removals find
			// nothing.
			if (nodeId.equals("root#FIRST")) {
				fieldPermMap = new HashMap<>(16);
				dataRuleMap = new HashMap<>(16);
				continue;
			}
			handleNodeType(nodeId, fieldPermMap, dataRuleMap);
		}

		// 删除节点后focus根节点
		TreeNode rootNode = new TreeNode("", "root#FIRST", "");
		dataPermTreeView.focusNode(rootNode);
		fieldPermTreeView.focusNode(rootNode);
		getModel().deleteEntryData("list_fieldperm");

		permPageCacheUtil.put("fieldPermCache", SerializationUtils.toJsonString(fieldPermMap));
		permPageCacheUtil.put(DATA_RULE_CACHE, SerializationUtils.toJsonString(dataRuleMap));
	}
	
	/**
     * 获取快码业务数据权限规则缓存数据
     */
    private Map<String, String> getDataRuleInfoFromCache() {
        // On a missing key this seeds "{}" and returns null for this call; later calls parse the
        // seeded empty object.
        String allDataRuleJsonStr = this.getPageCache().get(DATA_RULE_CACHE);
        if (StringUtils.isEmpty(allDataRuleJsonStr)) {
            this.getPageCache().put(DATA_RULE_CACHE, "{}");
            return null;
        }
        return SerializationUtils.fromJsonString(allDataRuleJsonStr, Map.class);
    }
    
    private void handleNodeType(String nodeId, Map fieldPermMap, Map<String, String> dataPermMap) {
		Map<String, Map<String, String>> nodeMap = userFuncPermTreeUtil.getNodeMap();
		// The type is the suffix from the first '#', so "...#app" goes to removeAppCache and
		// unknown suffixes are ignored. Every id must contain '#', because substring starts at its
		// index.
		String nodeType = nodeId.substring(nodeId.indexOf('#'));
		switch(nodeType) {
			case "#entity":
				removeEntityCache(fieldPermMap, dataPermMap, nodeId);
				break;
			case "#app":
				removeAppCache(fieldPermMap, dataPermMap, nodeId, nodeMap);
				break;
			case "#cloud":
				removeCloudCache(fieldPermMap, dataPermMap, nodeId, nodeMap);
				break;
			default:
				break;
		}
	}
    
    private void removeEntityCache(Map fieldPermMap, Map<String, String> dataPermMap, String nodeId) {
    	// The key is the text between the first '|' and the first '#'. Field entries store its two
    	// '@' parts swapped, while data rule entries store it as is. For "x|A@B#entity", the field
    	// entry B@A and the rule entry A@B are removed.
    	String cacheKey = nodeId.substring(nodeId.indexOf('|') + 1, nodeId.indexOf('#'));
        if (!CollectionUtils.isEmpty(fieldPermMap)) {
        	String[] numberAndAppId = cacheKey.split("@");
            fieldPermMap.remove(numberAndAppId[1] + '@' + numberAndAppId[0]);
        }
        if (!CollectionUtils.isEmpty(dataPermMap)) {
            dataPermMap.remove(cacheKey);
        }
    }
    
    private void removeAppCache(Map fieldPermMap, Map<String, String> dataPermMap, String nodeId, 
    		Map<String, Map<String, String>> nodeMap) {
    	if (CollectionUtils.isEmpty(nodeMap)) {
    		return;
    	}
    	// Each child id of the app node in the node map is pruned as an entity; an app with no
    	// entry does nothing.
    	Optional.ofNullable(nodeMap.get(nodeId))
    		.ifPresent(childMap -> {
    			childMap.keySet().forEach(key -> {
    				removeEntityCache(fieldPermMap, dataPermMap, key);
    			});
    		});
    }
    
    private void removeCloudCache(Map fieldPermMap, Map<String, String> dataPermMap, String nodeId, 
    		Map<String, Map<String, String>> nodeMap) {
    	if (CollectionUtils.isEmpty(nodeMap)) {
    		return;
    	}
    	// Walks two levels, from cloud to app ids and then from each app to its child ids, pruning
    	// each leaf as an entity. A level with no entry is skipped.
    	Map<String, String> appMap = nodeMap.get(nodeId);
    	if (CollectionUtils.isEmpty(appMap)) {
    		return;
    	}
    	for (String appNodeId : appMap.keySet()) {
    		Optional.ofNullable(nodeMap.get(appNodeId))
    			.ifPresent(childMap -> {
    				childMap.keySet().forEach(key -> {
    					removeEntityCache(fieldPermMap, dataPermMap, key);
    				});
    			});
    	}
    }
	
	@Override
	public void afterCreateNewData(EventObject evt) {
		// Loads the org dimension, builds the left tree from scratch, and initialises the right
		// tree before any defaults are set.
		RoleService.getOrgDimension(this.getView());

		this.refreshLeftTree();
		userFuncPermTreeUtil.initRightTree();
		
		// 默认选中第一个所属管理员组
		Set<Long> userAdminGroups = HRRolePermHelper.queryUserAdminGroups(RequestContext.get().getCurrUserId());
		// The default owning group is whichever group the set's iterator returns first, not one
		// picked by any order here. With no groups the field stays empty, and row adds are then
		// blocked.
		if (userAdminGroups.size() > 0) {
			this.getModel().setValue("createadmingrp", userAdminGroups.iterator().next());
		}
		
	}

	private void refreshLeftTree() {
		// 刷新左侧树
		this.refreshAllFuncTreeView();
	}
	
	private void refreshAllFuncTreeView() {
		// The control is emptied before initTree(true) rebuilds it, so old nodes are gone before
		// the new ones load.
		this.allFuncPermTreeView.deleteAllNodes();
		this.allFuncPermTreeUtil.initTree(true);
	}
	
	/**
	 * @Description 返回应用id集合
	 * @return java.util.Set<java.lang.String>
	 */
	private Set<String> getAppIds(){
		// Collects the distinct appId values of the current function data; an entry without appId
		// adds a null element.
		List<Map<String, String>> dataLists = userFuncPermTreeUtil.getCurPermDataAll();	//刷新所有功能权限数据
		Set<String> appIds = dataLists.stream()
				.map(data-> data.get("appId"))
				.collect(Collectors.toSet());
		return appIds;
	}
	
	private void updatePermDataList() {
		// 刷新所有功能权限数据
		List<Map<String, String>> funcPermDataList = userFuncPermTreeUtil.getCurPermDataAll();
        permPageCacheUtil.updateFuncPermDataList(funcPermDataList);
	}
}
