/*
 * Adds behaviour to the list of user-role assignments (hrcs_userrolerelat) produced by dynamic
 * authorization schemes. Hyperlinks on the scheme or role code open the scheme form or the role
 * details. The cancelassign operation checks the selection and a permission, asks for confirmation
 * and caches the selected ids; confirmCallBack then reads those ids to cancel the assignments and
 * log the cancellation. List rows and the person F7 are narrowed by viewable schemes and, for
 * users whose minimum admin group level is 3 or more, by the organisations of their admin groups.
 */
package kd.hr.hrcs.formplugin.web.perm.dyna;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.perm.UserRoleAssignParam;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.hrcs.bussiness.service.perm.common.RoleCancelAssignService;
import kd.hr.hrcs.bussiness.servicehelper.perm.HRPermServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.dyna.DynaAuthSchemeServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.log.RoleAssignLogBussinessHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.role.HRRolePermHelper;
import kd.hr.hrcs.common.constants.perm.HRPermCommonUtil;

/**
 * @Description : 角色分配表单列表插件
 */
@ExcludeFromJacocoGeneratedReport
public class UserRoleRelateListPlugin extends HRDataBaseList {
	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		String fieldName = args.getFieldName();
		IListView listView = (IListView) this.getView();
		// The clicked row's primary key is used to load its role and scheme before the clicked
		// field is examined.
		Object primaryKeyValue = listView.getCurrentSelectedRowInfo().getPrimaryKeyValue();
		HRBaseServiceHelper userRoleRelatHelper = new HRBaseServiceHelper("hrcs_userrolerelat");
		DynamicObject userRoleRelate = userRoleRelatHelper.queryOriginalOne("role.id,role.name,scheme.id", primaryKeyValue);
		if (HRStringUtils.equals("scheme_number", fieldName)) {
			// 点击动态授权方案编码，打开详情页面
			BaseShowParameter parameter = new BaseShowParameter();
			parameter.setFormId("hrcs_dynascheme");
			parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			long schemeId = userRoleRelate.getLong("scheme.id");
			// 标记从超链接进入
			parameter.setCustomParam("hyperEnter", "1");
			// The page id is built from the scheme id, so each scheme always gets the same page
			// id. The form opens read-only in a new main tab.
			parameter.setPageId("scheme-hypelink-" + schemeId);
			parameter.setPkId(schemeId);
			parameter.setStatus(OperationStatus.VIEW);
			this.getView().showForm(parameter);
		} else if (HRStringUtils.equals("role_number", fieldName)) {
			// 点击系统角色编码，打开角色页面
			String roleId = userRoleRelate.getString("role.id");
			String name = userRoleRelate.getString("role.name");
			DynaAuthSchemeServiceHelper.showRoleDetails(roleId, name, this.getView(), true);
		}

		// Cancelled for every field, so the list's default hyperlink handling never runs; fields
		// other than the two codes do nothing.
		args.setCancel(true);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate formOperate = (FormOperate) args.getSource();
		String operateKey = formOperate.getOperateKey();
		if (HRStringUtils.equals("cancelassign", operateKey)) {
			ListSelectedRowCollection listSelectedData = args.getListSelectedData();
			// An empty selection stops the operation before the permission check runs.
			if (listSelectedData.size() <= 0) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择要取消的分配记录。", "UserRoleRelateListPlugin_1", "hrmp-hrcs-formplugin", new Object[] {}));
				args.setCancel(true);
				return;
			}

			// Checks the user's permission item on hrcs_rolequery for the app number derived from
			// the show parameter; without it the operation is cancelled with an error.
			boolean hasRight = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
					HRPermCommonUtil.getAppNumberFormShowParam(this.getView().getFormShowParameter(),
							"hrcs"),
					"hrcs_rolequery", "80513208000000ac");

			if (!hasRight) {
				this.getView().showErrorNotification(ResManager.loadKDString("您无权进行角色管理中的“分配”操作。",
						"UserRoleRelateListPlugin_2", "hrmp-hrcs-formplugin", new Object[] {}));
				args.setCancel(true);
				return;
			}

			// 弹窗确认
			this.getView().showConfirm(ResManager.loadKDString("取消后将无法恢复，确定要取消吗？", "UserRoleRelateListPlugin_3",
					"hrmp-hrcs-formplugin", new Object[] {}), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("cancelAssign", this));
			// The selected ids are cached under userRoleRelateIds, because confirmCallBack only
			// receives the dialog result and callback id, not the selection.
			Object[] primaryKeyValues = listSelectedData.getPrimaryKeyValues();
			this.getPageCache().put("userRoleRelateIds", SerializationUtils.toJsonString(primaryKeyValues));
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
		MessageBoxResult result = evt.getResult();
		String callBackId = evt.getCallBackId();
		// 取消分配
		if (HRStringUtils.equals("cancelAssign", callBackId) && MessageBoxResult.Yes.equals(result)) {
			String userRoleRelateIdStr = this.getPageCache().get("userRoleRelateIds");
			List<Long> userRoleRelateIds = SerializationUtils.fromJsonString(userRoleRelateIdStr, List.class);
			// Log parameters are gathered before the cancel call so they describe the assignments
			// as they were. They are saved afterwards under the dynaPermScheme_cancel type.
			ArrayList<UserRoleAssignParam> permLogParams = RoleAssignLogBussinessHelper.getUserRoleAssignParams(new HashSet<>(userRoleRelateIds));
			RoleCancelAssignService.roleCancelAssign(userRoleRelateIds);
			// 写入日志
			RoleAssignLogBussinessHelper.savePermLogs(permLogParams, "dynaPermScheme_cancel");
			
			// 清空选择并立即刷新明细列表
			IListView view = (IListView) this.getView();
			view.clearSelection();
			view.refresh();
		}
	}

	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		super.filterContainerBeforeF7Select(args);
		String fieldName = args.getFieldName();
		if (HRStringUtils.equals("permfile.username", fieldName)) {
			// 获取当前用户管理等级，等级不大于2时不做过滤
			long level = HRPermServiceHelper.getUserGroupMinLevel();
			if (level <= 2) {
				return;
			}

			// 管理员仅能选择可管理组织下的人员
			QFilter filter = new QFilter("org.id", "in", queryAdminVisibleOrgs());
			args.addCustomQFilter(filter);
		}
	}
	
	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		// 传入schemeNumber参数时按方案编码过滤
		super.filterContainerInit(args);
		List<FilterColumn> fastFilterColumns = args.getFastFilterColumns();	
		String schemeNumber = (String) this.getView().getFormShowParameter().getCustomParam("schemeNumber");
		if (HRStringUtils.isNotEmpty(schemeNumber)) {
			// The extra fast filter on scheme.number is preset to the passed code, so the list
			// opens narrowed to that scheme.
			FilterColumn filterColumn = new FilterColumn("scheme.number");
			filterColumn.setCaption(new LocaleString(ResManager.loadKDString("方案编码", "UserRoleRelateListPlugin_4", "hrmp-hrcs-formplugin", new Object[] {})));
			filterColumn.setDefaultValue(schemeNumber);
			fastFilterColumns.add(filterColumn);
		}
	}
	
	@Override
	public void setFilter(SetFilterEvent evt) {
		// 仅查询当前用户可查看的方案
		QFilter permFilter = new QFilter("scheme.boid", "in", DynaAuthSchemeServiceHelper.queryViewableSchemes());

		// 获取当前用户管理等级
		long level = HRPermServiceHelper.getUserGroupMinLevel();
		// Levels 3 and up widen the result rather than narrow it: a row passes if its scheme is
		// viewable or its person's organisation belongs to the user's admin groups. Lower levels
		// see only rows of viewable schemes.
		if (level >= 3) {
			// 管理员还可查看可管理组织下人员的分配
			permFilter = permFilter.or(new QFilter("permfile.org.id", "in", queryAdminVisibleOrgs()));
		}

		evt.getCustomQFilters().add(permFilter);
	}
	
	/**
	 * 查询当前用户所属管理群下的组织，用于过滤人员
	 */
	private Set<Long> queryAdminVisibleOrgs() {
		// 当前用户拥有的所有管理群
		HRBaseServiceHelper adminGroupFileHelper = new HRBaseServiceHelper("hrcs_admingroupfile");
		// Returns organisation ids: the org of every hrcs_admingroupfile row whose admingroup is
		// one of the user's groups, with duplicates collapsed by the set.
		Set<Long> userAdminGroups = HRRolePermHelper.queryUserAdminGroups();
		DynamicObjectCollection adFileColl = adminGroupFileHelper.queryOriginalCollection("org", 
		new QFilter[] {new QFilter("admingroup", "in", userAdminGroups)});
		Set<Long> orgs = adFileColl.stream().map(it-> it.getLong("org")).collect(Collectors.toSet());
		
		return orgs;
	}
}
