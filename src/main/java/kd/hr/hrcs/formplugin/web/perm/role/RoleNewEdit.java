/*
 * Drives the add and edit form for a role: it fills defaults when a record is created, reacts to
 * edits of the group, name and number fields, and narrows the group picker. On creation it sets
 * the role type and draws a number from the coding rule for "perm_role", locking the number field
 * when a number comes back. It also applies any group the opener passed in the "groupId" custom
 * parameter. Field edits route through propertyChanged, which checks name and number against
 * existing roles and copies the chosen group into a label field. The page cache keeps the role
 * property after binding and is cleared when the page is released.
 */
package kd.hr.hrcs.formplugin.web.perm.role;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FieldTip;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.SaveRoleServiceHelper;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;

/**
 * @description 角色体系-新增/编辑界面
 */
public class RoleNewEdit extends HRDataBaseEdit implements BeforeF7SelectListener {

	// 属性
	private static final String CB_PROPERTY = "property";
	// 角色类型标签
	private static final String LBL_ROLETYPE = "lblroletype";
	// 角色类型
	private static final String ROLETYPE = "roletype";
	// 角色分组
	private static final String GROUP = "group";
	// 分割线
	private static final String LBL_SEPARATOR = "lbl_separator";
	// 角色分组标签
	public static final String LBL_GROUP = "lblgroup";
	/**
	 * Page cache key under which afterBindData stores the property field as a string.
	 */
	public static final String ROLE_PROPERTY = "roleProperty";
	/**
	 * Role type default written to every new record, stored in this comma-wrapped form.
	 */
	public static final String ROLE_TYPE_EMPLOYEE = ",1,";

	@Override
	public void initialize() {
		// Runs before data binding and leaves setup of the role type multi-select combo to the
		// role service helper.
		RoleServiceHelper.initRoleTypeMulCombo(this.getView());
	}

	@Override
	public void propertyChanged(PropertyChangedArgs args) {
		super.propertyChanged(args);
		String fieldKey = args.getProperty().getName();
		switch (fieldKey) {
			case GROUP:
				setGroup();
				break;
			case "name":
				handleNameChanged();
				SaveRoleServiceHelper.setNameLabel(this.getView(), args);
				break;
			case "number":
				handleNumberChanged();
				SaveRoleServiceHelper.setNumberLabel(this.getView(), args);
				break;
			default:
				break;
		}
		// Every change, including ones to fields not handled above, marks the model as modified.
		this.getModel().setDataChanged(true);
	}

	private void handleNumberChanged() {
		String number = (String) this.getModel().getValue("number");
		// A blank number is normalised to null and skips the duplicate check; the setValue below
		// fires propertyChanged again, and the null number takes this same early return, so there
		// is no loop.
		if (HRStringUtils.isEmpty(number)) {
			this.getModel().setValue("number", null);
			return;
		}
		// 角色编码已存在提示校验
		String msg = ResManager.loadKDString("角色编码已存在。", "RoleNewEdit_0", "hrmp-hrcs-formplugin");
		FieldTip tip;
		// A tip is built and shown in both branches, so a valid number replaces an earlier error
		// tip on the field.
		if (RoleServiceHelper.checkNumberExist(null, number)) {
			tip = RoleServiceHelper.showValidatTip(this.getView(), false, msg, "number");
		} else {
			tip = RoleServiceHelper.showValidatTip(this.getView(), true, null, "number");
		}
		this.getView().showFieldTip(tip);
	}

	/**
	 * 处理角色名称字段变更
	 */
	private void handleNameChanged() {
		OrmLocaleValue name = (OrmLocaleValue) this.getModel().getValue("name");
		// Only the text for the current locale is tested; when it is blank, the name is cleared
		// and no duplicate check runs.
		if (HRStringUtils.isEmpty(name.getLocaleValue())) {
			this.getModel().setValue("name", null);
			return;
		}
		// 角色名称已存在提示校验
		String msg = getRoleNameExistMsg();
		FieldTip tip;
		if (RoleServiceHelper.checkNameExist(null, name.getLocaleValue())) {
			tip = RoleServiceHelper.showValidatTip(this.getView(), true, null, "name");
		} else {
			tip = RoleServiceHelper.showValidatTip(this.getView(), false, msg, "name");
		}
		this.getView().showFieldTip(tip);
	}

	private String getRoleNameExistMsg() {
		return ResManager.loadKDString("角色名称已存在。", "RoleNewEdit_1", "hrmp-hrcs-formplugin");
	}

	/**
	 * 设置角色分组
	 */
	private void setGroup() {
		// Keeps the label field and the separator in step with the group: picking a group shows
		// the separator and copies its id, and clearing the group hides the separator and nulls
		// the label.
		DynamicObject group = this.getModel().getDataEntity().getDynamicObject(GROUP);
		if (Objects.nonNull(group)) {
			this.getView().setVisible(Boolean.TRUE, new String[] { LBL_SEPARATOR });
			this.getModel().setValue(LBL_GROUP, group.get("id"));
		} else {
			this.getView().setVisible(Boolean.FALSE, new String[] { LBL_SEPARATOR });
			this.getModel().setValue(LBL_GROUP, null);
		}
	}

	@Override
	public void afterBindData(EventObject eventObject) {
		super.afterBindData(eventObject);
		
		Object roleType =  this.getModel().getValue(ROLETYPE);
		// 角色类型隐藏
		if(Objects.isNull(roleType) ||
				HRStringUtils.isEmpty(roleType.toString())) {
			this.getView().setVisible(Boolean.FALSE, new String[] { LBL_ROLETYPE });
		}
		// Saved after binding, so the cached string is the property value of the record just
		// loaded.
		getPageCache().put(ROLE_PROPERTY,
				getModel().getValue(CB_PROPERTY).toString());
	}

	@Override
	public void afterCreateNewData(EventObject evt) {
		// 设置默认值 角色类型
		this.getModel().setValue(ROLETYPE, ROLE_TYPE_EMPLOYEE);
		// 按编码规则生成编码，有编码时编码字段不可编辑
		String number = getNextNumber();
		// An empty result means the coding rule produced no number, so the field stays editable
		// for manual entry.
		if (HRStringUtils.isNotEmpty(number)) {
			this.getModel().setValue("number", number);
			this.getView().setEnable(Boolean.FALSE, new String[] { "number" });
		} else {
			this.getView().setEnable(Boolean.TRUE, new String[] { "number" });
		}
		String groupId = (String) this.getView().getFormShowParameter().getCustomParam("groupId");
		// The value "0" is handled like a missing parameter: the group stays empty and the
		// separator stays hidden.
		if (HRStringUtils.isNotEmpty(groupId) && !HRStringUtils.equals("0", groupId)) {
			this.getModel().setValue(GROUP, groupId);
			// Called directly after the group is set, so the label and separator match the preset
			// group.
			this.setGroup();
		} else {
			this.getView().setVisible(Boolean.FALSE, new String[] { LBL_SEPARATOR });
		}
		// 初始化名称
		this.getModel().setValue("name", "");
	}

	@Override
	public void registerListener(EventObject eventObject) {
		super.registerListener(eventObject);
		// Assumes the group control is a base data field; the listener routes the group picker
		// through beforeF7Select.
		BasedataEdit fieldEdit = this.getView().getControl(GROUP);
		fieldEdit.addBeforeF7SelectListener(this);
	}

	/**
	 * 产生或读取一个编码到编码字段
	 * 
	 * @param isGetMode true 获取下一个编码，false 读取编码
	 * @return 编码
	 */
	private String generateNumber(boolean isGetMode) {
		// 业务对象标识
		String entityId = "perm_role";
		// 通过实体获得基础服务
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityId);
		// 创建一个空的的动态对象
		DynamicObject permRoleDy = serviceHelper.generateEmptyDynamicObject();
		// 获得编码规则
		CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(entityId, permRoleDy, null);
		// 获得下一个编码
		if (isGetMode) {
			// Takes the next number from the rule; the other branch only reads the number the rule
			// would assign.
			return CodeRuleServiceHelper.getNumber(codeRule, permRoleDy);
		}
		// 读取将被赋给动态对象的编码
		return CodeRuleServiceHelper.readNumber(codeRule, permRoleDy);
	}

	private String getNextNumber() {
		// Always uses get mode, so each new record takes the next number from the rule.
		return generateNumber(true);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		String fieldKey = event.getProperty().getName();
		if (HRStringUtils.equals(fieldKey, GROUP)) {
			HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_rolegrp");
			// A non-null id matches every role group row, so ids ends up holding all existing
			// group ids.
			QFilter[] filters = new QFilter[] { new QFilter("id", "is not null", null) };
			DynamicObject[] roleGrps = helper.query(filters);
			List<String> ids = Lists.newArrayListWithExpectedSize(roleGrps.length);
			for (DynamicObject roleGrp : roleGrps) {
				ids.add(roleGrp.getString("id"));
			}
			QFilter idFilter = new QFilter("id", "in", ids);
			ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
			// The id filter is added to the list's existing filters rather than replacing them; if
			// no groups exist, the "in" list is empty.
			showParameter.getListFilterParameter().getQFilters().add(idFilter);
		}
	}

	public void pageRelease(EventObject e) {
		// Clears the cached controls tied to this view when the page closes.
		new PermPageCacheUtil(this.getView(), false).clearControl();
	}

}
