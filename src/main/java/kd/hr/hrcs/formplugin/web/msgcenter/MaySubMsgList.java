/*
 * Shows, in a modal form, the message publishers that one application can subscribe to, and hands
 * the chosen one back to the form that opened it. After binding, it reads the appId, appName and
 * cloudName custom parameters, loads the business types linked to that app and then the publishers
 * whose subscription business field is empty or one of those types, and fills the entry grid. A
 * package-data listener shows the per-row operation items only for rows whose substatus is "0".
 * The "addsub" operation sends the focused row's id and the appId to the parent as JSON, but only
 * after a permission check on hrcs_msgsubscriber; otherwise it cancels the operation.
 */
package kd.hr.hrcs.formplugin.web.msgcenter;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Sets;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

public class MaySubMsgList extends HRDataBaseList {
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		// Without an appId the labels and grid stay empty; MsgSubF7TreeListPlugin always sets
		// appId, cloudName and appName when it opens this form.
		if (!getView().getFormShowParameter().getCustomParams().containsKey("appId")) {
			return;
		}
		String appId = (String) getView().getFormShowParameter().getCustomParam("appId");
		// Returns null when the app has no linked business types, and setEntry then adds no rows.
		DynamicObject[] dynamicObjects = getEntryData(appId);
		//设置应用
		String appName = (String) getView().getFormShowParameter().getCustomParam("appName");
		Label subapp = (Label) getView().getControl("subapp");
		subapp.setText(appName);
		//设置云
		String cloudName = (String) getView().getFormShowParameter().getCustomParam("cloudName");
		Label subcloud = (Label) getView().getControl("subcloud");
		subcloud.setText(cloudName);
		// 设置分录
		setEntry(dynamicObjects);
	}

	@Override
	public void initialize() {
		super.initialize();
		EntryGrid entryGrid = this.getControl("entryentity");
		// Runs for each packaged cell. It only touches items of the suboperation column and only
		// ever sets them visible, when substatus equals the string "0"; any other value leaves
		// their default visibility.
		entryGrid.addPackageDataListener(pkEvent -> {
			Object subStatus = pkEvent.getRowData().get("substatus");
			if(pkEvent.getSource() instanceof OperationColumn &&
					"suboperation".equalsIgnoreCase(((OperationColumn)pkEvent.getSource()).getKey())){
				List<OperationColItem> operationColItems = (List<OperationColItem>)pkEvent.getFormatValue();
				for(OperationColItem operationColItem : operationColItems){
					if("0".equals(subStatus)) {
						operationColItem.setVisible(true);
					}
				}
			}
		});
	}

	private DynamicObject[] getEntryData(String appId) {
		HRBaseServiceHelper appBusinessTypeHelper = new HRBaseServiceHelper("hbss_appbusinesstype");
		// Each matching hbss_appbusinesstype record points to one business type of the app, read
		// through its id.
		QFilter[] busQFilters = {new QFilter("app", "=", appId)};
		DynamicObject[] dyBusinessTypes = appBusinessTypeHelper.query("businesstype", busQFilters);
		if (dyBusinessTypes == null || dyBusinessTypes.length == 0) {
			return null;
		}
		Set<Long> businessTypeSet = Sets.newHashSetWithExpectedSize(16);
		for (DynamicObject dyBusinessType : dyBusinessTypes) {
			businessTypeSet.add(dyBusinessType.getLong("businesstype.id"));
		}
		// 查询订阅业务为空或属于该应用业务类型的消息发布
		HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_msgpublisher");
		// Matches publishers with no subscription business at all, checked both on the field
		// itself and on its fbasedataid rows. The OR with the membership filter keeps publishers
		// limited to this app's types and drops those limited only to other types.
		QFilter isNullQFilter = new QFilter("subbusfield", "=", QEmptyValue.value).or("subbusfield.fbasedataid", "=", QEmptyValue.value);
		QFilter idQFilter = new QFilter("subbusfield.fbasedataid", "in", businessTypeSet);
		QFilter[] qFilters = {isNullQFilter.or(idQFilter)};
		// These are the properties setEntry reads; subbusfield is selected but not copied into the
		// grid.
		String selectProperties = "id,number,name,publishbd,action,substatus,subbusfield";
		return helper.query(selectProperties, qFilters);
	}

	/**
	 * @param dynamicObjects 消息发布数据
	 * @Description 设置分录
	 */
	private void setEntry(DynamicObject[] dynamicObjects) {
		if (dynamicObjects == null || dynamicObjects.length == 0) {
			return;
		}
		// Rows are added with addNew to the existing entry collection; nothing is cleared first.
		DynamicObjectCollection entry = this.getModel().getEntryEntity("entryentity");
		for (DynamicObject dy : dynamicObjects) {
			DynamicObject dyEntry = entry.addNew();
			dyEntry.set("id", dy.get("id"));
			dyEntry.set("number", dy.get("number"));
			dyEntry.set("name", dy.get("name"));
			// publishbd and action are stored as their display names in the current locale; when
			// the reference is missing, the cell stays unset.
			ILocaleString localeString = dy.getLocaleString("publishbd.name");
			if (localeString != null) {
				dyEntry.set("publishbd", localeString.getLocaleValue());
			}
			ILocaleString localeStringAction = dy.getLocaleString("action.name");
			if (localeStringAction != null) {
				dyEntry.set("action", localeStringAction.getLocaleValue());
			}
			dyEntry.set("substatus", dy.get("substatus"));
		}
		// Without updateView the grid would not show the rows just added to the model.
		this.getView().updateView("entryentity");
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate op = (AbstractOperate) args.getSource();
		String operateKey = op.getOperateKey();
		if (HRStringUtils.equals(operateKey, "addsub")) {
			EntryGrid entryGrid = this.getControl("entryentity");
			// The focus row is the row whose operation column the user clicked, so entry.get(row)
			// is that publisher.
			int row = (int) entryGrid.getEntryState().getFocusRow(); //内置成员，用于存储焦点操作选中行
			DynamicObjectCollection entry = this.getModel().getEntryEntity("entryentity");
			DynamicObject dynamicObject = entry.get(row);
			// Example payload: {"appId":"<app>","id":"<publisher id>"}, parsed by
			// MsgSubF7TreeListPlugin in closedCallBack.
			Map<String, String> mapParam = new HashMap<>(16);
			mapParam.put("appId", (String) getView().getFormShowParameter().getCustomParam("appId"));
			mapParam.put("id", dynamicObject.getString("id"));
			if (validRevisePerm()) {
				getView().returnDataToParent(JSON.toJSONString(mapParam));
			} else {
				args.setCancel(true);
			}
		}
	}

	/**
	 * 权限校验
	 *
	 * @return 是否有订阅权限
	 */
	private boolean validRevisePerm() {
		// The check uses the current user and the app of this form's own show parameter, not the
		// appId custom parameter.
		long userId = RequestContext.get().getCurrUserId();
		String appId = this.getView().getFormShowParameter().getAppId();
		String entityName = "hrcs_msgsubscriber";
		// The form caption is passed to String.format for the error text.
		String caption = FormMetadataCache.getFormConfig(entityName).getCaption().getLocaleValue();
		boolean hasPermission = PermissionServiceHelper
				.checkPermission(userId, appId, entityName, "2CV55IMYJ7B/");
		if (!hasPermission) {
			this.getView().showErrorNotification(String.format(
					ResManager.loadKDString("无“订阅”权限，请联系管理员。", "MaySubMsgList_0", "hrmp-hrcs-formplugin", new Object[0]), caption));
		}
		return hasPermission;
	}

}
