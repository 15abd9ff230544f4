/*
 * Drives a step-by-step wizard that creates a role. Binding hides the previous and save buttons
 * and the role info panel, and disables the wizard bar so that steps change only through the
 * buttons. On Next, step "3" first checks the cached data permission rules; next() then validates
 * the base info, name and number uniqueness and permission data before it advances and refreshes
 * the dimension card and the data permission tab. Previous steps back with no checks, and control
 * visibility is recomputed after each click unless the step 3 rule check fails.
 */
package kd.hr.hrcs.formplugin.web.perm.role;

import java.util.EventObject;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hrcs.bussiness.servicehelper.perm.NewRoleWizardHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.SaveRoleServiceHelper;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;

public class HRNewRoleWizardPlugin extends HRDynamicFormBasePlugin {

	@Override
	public void beforeBindData(EventObject evt) {
		super.beforeBindData(evt);
		this.getView().setVisible(false, "btnprev", "btnsave", "roleinfopanel");
		getView().setEnable(false, "wizardap");
	}

	@Override
	public void registerListener(EventObject evt) {
		super.registerListener(evt);
		addClickListeners("btnnext", "btnprev");
	}

	private void next() {

		// The helper returns true when validation fails, which matches the convention noted below
		// for the existence flags.
		if (NewRoleWizardHelper.checkBaseInfo(this.getView())) {
			return;
		}

		String number = (String)this.getModel().getValue("number");//编号
		OrmLocaleValue name = (OrmLocaleValue)this.getModel().getValue("name");//名字
		//检查角色名称和编码是否已存在
		HRBaseServiceHelper helper = new HRBaseServiceHelper("perm_role");
		// The name is matched only by its current locale value.
		QFilter[] filters = {
				new QFilter("name","=",name.getLocaleValue())
		};
		DynamicObjectCollection sameNameRoles = helper.queryOriginalCollection("id,name",filters);
		boolean nameExist = !sameNameRoles.isEmpty();
		boolean numberExist = RoleServiceHelper.checkNumberExist(null, number);
		//false表示可以；true表示不可用
		if(nameExist && numberExist) {
			this.getView().showTipNotification(ResManager.loadKDString("角色编码和名称已存在，请重新输入。", "HRNewRoleWizardPlugin_3", "hrmp-hrcs-formplugin", new Object[0]));
			return;
		}else if(numberExist) {
			this.getView().showTipNotification(ResManager.loadKDString("角色编码已存在。", "HRNewRoleWizardPlugin_2", "hrmp-hrcs-formplugin", new Object[0]));
			return;
		}else if(nameExist) {
			this.getView().showTipNotification(ResManager.loadKDString("角色名称已存在。", "HRNewRoleWizardPlugin_1", "hrmp-hrcs-formplugin", new Object[0]));
			return;
		}
		if (NewRoleWizardHelper.checkPermDataComplete(this.getView(),this)) {
			return;
		}

		// The step index is read after advancing, so the card and tab handlers see the new step.
		NewRoleWizardHelper.doStepAction(this.getView(), true);

		String tabIndex = this.getPageCache().get("wizardTabIndex");
		NewRoleWizardHelper.handleDimEntryCard(this.getView(), tabIndex);
		NewRoleWizardHelper.handleDataPermTab(this.getView(),tabIndex);
	}

	private void previous() {
		// Going back runs no validation.
		NewRoleWizardHelper.doStepAction(this.getView(), false);
	}

	@Override
	public void click(EventObject evt) {

		String key = ((Control) evt.getSource()).getKey();
		switch (key) {
		case "btnprev":
			previous();
			break;
		case "btnnext":
			//当前步骤为3时校验数据权限规则
			String tabIndex = this.getPageCache().get("wizardTabIndex");
			//页面中的所有数据和数据权限数据
			PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(this.getView().getPageCache());
			// Here tabIndex is still the current step, stored as a string in the page cache, so
			// the rule check runs while leaving step 3.
			if(HRStringUtils.equals("3",tabIndex)){
				Tuple<Boolean, String> checkDataRuleResult = SaveRoleServiceHelper.checkDataRule(permPageCacheUtil.getAllDataPerm(), permPageCacheUtil.getAllHrBuCaMap(), permPageCacheUtil.getFieldPermData());
				// item1 true means a rule failed and item2 holds the message; this return also
				// skips handleCtrlVisible.
				if (checkDataRuleResult.item1) {
					this.getView().showErrorNotification(checkDataRuleResult.item2);
					return;
				}
			}
			next();
			break;
		default:
			break;
		}
		// This also runs when next() returned early on a failed check, so visibility is refreshed
		// even when the step does not change.
		NewRoleWizardHelper.handleCtrlVisible(this.getView());
	}
}
