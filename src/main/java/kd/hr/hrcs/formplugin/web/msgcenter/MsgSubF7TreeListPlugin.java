/*
 * Drives a tree list whose left side is a cloud/application tree in the client control
 * hr_cloudapp_tree, and whose list is filtered by the selected applications. initializeTree builds
 * the tree, pushes it to the client and caches every app id with leafType "init". Client custom
 * events then either store the clicked node in the page cache and refresh the list, or open
 * hrcs_maysubmsglist for an app. setFilter turns the cached state into an "in" filter on
 * consumerapp. When that modal returns a choice, closedCallBack invokes "new" with the choice, and
 * beforeDoOperation swaps the default new for an add-new hrcs_msgsubscriber tab.
 */
package kd.hr.hrcs.formplugin.web.msgcenter;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRAppServiceHelper;
import kd.hr.hbp.business.servicehelper.HRCloudServiceHelper;
import kd.hr.hbp.common.constants.HRMsgBaseConstants;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.template.IHRF7TreeFilter;
import kd.hr.hrcs.bussiness.servicehelper.MsgCenterServiceHelper;

/**
 * @Description 消息中心 订阅对象树plugin
 */
public class MsgSubF7TreeListPlugin extends AbstractTreeListPlugin implements IHRF7TreeFilter,
		TreeNodeClickListener, SearchEnterListener, HRMsgBaseConstants {

	/**
	 * 初始化树
	 */
	@Override
	public void initializeTree(EventObject evt){
		//通过api设置hr_cloudapp_tree 树,支持动态增加数据
		IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
		// The client control reads the tree from the treeNodeData key of the data property.
		Map<String, TreeNode> treeNodeMap = new HashMap<>(16);
		TreeNode treeNode = buildRoot();
		treeNodeMap.put("treeNodeData",treeNode);
		proxy.setEntryProperty("hr_cloudapp_tree", "data",treeNodeMap);
		//缓存所有应用id
		Set<String> allAppIdSet = new HashSet<>(16);
		List<TreeNode> treeNodeList = treeNode.getChildren();
		if(CollectionUtils.isNotEmpty(treeNodeList)){
			for (TreeNode treeNodeCloud : treeNodeList) {
				if(treeNodeCloud != null){
					List<TreeNode> treeNodeApp = treeNodeCloud.getChildren();
					if(CollectionUtils.isNotEmpty(treeNodeApp)){
						Set<String> appIdSet = treeNodeApp.stream().map(app->app.getId()).collect(Collectors.toSet());
						allAppIdSet.addAll(appIdSet);
					}
				}
			}
		}
		// When the tree holds no apps nothing is cached, so getFilter falls back to leafType "app"
		// with no id and returns no filter.
		if(allAppIdSet.size() != 0){
			IPageCache pageCache = getView().getPageCache();
			pageCache.put("allAppIdSet", JSON.toJSONString(allAppIdSet));
			pageCache.put("leafType", "init");
		}

	}

	private TreeNode buildRoot() {
		// The cloud order from this list is reapplied to the root's children below.
		List<String> cloudIds = HRCloudServiceHelper.getAllHRCommonCloudIdsSort();
		Set<String> allAppIds = HRAppServiceHelper.getAllHRAppIds(false);
		//过滤标准订阅信息
		Set<String> appIds = MsgCenterServiceHelper.getRelationNotNullApp();
		// The intersection is taken only for a non-empty result; a null or empty set leaves every
		// HR app in the tree.
		if(appIds!=null && !appIds.isEmpty()) {
			//取交集
			allAppIds.retainAll(appIds);
		}
		TreeNode root = AppUtils.getSubsysTree(cloudIds.toArray(new String[cloudIds.size()]), allAppIds.toArray(new String[allAppIds.size()]),null, "app", true, false,true);
		if(root.getChildren()!=null) {
			// Cloud nodes are rebuilt in cloudIds order; clouds in the list without a node are
			// skipped, and nodes whose id is not in the list are dropped.
			Map<String, TreeNode> children = root.getChildren().stream().collect(Collectors.toMap(TreeNode::getId, it -> it));
			List<TreeNode> childrenList = Lists.newArrayListWithExpectedSize(cloudIds.size());
			for (String cloudId : cloudIds) {
				if (null != children.get(cloudId)) {
					childrenList.add(children.get(cloudId));
				}
			}
			root.setChildren(childrenList);
		}
		// Making the root the current node means a new tree starts at the top level.
		this.getTreeModel().setRoot(root);
        String rootId = root.getId();
        this.getTreeModel().setCurrentNodeId(rootId);
		return root;
	}

	@Override
	public void customEvent(CustomEventArgs args) {
		String eventName = args.getEventName();
		String eventArgs = args.getEventArgs();
		// Event arguments are a JSON map; the keys used are id, name, parentName, data and
		// children.
		if(HRStringUtils.isEmpty(eventArgs)){
			return;
		}
		Map<String,String> mapParam = JSON.parseObject(eventArgs, Map.class);
		if("clickIcon".equals(eventName)){
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("hrcs_maysubmsglist");
			showParameter.setStatus(OperationStatus.EDIT);
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			// The clicked app node's id becomes appId, and its parent cloud's name becomes
			// cloudName.
			showParameter.setCustomParam("appId",mapParam.get("id"));
			showParameter.setCustomParam("cloudName",mapParam.get("parentName"));
			showParameter.setCustomParam("appName",mapParam.get("name"));
			showParameter.setHasRight(true);
			// The action id here must match the one tested in closedCallBack.
			showParameter.setCloseCallBack(new CloseCallBack(this,"openmaysubmsglist"));
			this.getView().showForm(showParameter);
		}else if("clickTreeNode".equals(eventName)){
			BillList billList = (BillList) this.getControl("billlistap");
			// The cache has to be written before refresh, because refresh fires setFilter, which
			// reads these keys.
			this.getView().getPageCache().put("id",mapParam.get("id"));
			this.getView().getPageCache().put("leafType",mapParam.get("data"));
			this.getView().getPageCache().put("childrenAppId",mapParam.get("children"));
			billList.refresh();
		}
	}

	@Override
	public void initTreeToolbar(EventObject evt){
		super.initTreeToolbar(evt);
		//隐藏节点新增、修改、删除按钮
        this.getView().setVisible(Boolean.FALSE, new String[] { "btnnew", "btnedit","btndel" });
	}

	/**
	 * 设置过滤器, 在刷新列表，切换树之前会触发该事件
	 */
	@Override
	public void setFilter(SetFilterEvent evt){
		QFilter customFilter = getFilter();
		if(customFilter != null) {
			evt.addCustomQFilter(customFilter);
		}
	}

	private QFilter getFilter() {
		// "app" means a leaf app node, "init" is the state set at initialization, and any other
		// value is a parent node whose app ids come from the children JSON.
		String leafType = this.getView().getPageCache().get("leafType");
		if(StringUtils.isEmpty(leafType)){
			leafType = "app";
		}
		Set<String> appIds = new HashSet<>(16);
		String id = this.getView().getPageCache().get("id");
		String childrenAppId = this.getView().getPageCache().get("childrenAppId");
		//app,点击末级树节点
		if("app".equals(leafType) ){
			if(StringUtils.isNotEmpty(id)) {
				appIds.add(id);
			}
		}else if("init".equals(leafType)){
			String allAppIdSetStr = this.getView().getPageCache().get("allAppIdSet");
			if(StringUtils.isNotEmpty(allAppIdSetStr)) {
				appIds.addAll((Collection<String>) JSON.parseObject(allAppIdSetStr,Set.class));
			}
		}else{
			//子节点应用id放入appIds
			if(StringUtils.isEmpty(childrenAppId)){
				// A parent node without child apps adds no custom filter, so the list is not
				// narrowed.
				return null;
			}
			appIds.addAll((Collection<String>) JSON.parseObject(childrenAppId,Set.class));
		}

		if(appIds.size() > 0) {
			// Adds the id of every bos_devportal_bizapp record whose masterid is in the set; for
			// example, {A} grows to {A, B} if record B has masterid A.
			addExpApp(appIds);
			return new QFilter(getBizAppId(), "in", appIds);
		}
		return null;
	}

	private void addExpApp(Set<String> appIds) {
		DynamicObject[] objs = BusinessDataServiceHelper.load(
				"bos_devportal_bizapp",
				"id",
				new QFilter[] { new QFilter("masterid", "in", appIds) });
		if( objs.length > 0 ){
			for (DynamicObject dynamicObject : objs) {
				appIds.add( dynamicObject.getString("id") );
			}
		}
	}

	public  String getBizAppId(){
		return "consumerapp";
	}
	public  String getCloudId(){
		return "consumercloud";
	}

	/**
	 * 前端按钮操作之前触发事件 参数中取到被执行的操作
	 * @param args 前端操作事件 参数中取到被执行的操作
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate op = (AbstractOperate) args.getSource();
		String operateKey = op.getOperateKey();
		// Only a "new" that carries subidparam, as sent from closedCallBack, is intercepted; a
		// plain new runs normally. The default operation is cancelled and replaced by opening
		// hrcs_msgsubscriber in add-new status.
		if("new".equals(operateKey) && op.getOption().containsVariable("subidparam")){
			args.setCancel(true);
			//操作按钮传递过来的参数
			String subParam = op.getOption().getVariableValue("subidparam");
			BaseShowParameter baseShowParameter = new BaseShowParameter();
			baseShowParameter.setFormId("hrcs_msgsubscriber");
			baseShowParameter.setBillStatus(BillOperationStatus.ADDNEW);
			baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			Map<String,String> mapParam = JSON.parseObject(subParam, Map.class);
			baseShowParameter.getCustomParams().put("id",mapParam.get("id"));
			baseShowParameter.getCustomParams().put("appId",mapParam.get("appId"));
			this.getView().showForm(baseShowParameter);
		}
		// A fresh millisecond timestamp makes the data value differ on every refresh while reusing
		// the data property of the tree control.
		if("refresh".equals(operateKey)){
			args.setCancel(true);
			Map<String,String> refreshData = new HashMap<>(16);
			Date date =  new Date();
			refreshData.put("refresh",String.valueOf(date.getTime()));
			IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
			//刷新树
			proxy.setEntryProperty("hr_cloudapp_tree", "data",refreshData);
		}
	}

	/**
	 * 弹窗回调
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);
		if ("openmaysubmsglist".equals(event.getActionId())) {
			// The return data is the JSON string from MaySubMsgList; a null or empty value, as
			// when the modal closes without a choice, starts nothing.
			String returnData = (String)event.getReturnData();
			if(StringUtils.isNotEmpty(returnData)) {
				//设置创建新增订阅主界面参数信息
				OperateOption operateOption =  OperateOption.create();
				operateOption.setVariableValue("subidparam",returnData);
				// Going through invokeOperation sends the request into beforeDoOperation, where
				// subidparam is read.
				this.getView().invokeOperation("new", operateOption);
			}
		}
	}
}
