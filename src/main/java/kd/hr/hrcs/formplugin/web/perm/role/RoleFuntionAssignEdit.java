/*
 * Drives the role maintenance form: it loads one role's base info, its function, data and field
 * permissions and its usage scope, lets an authorised user edit them, and saves them. On creation,
 * afterCreateNewData reads the role from the database, builds the all-permissions tree and the
 * assigned-permissions tree, and writes the working permission data into the page cache through
 * PermPageCacheUtil. Tree buttons, tab switches and property changes then update that cache and
 * redraw the cards built from it. Save runs in two steps: beforeItemClick validates and can
 * cancel, then itemClick calls doSaveRole, which sends the cached data to SaveRoleServiceHelper.
 * Page cache keys such as roleId, copy, validateStatus, tabKey, roleInfo, originCreateAdminGrp,
 * hasModifyPerm and editStatus carry state between events, because the tree helpers are rebuilt in
 * initialize.
 */
package kd.hr.hrcs.formplugin.web.perm.role;

import com.google.common.collect.Lists;
import com.google.common.collect.MapDifference;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.hr.hbp.common.model.perm.op.RoleAssignScopeBean;
import kd.hr.hbp.common.model.perm.op.RoleBean;
import kd.hr.hbp.common.model.perm.op.RoleContext;
import kd.hr.hbp.common.model.perm.op.RoleOpenScopeBean;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hrcs.bussiness.md.UserRoleFieldPermInfo;
import kd.hr.hrcs.bussiness.service.perm.DimChangeCheckService;
import kd.hr.hrcs.bussiness.service.perm.PermNotifyService;
import kd.hr.hrcs.bussiness.servicehelper.HRCloudServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.HRRoleFunctionPermHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.HrbuCaControlHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.NewRoleWizardHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleDataPermHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleMemberAssignServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.SaveRoleServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.dimension.DimensionHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.role.HRRolePermHelper;
import kd.hr.hrcs.bussiness.util.FieldPermInfoJsonUtil;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;
import kd.hr.hrcs.common.constants.perm.PermFormCommonUtil;
import kd.hr.hrcs.common.constants.perm.RoleDataPermModel;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @Description: 功能权限分配
 */
@ExcludeFromJacocoGeneratedReport
public class RoleFuntionAssignEdit extends HRDynamicFormBasePlugin implements UploadListener,
    RowClickEventListener, TabSelectListener, BeforeF7SelectListener, ClickListener {

    private static final Log LOGGER = LogFactory.getLog(RoleFuntionAssignEdit.class);
    /**
     * Action id matched in closedCallBack. When the child form registered under it closes, the
     * role's base info (including number and name) is reloaded from the database and the member
     * tab is redrawn.
     */
    private static final String HRCS_MODIFYROLEINFO = "hrcs_modifyroleinfo";
    private static final String ROLE_ID = "roleId";
    private static final String TREE_FIELD = "tree_fieldperm";
    /**
     * Localized message for an empty role number, used by getNumberCheckResult. It is loaded on
     * each call rather than held in a static constant.
     */
    private String getRoleNumberEmptyMsg(){
        return ResManager.loadKDString("请输入角色编码。", "RoleModifyEdit_10", "hrmp-hrcs-formplugin", new Object[0]);
    }
    /**
     * Localized message for an empty role name, used by getNameCheckResult when the current-locale
     * value of rolename is empty.
     */
    private String getRoleNameEmptyMsg(){
        return ResManager.loadKDString("角色名称不能为空", "RoleModifyEdit_4", "hrmp-hrcs-formplugin", new Object[0]);
    }
    // 应用功能权限构造工具
    private AllFuncPermTreeUtil allFuncPermTreeUtil = null;

    // 已有权限的功能节点构造工具
    private UserFuncPermTreeUtil userFuncPermTreeUtil = null;
    /**
     * Tree controls and helpers held by this plugin instance. They are all assigned again in
     * initialize, so any state that must outlive one event is kept in the page cache through
     * permPageCacheUtil, not in these fields.
     */
    private TreeView allFuncPermTreeView = null;
    private TreeView funcPermTreeView = null;
    private PermPageCacheUtil permPageCacheUtil = null;

    /**
     * Entity key used for the modify lock, for the system-role flag, for the enable check in
     * checkRoleForBidden and for base info in updateRoleBaseInfo.
     */
    private static final String ENTITY_PERM_ROLE = "perm_role";

    /**
     * Page cache key holding "1" when the last number or name check passed and "0" when it failed.
     * afterCreateNewData starts it at "1", so an untouched role passes save. Because each check
     * overwrites it, beforeItemClick also keeps its own per-field flags.
     */
    private static final String VALIDATE_STATUS = "validateStatus";

    /**
     * Page cache marker set by handlePropertyChange just before it restores the old role property.
     * rolePropertyChanged uses it to recognise that restoring change and ignore it.
     */
    private static final String REVERT = "revert";

    /**
     * Page cache key holding the role property as it was before the latest change, so a cancelled
     * confirmation can put it back.
     */
    private static final String ROLE_PROPERTY_OLD_VALUE = "propertyOldValue";

    /**
     * Refuses to open the form when the caller passed no roleId custom parameter. The rest of the
     * plugin reads that parameter without a null check.
     */
    public void preOpenForm(PreOpenFormEventArgs evt) {
        super.preOpenForm(evt);
        Object roleIdObj = evt.getFormShowParameter().getCustomParams().get(ROLE_ID);
        if (Objects.isNull(roleIdObj)) {
            evt.setCancel(true);
            evt.setCancelMessage(ResManager.loadKDString("角色不存在", "RoleFuntionAssignEdit_15", "hrmp-hrcs-formplugin", new Object[0]));
        }
    }

    /**
     * Registers this plugin for toolbar clicks, tab switches, the checkrelate button and the F7
     * lookups on rolegroup, createadmingrp, admingroup and admingroup1. The tree buttons and the
     * search box are registered separately, in addListener.
     */
    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // 按钮侧菜单，功能权限、数据权限和功能字段权限
        Toolbar toolbar = getControl("toolbarap");
        toolbar.addItemClickListener(this);

        // Tab页控件
        final Tab tab = this.getControl("tabap");
        tab.addTabSelectListener(this);
        final BasedataEdit fieldEdit = getView().getControl("rolegroup");
        fieldEdit.addBeforeF7SelectListener(this);
        final BasedataEdit adminGrpEdit = getView().getControl("createadmingrp");
        adminGrpEdit.addBeforeF7SelectListener(this);
        final Button checkRelate = getView().getControl("checkrelate");
        checkRelate.addClickListener(this);
        final BasedataEdit openAdminGrp = getView().getControl("admingroup");
        openAdminGrp.addBeforeF7SelectListener(this);
        final BasedataEdit assignAdminGrp = getView().getControl("admingroup1");
        assignAdminGrp.addBeforeF7SelectListener(this);
    }

    @Override
    @ExcludeFromJacocoGeneratedReport
    public void closedCallBack(final ClosedCallBackEvent evt) {
        final String actionId = evt.getActionId();
        if (HRCS_MODIFYROLEINFO.equals(actionId)) {
            final String roleId = RoleServiceHelper.getRoleId(getView());
            updateRoleBaseInfo(roleId, true);
            RoleServiceHelper.showMember(getView());
        }
    }

    /**
     * Builds the tree helpers before any event uses them. userFuncPermTreeUtil shares the
     * all-permissions tree with allFuncPermTreeUtil and also drives the assigned-function tree and
     * the field tree. addListener must run last, because it calls initListener on both helpers.
     */
    @Override
    public void initialize() {
        super.initialize();
        // 应用功能权限树控件
        allFuncPermTreeView = getControl("tree_allfunctionperm");
        // 已有功能权限树控件
        funcPermTreeView = getControl("tree_funcperm");
        allFuncPermTreeUtil = new AllFuncPermTreeUtil(allFuncPermTreeView, null, null);

        final TreeView fieldPermTreeView = getControl(TREE_FIELD);
        userFuncPermTreeUtil =
            new UserFuncPermTreeUtil(allFuncPermTreeView, new TreeView[] {funcPermTreeView, fieldPermTreeView}, null,
                null, null, -1L);
        permPageCacheUtil = new PermPageCacheUtil(getPageCache());
        addListener();
    }

    /**
     * Gatekeeper for the modify and save toolbar items; each failed check cancels the click. For
     * modify, the order is: update permission, role not disabled, user may modify, role not busy,
     * lock acquired. The lock is requested last, so a click rejected earlier never holds the lock.
     */
    @Override
    @ExcludeFromJacocoGeneratedReport
    public void beforeItemClick(final BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        final String itemKey = evt.getItemKey();
        if ("modify".equals(itemKey)) {
            final Tuple<Boolean, String> checkUpdatePermissionResult = SaveRoleServiceHelper.checkUpdatePermission("hrcs");
            if (!checkUpdatePermissionResult.item1) {
                evt.setCancel(true);
                getView().showTipNotification(checkUpdatePermissionResult.item2);
                return;
            }

            // checkRoleForBidden returns true when the perm_role row has enable "0".
            if (checkRoleForBidden()) {
                getView().showTipNotification(ResManager.loadKDString("该角色已禁用，无法修改角色。", "RoleFuntionAssignEdit_26", "hrmp-hrcs-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }

            if (!checkCanModify()) {
                getView().showTipNotification(ResManager.loadKDString("您没有角色的修改权限。", "RoleFuntionAssignEdit_25", "hrmp-hrcs-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }

            // isRoleAssigning is asked with both the role id and the role's name in the current
            // locale, read from the role record rather than the form.
            final String roleId = RoleServiceHelper.getRoleId(getView());
            final DynamicObject roleName = RoleMemberAssignServiceHelper.getRoleName(roleId);
            final ILocaleString nameLocal = roleName.getLocaleString("name");
            final String name = nameLocal.getLocaleValue();
            final boolean isRoleAssigning = RoleMemberAssignServiceHelper.isRoleAssigning(roleId, name);
            if (isRoleAssigning) {
                getView().showTipNotification(ResManager.loadKDString("该角色正在修改中或者正在分配成员，不允许修改角色。", "RoleFuntionAssignEdit_18", "hrmp-hrcs-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            if (!RoleServiceHelper.handleLock(RoleServiceHelper.getRoleId(getView()), "perm_role", getView(), "modify",
                ResManager.loadKDString("该角色正在修改中或者正在分配成员，不允许修改角色。", "RoleFuntionAssignEdit_18", "hrmp-hrcs-formplugin", new Object[0]))) {
                evt.setCancel(true);
            }
        }
        else if (HRStringUtils.equals(itemKey, "btnsave")) {
            // The copy flag is the "copy" page cache value written in afterCreateNewData and reset
            // to "0" after a successful save. A copy needs copy permission; an existing role needs
            // update permission.
            final boolean isCopy = HRStringUtils.equals("1", getView().getPageCache().get("copy"));
            if (isCopy) {
                final Tuple<Boolean, String> checkCopyPermissionResult = SaveRoleServiceHelper.checkCopyPermission("hrcs");
                if (!checkCopyPermissionResult.item1) {
                    evt.setCancel(true);
                    getView().showTipNotification(checkCopyPermissionResult.item2);
                    return;
                }
            }
            else {
                final Tuple<Boolean, String> checkUpdatePermissionResult = SaveRoleServiceHelper.checkUpdatePermission("hrcs");
                if (!checkUpdatePermissionResult.item1) {
                    evt.setCancel(true);
                    getView().showTipNotification(checkUpdatePermissionResult.item2);
                    return;
                }
            }

            if (!checkCanModify()) {
                getView().showTipNotification(ResManager.loadKDString("您没有角色的修改权限。", "RoleFuntionAssignEdit_25", "hrmp-hrcs-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }

            // The number and name checks both always run, so both field tips can appear on one
            // click. Each check also overwrites validateStatus; the local flags keep the number
            // result that the name check would otherwise overwrite.
            boolean numberValidate = true;
            boolean nameValidate = true;
            // 验证编码，名称和类型是否合法
            Pair<Boolean, FieldTip> pair = getNumberCheckResult();
            if (!pair.getKey()) {
                numberValidate = false;
                getView().showFieldTip(pair.getRight());
            }
            pair = getNameCheckResult();
            if (!pair.getKey()) {
                nameValidate = false;
                getView().showFieldTip(pair.getRight());
            }
            // needValidateUseScope is written by setViewStatus as "true" or "false".
            // NewRoleWizardHelper.validateCreateAdminGrp returning true cancels the save.
            if (HRStringUtils.equals("true", getPageCache().get("needValidateUseScope"))) {
                if (NewRoleWizardHelper.validateCreateAdminGrp(getView())) {
                    evt.setCancel(true);
                }
            }

            final String validateStatus = this.getPageCache().get(VALIDATE_STATUS);
            if (!HRStringUtils.equals(validateStatus, "1") || !numberValidate || !nameValidate) {
                evt.setCancel(true);
            }
            if (HRStringUtils.equals(itemKey, "btnsave")) {
                // Last check: the role type must be present and hold no more than five non-empty
                // entries (see validateBeforeSave).
                if (!this.validateBeforeSave()) {
                    evt.setCancel(true);
                }
            }
        }
    }

    /**
     * Keeps createadmingrp editable only while the role had no creation admin group at load and
     * the affected scope entry has no admin group rows. For example, one open-scope row with a
     * group gives openRows 1 and disables the field; deleting that row gives 0 and enables it
     * again. Other operations leave the field alone.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operateKey = evt.getOperateKey();
        boolean originCreateAdminGrpExists = HRStringUtils.equals(getPageCache().get("originCreateAdminGrp"), "1");
        if (originCreateAdminGrpExists) {
            // 之前已有管理组，就不需要再控制这里的分配管理组是否可修改
            return;
        }
        int openRows = (int) getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").stream()
            .filter(it -> it.getDynamicObject("admingroup") != null).count();
        int assignRows = (int) getModel().getDataEntity(true).getDynamicObjectCollection("assignentryentity").stream()
            .filter(it -> it.getDynamicObject("admingroup1") != null).count();
        if (HRStringUtils.equals("deleteentry", operateKey) || HRStringUtils.equals("newentry", operateKey)) {
            getView().setEnable(openRows <= 0, "createadmingrp");
        } else if (HRStringUtils.equals("deleteassignentry", operateKey) || HRStringUtils.equals("newassignentry", operateKey)) {
            getView().setEnable(assignRows <= 0, "createadmingrp");
        }
    }

    @Override
    @ExcludeFromJacocoGeneratedReport
    public void itemClick(final ItemClickEvent evt) {
        super.itemClick(evt);
        final String itemKey = evt.getItemKey();
        // A role id stored in the page cache replaces the one in the show parameter. Every later
        // getRoleId lookup in this method then sees the cached id.
        final String newRoleId = this.getPageCache().get(ROLE_ID);
        if (HRStringUtils.isNotEmpty(newRoleId)) {
            this.getView().getFormShowParameter().setCustomParam(ROLE_ID, newRoleId);
        }
        // After saving, the base info is re-read without replacing number and name. The tab last
        // recorded by tabSelected is then activated again.
        if (HRStringUtils.equals("btnsave", itemKey)) {
            this.doSaveRole();
            // 角色基础信息
            final String roleId = RoleServiceHelper.getRoleId(getView());
            this.updateRoleBaseInfo(roleId, false);

            final String tabKey = permPageCacheUtil.get("tabKey");
            if (HRStringUtils.isNotEmpty(tabKey)) {
                final Tab tabAp = this.getView().getControl("tabap");
                tabAp.activeTab(tabKey);
            }
        }
        else if (HRStringUtils.equals("modify", itemKey)) {
            // 获取角色修改锁，成功后才进入编辑状态
            if (RoleServiceHelper.handleRoleModifyLock(RoleServiceHelper.getRoleId(getView()), ENTITY_PERM_ROLE, getView())) {
                // 开启编辑状态
                this.setViewStatus(false, true);
                this.getModel().setValue("viewstatus", "1");
            }
        }
        else if (HRStringUtils.equals("btnsave1", itemKey)) {
            // 取消编辑状态
            this.setViewStatus(true, true);
        }
    }

    /**
     * Only the checkrelate button is registered to this listener; its click asks the assigned-tree
     * helper to check related permissions.
     */
    @Override
    public void click(final EventObject evt) {
        super.click(evt);
        final Button source = (Button) evt.getSource();
        final String operateKey = source.getKey();
        if (HRStringUtils.equals(operateKey, "checkrelate")) {
            userFuncPermTreeUtil.checkRelatePerms();
        }
    }

    /**
     * Gathers everything the role save needs from the page cache: the original function
     * permissions (as a set, so order and duplicates do not matter), the current list, data
     * permissions, HR business-cloud maps, field permissions and the assigned dimension maps. It
     * builds the role beans from the form and sends them all in one modifyRoleForOp call. Two
     * completeness checks run first, and either can stop the save with a message.
     */
    @ExcludeFromJacocoGeneratedReport
    private void doSaveRole() {
        // A new PermPageCacheUtil over the same page cache. It hides the field of the same name
        // inside this method only.
        final PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(this.getPageCache());
        final Set<Map<String, String>> originalFuncPermDataSet =
            new HashSet<>(permPageCacheUtil.getOriginalFuncPermDataList());
        // 功能权限点
        final List<Map<String, String>> funcPermDataList = permPageCacheUtil.getFuncPermDataList();
        // 数据权限
        final Map<String, RoleDataPermModel> permDataMap = permPageCacheUtil.getAllDataPerm();
        final Map<String, Map<String, Object>> allHrBuCaMap = permPageCacheUtil.getAllHrBuCaMap();
        // 字段权限
        final Map<String, UserRoleFieldPermInfo> fieldPermData = permPageCacheUtil.getFieldPermData();

        final Set<String> assignedHrBuCaSet = permPageCacheUtil.getAssignedHrBuCaSet();
        final Map<String, Map<String, String>> assignedDim = permPageCacheUtil.getAssignedDim();
        final Map<String, Map<String, String>> assignedEntityBuCaFuncMap = permPageCacheUtil.getAssignedEntityBuCaFuncMap();
        final Map<String, Map<String, Map<String, Object>>> originalHrBuCaDim =
            permPageCacheUtil.getOriginalHrBuCaDim();
        final Map<String, Map<String, Map<String, Object>>> assignedHrBuCaDim =
            permPageCacheUtil.getAssignedHrBuCaDim();
        final RoleContext roleContext = assembleRoleContext();
        final RoleBean roleBean = assembleRoleBean(roleContext);
        final List<RoleOpenScopeBean> roleOpenScopeBeanList = assembleRoleOpenScopeBean(roleBean);
        final List<RoleAssignScopeBean> roleAssignScopeBeanList = assembleRoleAssignScopeBean(roleBean);
        // A true item1 means the function permission data is incomplete. item2 is the message
        // shown, and nothing is saved.
        final Tuple<Boolean, String> funcPermCheckResult = SaveRoleServiceHelper.checkFuncPermComplete(funcPermDataList, true);
        if (funcPermCheckResult.item1) {
            getView().showTipNotification(funcPermCheckResult.item2);
            return;
        }
        String roleProperty = roleBean.getProperty();
        final StringBuilder processInfo = new StringBuilder();
        // checkPermDataComplete returning true stops the save. It receives the role property from
        // the bean and an empty builder for its process info.
        if (RoleServiceHelper.checkPermDataComplete(this.getView(), roleProperty, true, processInfo)) {
            return;
        }
        final DynamicObject item = getModel().getDataEntity(true);
        final Tuple<Boolean, String> modifyRoleResult = SaveRoleServiceHelper.modifyRoleForOp(item,
            roleContext, roleBean, originalFuncPermDataSet, funcPermDataList, permDataMap, allHrBuCaMap, fieldPermData,
            assignedHrBuCaSet, assignedDim, assignedEntityBuCaFuncMap, originalHrBuCaDim, assignedHrBuCaDim, roleOpenScopeBeanList, roleAssignScopeBeanList);
        if (modifyRoleResult.item1) {
            this.getView().showSuccessNotification(
                ResManager.loadKDString("保存成功", "RoleFuntionAssignEdit_5", "hrmp-hrcs-formplugin", new Object[0]));
            // 保存成功后释放锁
            RoleServiceHelper.releaseLock(getView());
            // 角色修改后，通知对应的处理类进行处理 BEGIN
            notifyUser();
            // 角色修改后，通知对应的处理类进行处理 END
            SaveRoleServiceHelper.updatePermCache(getView());
            this.getView().setVisible(false, "btnsave");
            this.getView().setVisible(true, "modify");
            // 重新加载维度数据，为空时清空缓存中的维度分组
            Map<String, RoleDataPermModel> dataPermModelMap = RoleDataPermHelper.loadDimData(getView(), permPageCacheUtil);
            if (CollectionUtils.isEmpty(dataPermModelMap)) {
                Map<String, RoleDataPermModel> dataPermMap = permPageCacheUtil.getAllDataPerm();
                for (RoleDataPermModel roleDataPermModel : dataPermMap.values()) {
                    if (null != roleDataPermModel) {
                        roleDataPermModel.setDimGroupMap(new HashMap<>());
                    }
                }
                permPageCacheUtil.addAllDataPerm(dataPermMap);
            }
            // Back to view mode. copy becomes "0", so the next save updates the stored role
            // instead of copying it. tabpageap4, which a copy hides, is shown again, and the title
            // is set to the current-locale role name.
            this.setViewStatus(true, true);
            this.getModel().setValue("viewstatus", "0");
            this.getPageCache().put("copy", "0");
            getView().setVisible(true, "tabpageap4");
            getView().setFormTitle(new LocaleString(((OrmLocaleValue)getModel().getValue("rolename")).getLocaleValue()));
            // 重新加载维度数据 BEGIN
            DimensionHelper.loadRoleDimData(getView(), RoleServiceHelper.getRoleId(getView()), permPageCacheUtil);
            // 重新加载维度数据 END
        }
        else {
            // On failure the form stays in edit mode and keeps its lock. The bean is logged with
            // the service's message.
            LOGGER.info("Modify role[{}] failed with message: {}.", roleBean, modifyRoleResult.item2);
            this.getView().showErrorNotification(modifyRoleResult.item2);
        }
    }

    /**
     * Carries two page cache flags to the save service. A missing copy flag is sent as "0", so the
     * save service always receives a copy value.
     */
    private RoleContext assembleRoleContext() {
        final RoleContext roleContext = new RoleContext();
        roleContext.putString("needValidateUseScope", this.getPageCache().get("needValidateUseScope"));
        roleContext.putString("copy", Optional.ofNullable(this.getPageCache().get("copy")).orElse("0"));
        return roleContext;
    }

    /**
     * Copies the form's role fields into a RoleBean. The id is set only when not copying, so a
     * copy reaches the service without an id. The group and creation admin group are read through
     * their ".id" property paths.
     */
    private RoleBean assembleRoleBean(final RoleContext roleContext) {
        final RoleBean roleBean = new RoleBean();
        if (!HRStringUtils.equals("1", roleContext.getString("copy"))) {
            roleBean.setId(RoleServiceHelper.getRoleId(getView()));
        }
        roleBean.setModifier(RequestContext.get().getCurrUserId());
        roleBean.setModifyTime(new Date());
        roleBean.setNumber(getModel().getDataEntity().getString("rolenumber"));
        roleBean.setName(getModel().getDataEntity().getLocaleString("rolename"));
        roleBean.setType(getModel().getDataEntity().getString("roletype"));
        roleBean.setGroup(getModel().getDataEntity().getString("rolegroup.id"));
        roleBean.setCreateAdminGroup(getModel().getDataEntity().getString("createadmingrp.id"));
        roleBean.setRemark(getModel().getDataEntity().getLocaleString("roleremark"));
        roleBean.setProperty(getModel().getDataEntity().getString("roleproperty"));
        roleBean.setInterSection(getModel().getDataEntity().getString("rolecbisintersection"));
        roleBean.setUseScope(getModel().getDataEntity().getString("usescope"));
        return roleBean;
    }

    /**
     * Open-scope beans exist only for usage scope "2". Rows whose admin group is empty are
     * skipped; any other scope gives an empty list.
     */
    private List<RoleOpenScopeBean> assembleRoleOpenScopeBean(final RoleBean roleBean) {
        final List<RoleOpenScopeBean> items = new ArrayList<>();
        if (HRStringUtils.equals("2", roleBean.getUseScope())) {
            final DynamicObjectCollection collection =
                    getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            final List<DynamicObject> rows = collection.stream()
                .filter(it -> it.getDynamicObject("admingroup") != null).collect(Collectors.toList());
            for (final DynamicObject dy : rows) {
                final RoleOpenScopeBean roleOpenScopeBean = new RoleOpenScopeBean();
                roleOpenScopeBean.setAdminGroupId(dy.getLong("admingroup.id"));
                items.add(roleOpenScopeBean);
            }
        }
        return items;
    }

    /**
     * Assign-scope beans exist only for usage scope "1". Each keeps its row's admin group id and
     * ismodifiable flag; rows without a group are skipped.
     */
    private List<RoleAssignScopeBean> assembleRoleAssignScopeBean(final RoleBean roleBean) {
        final List<RoleAssignScopeBean> items = new ArrayList<>();
        if (HRStringUtils.equals("1", roleBean.getUseScope())) {
            final DynamicObjectCollection collection =
                getModel().getDataEntity(true).getDynamicObjectCollection("assignentryentity");
            final List<DynamicObject> rows = collection.stream()
                .filter(it -> it.getDynamicObject("admingroup1") != null).collect(Collectors.toList());
            for (final DynamicObject dy : rows) {
                final RoleAssignScopeBean roleAssignScopeBean = new RoleAssignScopeBean();
                roleAssignScopeBean.setAdminGroupId(dy.getLong("admingroup1.id"));
                roleAssignScopeBean.setModifiable(dy.getBoolean("ismodifiable"));
                items.add(roleAssignScopeBean);
            }
        }
        return items;
    }

    /**
     * 设置页面模型状态。
     *
     * @param isViewStatus Boolean 状态
     * @apiNote 重要提示：传入“true”，状态为查看，否则状态为编辑！
     *         这和页面状态定义的值是反的，为了处理方便这里做一层转换
     */
    private void setViewStatus(final Boolean isViewStatus, final boolean showForm) {
        LOGGER.info("setViewStatus1");
        // 设置页面布局状态
        getView().setStatus(isViewStatus ? OperationStatus.VIEW : OperationStatus.EDIT);

        getModel().setValue("fieldshowsetup", isViewStatus);
        getModel().setValue("fieldshowrelated", isViewStatus);

        getView().setVisible(!isViewStatus, new String[] {"btnsave", "btnpanel", "fieldpermbar"});

        // 设置用户的权限
        // 查看用户相同行政组织下修改权限
        LOGGER.info("setViewStatus2");
        // Modify rights come from the current user's admin groups (id to long number).
        // topAdminGroupModify compares the role's creation group long number with those.
        // masterGroup is true when the user's groups contain the creation group id; 0 stands in
        // for that id when the role has none.
        final long currUserId = RequestContext.get().getCurrUserId();
        final Map<Long, String> adminGroupInfos = HRRolePermHelper.queryUserAdminGroupInfos(currUserId);
        final Set<Long> groupIds = adminGroupInfos.keySet();
        final Set<String> longNumbers = Sets.newHashSet(adminGroupInfos.values());
        LOGGER.info("setViewStatus2");
        final String longNumber = getModel().getDataEntity().getString("createadmingrp.longnumber");
        final boolean topAdminGroupModify = HRRolePermHelper.isTopAdminGroupModify(longNumber, longNumbers);
        final DynamicObject createAdminGroup = getModel().getDataEntity().getDynamicObject("createadmingrp");
        final boolean noCreateAdminGroup = null == createAdminGroup;
        final long createAdminGroupId = noCreateAdminGroup ? 0: createAdminGroup.getLong("id");
        final boolean masterGroup = groupIds.contains(createAdminGroupId);
        // 如果是预置角色的话，则默认没有编辑权限
        final boolean isSystem = HRStringUtils.equals(this.getPageCache().get("issystem"), "1");
        // Save validates the usage scope only when the user controls the creation group: none is
        // set, the user belongs to it, or topAdminGroupModify holds. Example: no creation group
        // makes this "true".
        this.getPageCache().put("needValidateUseScope", String.valueOf(topAdminGroupModify || noCreateAdminGroup || masterGroup));
        // 勾选角色可以编辑，当创建管理组为空时，当前用户具备修改权限，否则根据前端使用范围判断是否可编辑
        final boolean hasModifyPerm = noCreateAdminGroup || masterGroup || checkHasModifyPerm(groupIds) || topAdminGroupModify;
        // The modify button shows only in view mode, only for a role not flagged as system, and
        // only with modify rights. hasModifyPerm is cached as "1" or "0" for useScopeChanged.
        getView().setVisible(isViewStatus && !isSystem && hasModifyPerm, "modify");
        getPageCache().put("hasModifyPerm", hasModifyPerm ? "1" : "0");
        LOGGER.info("setViewStatus3");
        // Leaving edit mode applies removeEditStatus to the page cache whose editStatus key
        // beforeClosed checks.
        if (isViewStatus) {
            RoleServiceHelper.removeEditStatus(getPageCache());
        }
        LOGGER.info("setViewStatus4");
        final String viewStatus = isViewStatus ? "1" : "0";
        this.getPageCache().put("viewStatus", viewStatus);
        // createadmingrp can be edited only in edit mode and only while the role has no creation
        // group. usescope and tabpageap5 follow the same control test as needValidateUseScope, and
        // usescope also needs edit mode.
        getView().setEnable(!isViewStatus && noCreateAdminGroup, "createadmingrp");
        getView().setEnable(!isViewStatus && (noCreateAdminGroup || masterGroup || topAdminGroupModify), "usescope");
        getView().setVisible(noCreateAdminGroup || masterGroup || topAdminGroupModify, "tabpageap5");

        LOGGER.info("setViewStatus5");
        NewRoleWizardHelper.showDimEntryCard(this.getView(), false, permPageCacheUtil);
        LOGGER.info("setViewStatus6");
        RoleServiceHelper.reloadDataPermContainer(this.getView(), showForm);
        LOGGER.info("setViewStatus7");

        getView().setEnable(!isViewStatus, "list_fieldperm");
        // 控制显示成员分配页签
        RoleServiceHelper.showMember(this.getView());
        LOGGER.info("setViewStatus8");
    }

    /**
     * Same rule as hasModifyPerm in setViewStatus. Here checkHasModifyPerm comes last, so its
     * database lookups are skipped when a cheaper condition already grants access.
     */
    private boolean checkCanModify() {
        // 查看用户相同行政组织下修改权限
        final long currUserId = RequestContext.get().getCurrUserId();
        final Map<Long, String> adminGroupInfos = HRRolePermHelper.queryUserAdminGroupInfos(currUserId);
        final Set<Long> groupIds = adminGroupInfos.keySet();
        final Set<String> longNumbers = Sets.newHashSet(adminGroupInfos.values());
        final String longNumber = getModel().getDataEntity().getString("createadmingrp.longnumber");
        final boolean topAdminGroupModify = HRRolePermHelper.isTopAdminGroupModify(longNumber, longNumbers);
        final DynamicObject createAdminGroup = getModel().getDataEntity().getDynamicObject("createadmingrp");
        final boolean noCreateAdminGroup = null == createAdminGroup;
        final long createAdminGroupId = noCreateAdminGroup ? 0: createAdminGroup.getLong("id");
        final boolean masterGroup = groupIds.contains(createAdminGroupId);
        return noCreateAdminGroup || masterGroup || topAdminGroupModify || checkHasModifyPerm(groupIds);
    }

    /**
     * 查看用户在角色前端使用范围是否有可编辑权限
     *
     * @param groupIds Set<Long>
     * @return boolean
     */
    @ExcludeFromJacocoGeneratedReport
    private boolean checkHasModifyPerm(final Set<Long> groupIds) {
        final DynamicObject dataEntity = this.getModel().getDataEntity();
        // 如果没有创建管理组，前端使用范围看不到
        final DynamicObject createAdminGrp = dataEntity.getDynamicObject("createadmingrp");
        if (null == createAdminGrp) {
            return true;
        }

        // 打开范围是否当前管理组
        final String newRoleId = this.getPageCache().get(ROLE_ID);
        if (HRStringUtils.isNotEmpty(newRoleId)) {
            getView().getFormShowParameter().setCustomParam(ROLE_ID, newRoleId);
        }
        final String roleId = (String) getView().getFormShowParameter().getCustomParam(ROLE_ID);
        final HRBaseServiceHelper openServiceHelper = new HRBaseServiceHelper("hrcs_roleopenscope");
        final boolean openExists = openServiceHelper
            .isExists(new QFilter[] {new QFilter("roleid.id", "=", roleId).and("admingroup", "in", groupIds)});
        if (openExists) {
            return true;
        }

        // 私有范围是否创建管理组
        final HRBaseServiceHelper roleHelper = new HRBaseServiceHelper("hrcs_role");
        final boolean privateExists = roleHelper.isExists(new QFilter[] {
            new QFilter("id", "=", roleId).and("usescope", "=", "0").and("createadmingrp", "in", groupIds)});
        if (privateExists) {
            return true;
        }

        // 分配范围是否当前管理组，并且角色可编辑
        final HRBaseServiceHelper assignHelper = new HRBaseServiceHelper("hrcs_roleassignscope");
        final boolean assignExists = assignHelper.isExists(new QFilter[] {
            new QFilter("roleid.id", "=", roleId).and("admingroup", "in", groupIds).and("ismodifiable", "=", "1")});
        return assignExists;
    }

    /**
     * Decides how widely to notify after a save, and does nothing for a copy. If the set of
     * assigned dimension ids changed, everyone is notified. Otherwise, if the intersection flag
     * changed, notification goes by data property "1". Otherwise checkDimDiff decides: a non-zero
     * result notifies everyone when the intersection flag is "1", and by data property "0" when it
     * is not.
     */
    @ExcludeFromJacocoGeneratedReport
    private void notifyUser() {
        // 复制角色不需要关心
        final boolean isCopy = HRStringUtils.equals("1", getView().getPageCache().get("copy"));
        if (isCopy) {
            return;
        }
        final String roleId = (String) getView().getFormShowParameter().getCustomParam(ROLE_ID);
        // 根据维度、角色属性和维度范围的变化通知角色相关人员
        final Set<String> originalDimIds =
            permPageCacheUtil.getOriginalHrBuCaDim().values().stream().flatMap(it -> it.keySet().stream())
                .collect(Collectors.toSet());
        final Set<String> dimIds = permPageCacheUtil.getAssignedHrBuCaDim().values().stream()
            .flatMap(it -> it.keySet().stream()).collect(Collectors.toSet());
        if (!Sets.symmetricDifference(originalDimIds, dimIds).isEmpty()) {
            LOGGER.info("Dim id is different.");
            PermNotifyService.notifyAll(roleId);
            return;
        }
        LOGGER.info("Dim id is same.");
        // roleInfo is the JSON snapshot written by updateRoleBaseInfo. originalRoleIntersection
        // was stored through String.valueOf and is compared with the current model value.
        final Map<String, String> roleInfo = (Map<String, String>) SerializationUtils
            .fromJsonString(this.getPageCache().get("roleInfo"), Map.class);
        final String originalRoleIntersection = roleInfo.get("originalRoleIntersection");
        final String roleIntersection = (String) getModel().getValue("rolecbisintersection");
        if (!originalRoleIntersection.equals(roleIntersection)) {
            PermNotifyService.notifyByDataProperty(roleId, "1");
            return;
        }
        LOGGER.info("Dim data property is same.");
        final int changeResult = DimChangeCheckService.checkDimDiff(this.getView());
        LOGGER.info("Dim data originalRoleIntersection:[{}], changeResult:[{}]",originalRoleIntersection, changeResult);
        if ("1".equals(roleIntersection)) {
            if (changeResult != 0) {
                PermNotifyService.notifyAll(roleId);
            }
        }
        else {
            if (changeResult != 0) {
                PermNotifyService.notifyByDataProperty(roleId, "0");
            }
        }
    }

    /**
     * Wires the tree helpers, the add and delete buttons and the search box. Both buttons run the
     * same refresh chain after changing the tree. Cache the app set first, because it is derived
     * from the tree. Then write the function permission list, which showCloudEntryCard reads. Then
     * redraw the dimension and data-permission cards, and mark the page edited so closing asks for
     * confirmation.
     */
    private void addListener() {
        allFuncPermTreeUtil.initListener();

        userFuncPermTreeUtil.initListener();
        // 添加功能权限点
        final Button btnAddNode = getControl("btn_addnode");
        btnAddNode.addClickListener(new ClickListener() {
            @Override
            public void click(EventObject evt) {
                userFuncPermTreeUtil.addFuncPermNode(null);
                // 缓存权限数据
                cacheAssignedData();
                // 更新功能权限
                updateFuncPermData();
                // 更新实体权限的表格面板控件
                showCloudEntryCard();
                NewRoleWizardHelper.showDimEntryCard(getView(), true, permPageCacheUtil);
                // 更新数据权限表格面板控件
                RoleServiceHelper.reloadDataPermContainer(getView());
                RoleServiceHelper.setEditStatus(getPageCache());
            }
        });

        // 删除功能权限点
        final Button btnDelNode = getControl("btn_delnode");
        btnDelNode.addClickListener(new ClickListener() {
            @Override
            public void click(final EventObject evt) {
                // Nothing happens when no node is checked. The field cache is cleaned before
                // removeFuncPermNode, so its getNodeMap lookup happens before the tree changes.
                final List<Map<String, Object>> ids = funcPermTreeView.getTreeState().getCheckedNodes();
                if (CollectionUtils.isEmpty(ids)) {
                    return;
                }
                // 功能权限树移除节点时，同步清除已选中的关联字段缓存
                clearSelectedFieldCache(ids);
                userFuncPermTreeUtil.removeFuncPermNode(permPageCacheUtil ,ids);
                // 缓存权限数据
                cacheAssignedData();
                // 更新功能权限
                updateFuncPermData();
                // 更新实体权限的表格面板控件
                showCloudEntryCard();
                NewRoleWizardHelper.showDimEntryCard(getView(), true, permPageCacheUtil);
                // 更新数据权限表格面板控件
                RoleServiceHelper.reloadDataPermContainer(getView());
                RoleServiceHelper.setEditStatus(getPageCache());
            }
        });

        final Search search = this.getControl("searchap");
        // Empty search text rebuilds the full tree and leaves search mode. Any other text sets
        // isSearchMode and searches the tree across every HR cloud id.
        search.addEnterListener(searchEnterEvt -> {
            String searchText = searchEnterEvt.getText();
            if (HRStringUtils.isEmpty(searchText)) {
                this.refreshAllFuncTreeView();
                permPageCacheUtil.remove("isSearchMode");
                this.getView().updateView("tree_allfunctionperm");
                return;
            }

            permPageCacheUtil.put("isSearchMode", "true");
            List<String> cloudIds = Arrays.asList(HRCloudServiceHelper.getAllHRCloudId().toArray(new String[0]));
            allFuncPermTreeUtil.searchAllFuncPermTreeByText(searchText, "", cloudIds);
        });

        userFuncPermTreeUtil.initTreeViewCtrl(getView(), permPageCacheUtil, funcPermTreeView);
    }

    /**
     * Blanks field permissions that belong to the function nodes being removed. A node id's last
     * '#' segment is its type. FIRST clears every entry. cloud collects the part before '#' of
     * each child app key in the helper's node map. app takes the first segment. entity takes the
     * text between '|' and '@'. Field permission keys split on '@' into app and entity.
     */
    private void clearSelectedFieldCache(List<Map<String, Object>> removeIds) {
        if (CollectionUtils.isEmpty(removeIds)) {
            return;
        }
        String jsonStr = getPageCache().get("fieldPermCache");
        if (StringUtils.isEmpty(jsonStr)) {
            return;
        }
        Map<String, UserRoleFieldPermInfo> fieldPermInfoMap = FieldPermInfoJsonUtil.fromJsonStr(jsonStr);
        boolean isClearAll = false;
        Set<String> toRemoveApps = Sets.newHashSetWithExpectedSize(16);
        Set<String> toRemoveEntitys = Sets.newHashSetWithExpectedSize(16);
        for (Map<String, Object> map : removeIds) {
            String nodeId = (String)map.get("id");
            String[] nodeIdArr = nodeId.split("#");
            // Example: a node id "a1#app" has type "app" and adds "a1" to the apps to remove. A
            // field key "a1@e1" then matches on its first part.
            String nodeType = nodeIdArr[nodeIdArr.length - 1];
            if (HRStringUtils.equals(nodeType, "FIRST")) {
                isClearAll = true;
                break;
            }
            if (HRStringUtils.equals(nodeType, "cloud")) {
                // 选择了云节点的删除
                Map<String, Map<String, String>> nodeMap = userFuncPermTreeUtil.getNodeMap();
                Map<String, String> subAppMap = nodeMap.get(nodeId);
                for (String appKey : subAppMap.keySet()) {
                    toRemoveApps.add(appKey.split("#")[0]);
                }
            }
            else if (HRStringUtils.equals(nodeType, "app")) {
                // 选择了应用节点删除
                toRemoveApps.add(nodeIdArr[0]);
            }
            else if (HRStringUtils.equals(nodeType, "entity")) {
                // 选择了具体实体的删除
                String entityNumber = nodeId.substring(nodeId.indexOf('|') + 1, nodeId.indexOf('@'));
                toRemoveEntitys.add(entityNumber);
            }
        }
        Set<String> toRemoveFieldPermKeys = Sets.newHashSetWithExpectedSize(16);
        for (Map.Entry<String, UserRoleFieldPermInfo> entry : fieldPermInfoMap.entrySet()) {
            String fieldPermKey = entry.getKey();
            String[] fieldPermKeys = fieldPermKey.split("@");
            if (!isClearAll && !toRemoveApps.contains(fieldPermKeys[0])
                && !toRemoveEntitys.contains(fieldPermKeys[1])) {
                continue;
            }
            toRemoveFieldPermKeys.add(fieldPermKey);
        }
        // Matched entries stay in the map but are given the empty flag and an empty list. The
        // whole map is then written back to fieldPermCache as JSON.
        for (String removeKey : toRemoveFieldPermKeys) {
            fieldPermInfoMap.get(removeKey).setEmptyFlag(true);
            fieldPermInfoMap.get(removeKey).setFieldPermModelList(Lists.newLinkedList());
        }
        getPageCache().put("fieldPermCache", SerializationUtils.toJsonString(fieldPermInfoMap));
    }

    /**
     * The new HashMap copies are shallow. addRelatedNodeMap can add keys without touching the
     * helper's top-level maps, but the inner maps are still shared. The recalculated
     * cloud/business-function map fills the entry card and is then stored in the cache.
     */
    private void showCloudEntryCard() {
        // 更新权限分配云信息卡片
        // 复制nodeMap，避免修改工具类中的节点数据
        final Map<String, Map<String, String>> nodeMap = new HashMap<>(userFuncPermTreeUtil.getNodeMap());
        final Map<String, Map<String, String>> parentMap = new HashMap<>(userFuncPermTreeUtil.getParentMap());
        NewRoleWizardHelper.addRelatedNodeMap(nodeMap, parentMap, permPageCacheUtil.getFuncPermDataList());
        final Map<String, Set<String>> assignedCloudBuCaFunc =
            HRRoleFunctionPermHelper.reloadAssignedBuCaFunc(nodeMap, parentMap, permPageCacheUtil);
        LOGGER.info("Reload assigned with nodeMap:【{}】 and assignedCloudBuCaFunc: 【{}】.", nodeMap, assignedCloudBuCaFunc);
        RoleServiceHelper.fillCloudEntryCard(getView(), assignedCloudBuCaFunc, permPageCacheUtil, parentMap);
        permPageCacheUtil.updateAssignedBuCaFunc(assignedCloudBuCaFunc);
    }

    /**
     * Loads the form once per page. The copy flag and the role id come from the show parameter or
     * the cache. validateStatus starts at "1". Then: base info, the full tree, the role's assigned
     * tree, the cached app set, cloud control, the initial function list and its original snapshot
     * (the save baseline), the entry card, dimensions, data permissions, view or edit mode, usage
     * scope, and assigned app entities. setViewStatus needs createadmingrp, which
     * updateRoleBaseInfo sets earlier.
     */
    @Override
    public void afterCreateNewData(final EventObject evt) {
        // 初始化复制标识
        final boolean isCopy =
            HRStringUtils.equals("1", (String) this.getView().getFormShowParameter().getCustomParam("copy"));
        this.getPageCache().put("copy",
            (String) this.getView().getFormShowParameter().getCustomParam("copy"));

        final String newRoleId = this.getPageCache().get(ROLE_ID);
        if (HRStringUtils.isNotEmpty(newRoleId)) {
            this.getView().getFormShowParameter().setCustomParam(ROLE_ID, newRoleId);
        }

        LOGGER.info("afterCreateNewData1");
        final Set<Long> userAdminGroups = HRRolePermHelper.queryUserAdminGroups(RequestContext.get().getCurrUserId());
        // The default creation group is the first id the user's admin group set returns, or 0 when
        // the user has none. paintUseScopeTab and the copy branch both use it.
        final long userAdminGroupId = userAdminGroups.isEmpty() ? 0 : userAdminGroups.iterator().next();
        LOGGER.info("afterCreateNewData2");
        this.getPageCache().put(VALIDATE_STATUS, "1");
        RoleServiceHelper.initRoleTypeMulCombo(this.getView());
        final String roleId = (String) this.getView().getFormShowParameter().getCustomParam(ROLE_ID);
        LOGGER.info("afterCreateNewData3");
        // 角色基础信息
        this.updateRoleBaseInfo(roleId, true);
        LOGGER.info("afterCreateNewData4");
        // 刷新应用功能权限树
        this.refreshAllFuncTreeView();
        LOGGER.info("afterCreateNewData5");
        // 获取并展示已分配功能权限
        this.loadPermInfo();
        LOGGER.info("afterCreateNewData6");
        // 缓存权限数据
        this.cacheAssignedData();
        LOGGER.info("afterCreateNewData7");
        // 人力云控制
        HrbuCaControlHelper.getBusinessFunction(roleId, getView(), true);
        LOGGER.info("afterCreateNewData8");
        // 更新功能权限
        this.updateFuncPermDataForRoleInit();
        LOGGER.info("afterCreateNewData9");
        permPageCacheUtil.setOriginalFuncPermDataList(userFuncPermTreeUtil.getRolePerms());
        LOGGER.info("afterCreateNewData10");
        // 更新实体权限的表格面板控件
        this.showCloudEntryCard();
        LOGGER.info("afterCreateNewData11");
        // 加载维度
        DimensionHelper.loadRoleDimData(getView(), roleId, permPageCacheUtil);
        LOGGER.info("afterCreateNewData12");
        // 加载数据权限
        RoleDataPermHelper.loadPermData(getView(), permPageCacheUtil);
        LOGGER.info("afterCreateNewData13");
        // 设置页面编辑状态
        if (isCopy) {
            setViewStatus(false, false);
            userFuncPermTreeUtil.fieldTreeShowSetUp(getView());
        }
        else {
            setViewStatus(true, false);
        }
        LOGGER.info("afterCreateNewData14");
        // 使用范围页签
        paintUseScopeTab(userAdminGroupId);
        LOGGER.info("afterCreateNewData15");
        // 已分配应用实体
        RoleServiceHelper.setAssignedAppEntity(getAppIds(), userFuncPermTreeUtil.getNodeMap(), permPageCacheUtil);
        LOGGER.info("afterCreateNewData16");
        // 预置角色不可编辑
        final HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY_PERM_ROLE);
        final DynamicObject role = helper.queryOne("issystem", roleId);
        final boolean isSystem = role.getBoolean("issystem");
        // 非复制的预置角色隐藏修改和保存按钮
        if (!isCopy && isSystem) {
            getView().setVisible(false, "modify", "btnsave");
            getPageCache().put("issystem", "1");
        }
        LOGGER.info("afterCreateNewData17");
        // 复制角色按钮可见
        if (isCopy) {
            final String copyNameSuffix =
                ResManager.loadKDString("复制", "RoleFuntionAssignEdit_28", "hrmp-hrcs-formplugin", new Object[0]);
            getModel().setValue("viewstatus", "1");
            getView().setVisible(false, "modify");
            getView().setVisible(true, "btnsave");
            getView().setEnable(true, "createadmingrp");
            getView().setEnable(true, "rolenumber");
            getModel().setValue("rolename", getModel().getValue("rolename") + copyNameSuffix);

            getView().setEnable(true, "usescope");
            getView().setVisible(true, "tabpageap5");

            Pair<Boolean, String> numberPair = generateNumber();
            if (HRStringUtils.isNotEmpty(numberPair.getValue())) {
                getModel().setValue("rolenumber", numberPair.getValue());
                getView().setEnable(numberPair.getKey(), "rolenumber");
            } else {
                getModel().setValue("rolenumber","");
                getView().setEnable(true, "number");
            }

            if (0L != userAdminGroupId) {
                getModel().setValue("createadmingrp", userAdminGroupId);
            }
            getView().setVisible(false, "tabpageap4");
        }
        LOGGER.info("afterCreateNewData18");
        // 根据参数隐藏修改按钮
        final String notShowModifyButton =
                (String)getView().getFormShowParameter().getCustomParam("notShowModifyButton");

        if (HRStringUtils.isNotEmpty(notShowModifyButton)) {
            getView().setVisible(false, "modify");
        }
        LOGGER.info("afterCreateNewData19");
    }

    /**
     * Left side: whether the perm_role code rule allows editing the number, false when there is no
     * rule. Right side: the number generated for an empty perm_role object.
     */
    @ExcludeFromJacocoGeneratedReport
    private Pair<Boolean, String> generateNumber() {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("perm_role");
        DynamicObject permRoleDy = serviceHelper.generateEmptyDynamicObject();
        CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule("perm_role", permRoleDy, null);
        return Pair.of(Optional.ofNullable(codeRule).map(CodeRuleInfo::getIsModifiable).orElse(false), CodeRuleServiceHelper.getNumber(codeRule, permRoleDy));
    }

    /**
     * Triggered by a creation admin group change. If the current tab is one of the two usage-scope
     * pages, the other one is activated. Otherwise the current tab is activated again.
     */
    @ExcludeFromJacocoGeneratedReport
    private void setUseScopeTab() {
        final String tabKey = this.getPageCache().get("tabKey");
        if (HRStringUtils.isNotEmpty(tabKey)) {
            final Tab tab = this.getControl("tabap");
            // 使用范围相关的两个页签互相切换
            if (HRStringUtils.equals("tabpageap6", tabKey)) {
                tab.activeTab("tabpageap5");
            }
            else if (HRStringUtils.equals("tabpageap5", tabKey)) {
                tab.activeTab("tabpageap6");
            }
            else {
                tab.activeTab(tabKey);
            }
        }
    }

    /**
     * allRelatedPerms is only logged. The list written to the cache is the assigned tree's
     * getCurPermDataAll.
     */
    private List<Map<String, String>> updateFuncPermData() {
        final Map<String, List<Map<String, String>>> allRelatedPerms =
            (Map<String, List<Map<String, String>>>)SerializationUtils.fromJsonString(permPageCacheUtil.get("allRelatedPerms"),
                Map.class);
        LOGGER.info("Prepare update func perm data. Got selected node map: {}, allRelatedPerms: {}.",
            userFuncPermTreeUtil.getNodeMap(), allRelatedPerms);
        final List<Map<String, String>> curPermData = userFuncPermTreeUtil.getCurPermDataAll();
        LOGGER.info("Update func perm data: {}.", curPermData);
        permPageCacheUtil.updateFuncPermDataList(curPermData);
        return curPermData;
    }

    /**
     * Same as updateFuncPermData, except the list comes from the cache's role permission list and
     * not the tree.
     */
    private List<Map<String, String>> updateFuncPermDataForRoleInit() {
        final Map<String, List<Map<String, String>>> allRelatedPerms =
            (Map<String, List<Map<String, String>>>) SerializationUtils.fromJsonString(permPageCacheUtil.get("allRelatedPerms"),
                Map.class);
        LOGGER.info("Prepare update func perm data. Got selected node map: {}, allRelatedPerms: {}.",
            userFuncPermTreeUtil.getNodeMap(), allRelatedPerms);

        final List<Map<String, String>> curPermData = permPageCacheUtil.getRoleFuncPermDataList();


        LOGGER.info("Update func perm data: {}.", curPermData);
        permPageCacheUtil.updateFuncPermDataList(curPermData);
        return curPermData;
    }

    /**
     * Fills the form's role fields from two records with the same id. hrcs_role supplies property,
     * intersection, usage scope and creation group; perm_role supplies number, name, type, group,
     * remark, modifier and modify time. Passing false keeps the number and name already on the
     * form. A JSON snapshot of the original values goes to roleInfo for notifyUser.
     */
    private void updateRoleBaseInfo(final String roleId, final boolean reloadNumberAndName) {
        final HRBaseServiceHelper hrRoleHelper = new HRBaseServiceHelper("hrcs_role");
        final HRBaseServiceHelper bosRoleHelper = new HRBaseServiceHelper(ENTITY_PERM_ROLE);
        final DynamicObject hrRoleObj = hrRoleHelper.queryOne(roleId);
        final DynamicObject bosRole = bosRoleHelper.queryOne(roleId);
        if (reloadNumberAndName) {
            getModel().setValue("rolenumber", bosRole.getString("number"));
            getModel().setValue("rolename", bosRole.get("name"));
        }
        getModel().setValue("roletype", bosRole.getString("roletype"));

        final DynamicObject group = bosRole.getDynamicObject("group");
        if (group != null) {
            getModel().setValue("rolegroup", group.get("id"));
        }
        getModel().setValue("roleproperty", hrRoleObj.getString("property"));
        getModel().setValue("rolecbisintersection", hrRoleObj.getString("isintersection"));
        getModel().setValue("roleremark", bosRole.get("remark"));
        getModel().setValue("rolemodifier", bosRole.getDynamicObject("modifier"));
        getModel().setValue("rolemodifytime", bosRole.getDate("modifytime"));

        // 前端使用范围
        getModel().setValue("usescope", hrRoleObj.getString("usescope"));

        final long createAdminGrpId = hrRoleObj.getLong("createadmingrp.id");
        getModel().setValue("createadmingrp", createAdminGrpId);
        // Only an id above 0 counts as an existing creation group. This "1"/"0" flag controls
        // later locking of createadmingrp in afterDoOperation, useScopeChanged and
        // adminGroupChanged.
        getPageCache().put("originCreateAdminGrp", createAdminGrpId > 0L ? "1" : "0");

        if (HRStringUtils.equals(hrRoleObj.getString("property"), "0")) {
            getView().setVisible(false, "rolecbisintersection");
        }

        final Map<String, String> roleInfo = new HashMap<>(16);
        // The original modifier and modify time are recorded only when the role has a modifier.
        // The other snapshot values are always written, with a null group id when no group is set.
        Optional.ofNullable(bosRole.getDynamicObject("modifier")).ifPresent(modifyItem->{
            roleInfo.put("originalRoleModifier",
                String.valueOf(modifyItem.getLong("id")));
            roleInfo.put("originalRoleModifyTime",
                String.valueOf(bosRole.getDate("modifytime").toInstant().toEpochMilli()));
        });
        roleInfo.put("originalRoleNumber", bosRole.getString("number"));
        roleInfo.put("originalRoleName", bosRole.getString("name"));
        roleInfo.put("createadmingrp", String.valueOf(createAdminGrpId));
        roleInfo.put("originalRoleType", bosRole.getString("roletype"));
        roleInfo.put("originalRoleProperty", hrRoleObj.getString("property"));
        roleInfo.put("originalRoleUseScope", hrRoleObj.getString("usescope"));
        roleInfo.put("originalRoleGroup", null == group ? null : group.getString("id"));
        roleInfo.put("originalRoleRemark", bosRole.getString("remark"));
        roleInfo.put("originalRoleIntersection", String.valueOf(hrRoleObj.getString("isintersection")));
        this.getPageCache().put("roleInfo", SerializationUtils.toJsonString(roleInfo));
    }

    /**
     * App ids are the appId values of the tree's current permission rows. When there are none,
     * nothing is written, and the values cached earlier stay as they were.
     */
    private void cacheAssignedData() {
        final Set<String> appIds = getAppIds();
        if (CollectionUtils.isEmpty(appIds)) {
            return;
        }
        permPageCacheUtil.setAssignedAppSet(appIds);
        RoleServiceHelper.setAssignedAppEntity(appIds, userFuncPermTreeUtil.getNodeMap(), permPageCacheUtil);
    }

    private void loadPermInfo() {
        final String newRoleId = this.getPageCache().get(ROLE_ID);
        if (HRStringUtils.isNotEmpty(newRoleId)) {
            this.getView().getFormShowParameter().setCustomParam(ROLE_ID, newRoleId);
        }
        final String roleId = (String) getView().getFormShowParameter().getCustomParam(ROLE_ID);
        userFuncPermTreeUtil.loadRolePermFromDBNew(roleId);
    }

    /**
     * All nodes are deleted before initTree, so rebuilding does not stack a second copy on the
     * existing nodes.
     */
    private void refreshAllFuncTreeView() {
        allFuncPermTreeView.deleteAllNodes();
        allFuncPermTreeUtil.initTree(true);
    }

    /**
     * Routes field changes to their handlers. Both field-display switches redraw the field tree.
     * admingroup and admingroup1 share one handler, which tells them apart by property name.
     */
    @Override
    public void propertyChanged(final PropertyChangedArgs evt) {
        String fieldKey = evt.getProperty().getName();
        switch (fieldKey) {
            case "fieldshowsetup":
                // 字段显示设置
                userFuncPermTreeUtil.fieldTreeShowSetUp(getView());
                break;
            case "fieldshowrelated":
                // 关联字段显示
                userFuncPermTreeUtil.fieldTreeShowSetUp(getView());
                break;
            case "roleproperty":
                this.rolePropertyChanged(evt);
                break;
            case "rolenumber":
                this.handleNumberChanged(evt);
                break;
            case "rolename":
                this.nameChanged(evt);
                break;
            case "usescope":
                this.useScopeChanged();
                break;
            case "admingroup":
                this.adminGroupChanged(evt);
                break;
            case  "admingroup1":
                adminGroupChanged(evt);
                break;
            case "createadmingrp":
                createAdminGroupChanged(evt);
                break;
            default:
                break;
        }
    }

    private void createAdminGroupChanged(final PropertyChangedArgs evt) {
        this.setUseScopeTab();
    }

    /**
     * Switching usage scope to "0" while a scope tab is open moves the form to the main tab. When
     * the user has modify rights and the role had no creation group, createadmingrp is enabled
     * for scope "0", and otherwise only while no row of the chosen scope (assign "1", open "2")
     * has an admin group.
     */
    private void useScopeChanged() {
        final String useScope = (String) this.getModel().getValue("usescope");
        final String tabKey = this.getPageCache().get("tabKey");
        if (HRStringUtils.equals("0", useScope)
            && (HRStringUtils.equals("tabpageap5", tabKey) || HRStringUtils.equals("tabpageap6", tabKey))) {
            final Tab tabAp = this.getView().getControl("tabap");
            tabAp.activeTab("tabpageap");
        }
        final String hasModifyPerm = this.getPageCache().get("hasModifyPerm");
        final String originCreateAdminGrp = this.getPageCache().get("originCreateAdminGrp");
        // 有修改权限且原创建管理组为空时，控制创建管理组是否可编辑
        if (HRStringUtils.equals(hasModifyPerm, "1") && HRStringUtils.equals(originCreateAdminGrp, "0")) {
            if (HRStringUtils.equals(useScope, "0")) {
                getView().setEnable(true,"createadmingrp");
            }
            else if (HRStringUtils.equals(useScope, "1")) {
                final int assignRows = (int) getModel().getDataEntity(true).getDynamicObjectCollection("assignentryentity")
                    .stream().filter(it -> it.getDynamicObject("admingroup1") != null).count();
                // 如果分配范围有值，那么不允许直接修改创建管理组
                getView().setEnable(assignRows <= 0,"createadmingrp");
            }
            else {
                final int openRows = (int) getModel().getDataEntity(true).getDynamicObjectCollection("entryentity")
                    .stream().filter(it -> it.getDynamicObject("admingroup") != null).count();
                // 如果打开范围有值，那么不允许直接修改创建管理组
                getView().setEnable(openRows <= 0,"createadmingrp");
            }
        }
    }

    /**
     * Handles the first change in the set. Clearing a row's group clears its users, and on an
     * assign row it also resets ismodifiable to "0". Choosing a group fills that row's users. Once
     * any row in that entry has a group, createadmingrp is locked, and it is enabled only for a
     * role that had no creation group. Example: picking the first group gives a count of 1, which
     * locks it.
     */
    private void adminGroupChanged(final PropertyChangedArgs evt) {
        final String name = evt.getProperty().getName();
        final ChangeData changeData = evt.getChangeSet()[0];
        final DynamicObject adminGroup = (DynamicObject) changeData.getNewValue();
        final int rowIndex = changeData.getRowIndex();
        if (null == adminGroup) {
            if (HRStringUtils.equals(name, "admingroup")) {
                getModel().setValue("users", "", rowIndex);
            } else {
                getModel().setValue("users1", "", rowIndex);
                getModel().setValue("ismodifiable", "0", rowIndex);
            }
            return;
        }
        final long adminGroupId = adminGroup.getLong("id");
        final boolean noCreateAdminGrp = HRStringUtils.equals(this.getPageCache().get("originCreateAdminGrp"), "0");
        final int openRows = (int) getModel().getDataEntity(true).getDynamicObjectCollection("entryentity")
            .stream().filter(it -> it.getDynamicObject("admingroup") != null).count();
        final int assignRows = (int) getModel().getDataEntity(true).getDynamicObjectCollection("assignentryentity")
            .stream().filter(it -> it.getDynamicObject("admingroup1") != null).count();
        if (HRStringUtils.equals(name, "admingroup")) {
            getModel().setValue("users", HRRolePermHelper.queryAdminGrpUsers(adminGroupId), rowIndex);
            // 如果原管理组没有，那么如果打开范围有一个有值了，其他就不能再改了
            getView().setEnable(openRows <= 0 && noCreateAdminGrp, "createadmingrp");
        } else {
            getModel().setValue("users1", HRRolePermHelper.queryAdminGrpUsers(adminGroupId), rowIndex);
            // 如果原管理组没有，那么如果分配范围有一个有值了，其他就不能再改了
            getView().setEnable(assignRows <= 0 && noCreateAdminGrp, "createadmingrp");
        }
    }

    private Set<String> getAppIds() {
        final List<Map<String, String>> dataLists = userFuncPermTreeUtil.getCurPermDataAll();
        return dataLists.stream().map(data -> data.get("appId")).collect(Collectors.toSet());
    }

    @Override
    @ExcludeFromJacocoGeneratedReport
    public void pageRelease(final EventObject evt) {
        // Releases the mutex locks held by this view and clears the control data cached by
        // PermPageCacheUtil.
        super.pageRelease(evt);
        MutexHelper.release(getView());
        new PermPageCacheUtil(this.getView(), false).clearControl();
    }

    @Override
    @ExcludeFromJacocoGeneratedReport
    public void beforeClosed(final BeforeClosedEvent evt) {
        // A non-empty editStatus cancels the close and asks for confirmation, which continues in
        // confirmCallBack under "continue_close". The session entry for this page is removed in
        // both cases.
        final String editStatus = this.getPageCache().get("editStatus");
        if (!HRStringUtils.isEmpty(editStatus)) {
            final ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("continue_close", this);
            getView().showConfirm(
                ResManager.loadKDString("数据已改变，是否继续退出？", "RoleFuntionAssignEdit_12", "hrmp-hrcs-formplugin", new Object[0]),
                MessageBoxOptions.YesNo, confirmCallBacks);
            evt.setCancel(true);
        }
        SessionManager.getCurrent().remove(this.getView().getPageId());
    }

    /**
     * "continue_close" closes the form on Yes. "doNotSave" on Yes sets the do-not-save dimension
     * group flag, clears the data-permission map, saves, and returns to the last tab.
     * "callBackPropertyChange" hands the button result to handlePropertyChange.
     */
    @Override
    @ExcludeFromJacocoGeneratedReport
    public void confirmCallBack(final MessageBoxClosedEvent event) {
        final String callBackId = event.getCallBackId();
        final int result = event.getResult().getValue();
        final IFormView view = getView();
        switch (callBackId) {
            case "continue_close":
                if (MessageBoxResult.Yes.getValue() == result) {
                    SessionManager.getCurrent().remove(this.getView().getPageId());
                    PermFormCommonUtil.closeClientForm(view);
                }
                break;
            case "doNotSave":
                if (MessageBoxResult.Yes.getValue() == result) {
                    permPageCacheUtil.setDoNotSaveDimGrp();
                    SaveRoleServiceHelper.clearDataPermMap(permPageCacheUtil);
                    this.doSaveRole();
                    final String tabKey = permPageCacheUtil.get("tabKey");
                    if (HRStringUtils.isNotEmpty(tabKey)) {
                        final Tab tabAp = this.getView().getControl("tabap");
                        tabAp.activeTab(tabKey);
                    }
                }
                break;
            case "callBackPropertyChange":
                this.handlePropertyChange(result);
                break;
            default:
                break;
        }
    }

    @ExcludeFromJacocoGeneratedReport
    private boolean validateBeforeSave() {
        final Object value = getModel().getValue("roletype");
        if (value == null) {
            getView().showErrorNotification(
                ResManager.loadKDString("请选择至少一种“角色类型”。", "RoleFuntionAssignEdit_20", "hrmp-hrcs-formplugin", new Object[0]));
            return false;
        }
        // The role type is a comma-separated value, and empty pieces are not counted. Example:
        // ",a,b," counts 2 and passes; six non-empty types fail.
        final String[] types = value.toString().split(",");
        final int size = (int) Arrays.stream(types).filter(HRStringUtils::isNotEmpty).count();
        if (size > 5) {
            getView().showErrorNotification(
                ResManager.loadKDString("“角色类型”长度过长，建议勾选不超过5项。", "RoleFuntionAssignEdit_21", "hrmp-hrcs-formplugin", new Object[0]));
            return false;
        }

        return true;
    }

    /**
     * 页签切换回调
     */
    @Override
    public void tabSelected(final TabSelectEvent tabSelectEvent) {
        final String tabKey = tabSelectEvent.getTabKey();
        this.getPageCache().put("tabKey", tabKey);
        if (HRStringUtils.equals("tabpageap2", tabKey)) {
            final String loadRole = this.getPageCache().get("loadRole");
            final Map<String, Map<String, Map<String, Object>>> assignedHrBuCaDim =
                permPageCacheUtil.getAssignedHrBuCaDim();
            final Map<String, Map<String, Map<String, Object>>> originalHrBuCaDim =
                this.permPageCacheUtil.getOriginalHrBuCaDim();
            final MapDifference<String, Map<String, Map<String, Object>>> assignDiff =
                Maps.difference(assignedHrBuCaDim, originalHrBuCaDim);
            // 维度数据有变化或首次加载时，重新加载数据权限
            if (!assignDiff.areEqual() || HRStringUtils.isEmpty(loadRole)) {
                RoleServiceHelper.reloadDataPermContainer(this.getView());
                this.permPageCacheUtil.setOriginalHrBuCaDim(permPageCacheUtil.getAssignedHrBuCaDim());
            }
            this.getPageCache().put("loadRole", "1");
        }
    }

    /**
     * Fills the usage-scope entry rows from the database once per page, guarded by useScopeLoaded.
     * Scope "1" reads assign-scope rows with their modifiable flag; scope "2" reads open-scope
     * rows. A record becomes a row only when the default group is not 0 and differs from the
     * record's group. Example: records g1, g5, g7 with default g5 give row 0 = g1 and row 1 = g7.
     */
    private void paintUseScopeTab(final long defaultCreateAdminGroupId) {
        final String newRoleId = this.getPageCache().get(ROLE_ID);
        if (HRStringUtils.isNotEmpty(newRoleId)) {
            this.getView().getFormShowParameter().setCustomParam(ROLE_ID, newRoleId);
        }
        final String useScopeLoaded = permPageCacheUtil.get("useScopeLoaded");
        if (HRStringUtils.isNotEmpty(useScopeLoaded)) {
            return;
        }
        final String useScope = (String) getModel().getValue("usescope");
        final String roleId = (String) getView().getFormShowParameter().getCustomParam(ROLE_ID);
        if (HRStringUtils.equals("1", useScope)) {
            final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_roleassignscope");
            final DynamicObject[] dynamicObjects = serviceHelper.query("admingroup,ismodifiable",
                new QFilter[] {new QFilter("roleid", "=", roleId)});
            // Rows are filled between beginInit and endInit. Users and ismodifiable are set here
            // directly rather than through adminGroupChanged.
            getModel().beginInit();
            int rowIndex = -1;
            for (int index = 0; index < dynamicObjects.length; index++) {
                final long adminGroupId = dynamicObjects[index].getLong("admingroup.id");
                if (defaultCreateAdminGroupId != 0L && defaultCreateAdminGroupId != adminGroupId) {
                    rowIndex++;
                    getModel().createNewEntryRow("assignentryentity");
                    getModel().setValue("admingroup1", adminGroupId, rowIndex);
                    getModel().setValue("users1", HRRolePermHelper.queryAdminGrpUsers(adminGroupId), rowIndex);
                    getModel().setValue("ismodifiable", dynamicObjects[index].getString("ismodifiable"), rowIndex);
                }
            }
            getView().updateView("assignentryentity");
            getModel().endInit();
        }
        else if (HRStringUtils.equals("2", useScope)) {
            final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_roleopenscope");
            final DynamicObject[] dynamicObjects =
                serviceHelper.query("admingroup", new QFilter[] {new QFilter("roleid", "=", roleId)});
            getModel().beginInit();
            int rowIndex = -1;
            for (int index = 0; index < dynamicObjects.length; index++) {
                final long adminGroupId = dynamicObjects[index].getLong("admingroup.id");
                if (defaultCreateAdminGroupId != 0L && defaultCreateAdminGroupId != adminGroupId) {
                    rowIndex++;
                    getModel().createNewEntryRow("entryentity");
                    getModel().setValue("admingroup", adminGroupId, rowIndex);
                    getModel().setValue("users", HRRolePermHelper.queryAdminGrpUsers(adminGroupId), rowIndex);
                }
            }
            getView().updateView("entryentity");
            getModel().endInit();
        }
        permPageCacheUtil.put("useScopeLoaded", "1");
    }

    /**
     * Only Cancel acts. It sets REVERT and puts back the cached old property, and
     * rolePropertyChanged then ignores the change this causes.
     */
    private void handlePropertyChange(final int result) {
        final HRPageCache cache = new HRPageCache(getView());
        if (result == MessageBoxResult.Cancel.getValue()) { // 取消
            // 还原属性值
            final String property = cache.get(ROLE_PROPERTY_OLD_VALUE, String.class);
            cache.put(REVERT, "true");
            getModel().setValue("roleproperty", property);
        }
    }

    /**
     * Any editFlag parameter stops this handler. A change that restores the cached old value while
     * REVERT is set only clears both keys. Otherwise the old value is cached. Choosing "0"
     * (multi-center) for a stored role with custom-scope members is refused: editFlag is set and
     * the value is forced back to "1", and that forced change then returns at the first check.
     * Otherwise the intersection flag is reset to "0", hidden for "0" and shown for "1".
     */
    @ExcludeFromJacocoGeneratedReport
    private void rolePropertyChanged(final PropertyChangedArgs e) {
        // 修改标识符
        if (Objects.nonNull(getView().getFormShowParameter().getCustomParam("editFlag"))) {
            return;
        }
        final ChangeData changeData = e.getChangeSet()[0];
        final String oldValueTmp = changeData.getOldValue().toString();
        final String newValueTmp = changeData.getNewValue().toString();
        final HRPageCache cache = new HRPageCache(getView());
        final String oldValue = cache.get(ROLE_PROPERTY_OLD_VALUE, String.class);
        final String revert = cache.get(REVERT, String.class);

        if (HRStringUtils.equals(newValueTmp, oldValue) && HRStringUtils.isNotEmpty(revert)) {
            cache.remove(ROLE_PROPERTY_OLD_VALUE);
            cache.remove(REVERT);
            return;
        }
        cache.put(ROLE_PROPERTY_OLD_VALUE, oldValueTmp);

        // 角色属性枚举：多中心 - 0 ； 单中心 - 1 ；
        if (HRStringUtils.equals(newValueTmp, "0")) {
            // 多中心 - 若存在自定义数据范围的成员，不能修改角色属性
            // 是否是复制状态
            final boolean isCopy = HRStringUtils.equals("1", getView().getPageCache().get("copy"));
            if (!isCopy) {
                final String newRoleId = getPageCache().get(ROLE_ID);
                if (HRStringUtils.isNotEmpty(newRoleId)) {
                    getView().getFormShowParameter().setCustomParam(ROLE_ID, newRoleId);
                }
                final String roleId = (String) getView().getFormShowParameter().getCustomParam(ROLE_ID);
                final List<QFilter> qFilters =
                    Lists.newArrayList(new QFilter[] {new QFilter("customenable", "=", "1")});
                final int customEnableCount = RoleMemberAssignServiceHelper.getUserCountByRole(roleId, qFilters);
                if (customEnableCount > 0) {
                    getView().showTipNotification(
                        ResManager.loadKDString("角色存在自定义数据范围的成员数据，无法修改。", "RoleModifyEdit_9", "hrmp-hrcs-formplugin", new Object[0]));
                    final FormShowParameter formShowParameter = getView().getFormShowParameter();
                    formShowParameter.setCustomParam("editFlag", false);
                    getModel().setValue("roleproperty", "1");
                    return;
                }
            }
            getView().setVisible(false, "rolecbisintersection");
            getModel().setValue("rolecbisintersection", "0");
        }
        else {
            // 单中心
            getView().setVisible(true, "rolecbisintersection");
            getModel().setValue("rolecbisintersection", "0");
        }
    }

    /**
     * Compares the rolename values for the request's language. The entry is found by localeid in
     * the old collection and read at the same index in the new one. Equal values, including both
     * absent, end the handler. Otherwise the name is trimmed and checked again.
     */
    private void nameChanged(final PropertyChangedArgs e) {
        final ChangeData changeData = e.getChangeSet()[0];
        final String locale = RequestContext.get().getLang().name();
        final LocaleDynamicObjectCollection oldValuesTmp =
            (LocaleDynamicObjectCollection) changeData.getOldValue();
        final LocaleDynamicObjectCollection newValuesTmp =
            (LocaleDynamicObjectCollection) changeData.getNewValue();
        String oldValue = null;
        String newValue = null;
        for (int i = 0; i < oldValuesTmp.size(); i++) {
            final DynamicObject tempOld = oldValuesTmp.get(i);
            // 取当前语言的名称
            if (HRStringUtils.equals(tempOld.getString("localeid"), locale)) {
                final DynamicObject tempNew = newValuesTmp.get(i);
                oldValue = tempOld.getString("rolename");
                newValue = tempNew.getString("rolename");
                break;
            }
        }
        if (HRStringUtils.equals(oldValue, newValue)) {
            return;
        }
        // 再次校验
        this.getModel().setValue("rolename", this.getModel().getValue("rolename").toString().trim());
        this.handleNameChanged();
    }

    /**
     * Shows the tip only when the check passed. A failed check has already shown its notification
     * inside showValidateTip.
     */
    private void handleNameChanged() {
        final Pair<Boolean, FieldTip> pair = getNameCheckResult();
        if (pair.getKey()) {
            getView().showFieldTip(pair.getRight());
        }
    }

    /**
     * Validates the name in the current locale, writes validateStatus and returns the outcome with
     * a field tip. An empty name fails. A copy checks with role id "0". A true result from
     * checkNameExist is treated as passing; false gives the "already exists" tip.
     */
    private Pair<Boolean, FieldTip> getNameCheckResult() {
        boolean result = true;
        final String newRoleId = this.getPageCache().get(ROLE_ID);
        if (HRStringUtils.isNotEmpty(newRoleId)) {
            getView().getFormShowParameter().setCustomParam(ROLE_ID, newRoleId);
        }

        final OrmLocaleValue name = (OrmLocaleValue) getModel().getValue("rolename");
        String roleId = (String) getView().getFormShowParameter().getCustomParam(ROLE_ID);

        String msg = ResManager.loadKDString("角色名称已存在", "RoleModifyEdit_7", "hrmp-hrcs-formplugin", new Object[0]);
        FieldTip tip;
        if (HRStringUtils.isEmpty(name.getLocaleValue())) {
            msg = this.getRoleNameEmptyMsg();
            tip = showValidateTip(false, msg, "rolename");
            this.getPageCache().put(VALIDATE_STATUS, "0");
            result = false;
        } else {
            // 复制角色时不传递roleId
            boolean isCopy = HRStringUtils.equals("1", getView().getPageCache().get("copy"));
            if (isCopy) {
                roleId = "0";
            }
            if (RoleServiceHelper.checkNameExist(roleId, name.getLocaleValue())) {
                tip = showValidateTip(true, null, "rolename");
                this.getPageCache().put(VALIDATE_STATUS, "1");
            } else {
                tip = showValidateTip(false, msg, "rolename");
                this.getPageCache().put(VALIDATE_STATUS, "0");
                result = false;
            }
        }

        return Pair.of(result, tip);
    }

    @ExcludeFromJacocoGeneratedReport
    private void handleNumberChanged(final PropertyChangedArgs args) {
        Pair<Boolean, FieldTip> pair = getNumberCheckResult();
        if (pair.getKey()) {
            getView().showFieldTip(pair.getRight());
        }
    }

    /**
     * Validates the role number in the same way, with role id "0" for a copy. An empty number
     * fails. Here a true result from checkNumberExist fails with the "already exists" tip, and
     * only false passes.
     */
    @ExcludeFromJacocoGeneratedReport
    private Pair<Boolean, FieldTip> getNumberCheckResult() {
        boolean result = true;
        final String newRoleId = this.getPageCache().get(ROLE_ID);
        if (HRStringUtils.isNotEmpty(newRoleId)) {
            getView().getFormShowParameter().setCustomParam(ROLE_ID, newRoleId);
        }
        final String number = (String) getModel().getValue("rolenumber");
        String roleId = (String) getView().getFormShowParameter().getCustomParam(ROLE_ID);

        // 复制角色时不传递roleId
        boolean isCopy = HRStringUtils.equals("1", getView().getPageCache().get("copy"));
        if (isCopy) {
            roleId = "0";
        }

        // 空校验，有效性校验
        FieldTip tip;
        String msg = ResManager.loadKDString("角色编码已存在。", "RoleModifyEdit_11", "hrmp-hrcs-formplugin", new Object[0]);
        if (HRStringUtils.isEmpty(number)) {
            msg = this.getRoleNumberEmptyMsg();
            tip = showValidateTip(false, msg, "rolenumber");
            this.getPageCache().put(VALIDATE_STATUS, "0");
            result = false;
        } else if (RoleServiceHelper.checkNumberExist(roleId, number)) {
            tip = showValidateTip(false, msg, "rolenumber");
            this.getPageCache().put(VALIDATE_STATUS, "0");
            result = false;
        } else {
            tip = showValidateTip(true, null, "rolenumber");
            this.getPageCache().put(VALIDATE_STATUS, "1");
        }
        return Pair.of(result, tip);
    }

    /**
     * Builds a field tip whose success flag is isHide. For a failure it also sets the message on
     * the tip and shows it at once as a notification.
     */
    private FieldTip showValidateTip(final boolean isHide, final String msg, final String field) {
        FieldTip fieldTip = new FieldTip();
        fieldTip.setSuccess(isHide);
        fieldTip.setFieldKey(field);
        if (!isHide) {
            fieldTip.setTip(msg);
            getView().showTipNotification(msg);
        }
        return fieldTip;
    }

    /**
     * Adds a failing tip for the given field to the list; the notification is shown as a side
     * effect.
     */
    private void getTip(final List<FieldTip> list, final String msg, final String fieldName) {
        FieldTip fieldTip = showValidateTip(false, msg, fieldName);
        list.add(fieldTip);
    }

    /**
     * Narrows F7 lookups. rolegroup is limited to the ids of all existing role groups.
     * createadmingrp is limited to the current user's admin groups. admingroup and admingroup1
     * take the helper's base filter and exclude groups already chosen in the same entry. Example:
     * an open-scope entry holding g1 filters g1 out of the next admingroup lookup.
     */
    @Override
    @ExcludeFromJacocoGeneratedReport
    public void beforeF7Select(final BeforeF7SelectEvent evt) {
        final String fieldKey = evt.getProperty().getName();
        final ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
        final DynamicObject dataEntity = getModel().getDataEntity(true);
        //对于角色所在组的过滤
        if (HRStringUtils.equals(fieldKey, "rolegroup")) {
            //查所有当前有的角色组
            HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_rolegrp");
            QFilter[] filters = new QFilter[] {QFilter.isNotNull("id")};
            DynamicObject[] roleGroups = helper.queryOriginalArray("id", filters);
            List<String> idList = Lists.newArrayListWithExpectedSize(roleGroups.length);
            for (DynamicObject roleGroup : roleGroups) {
                idList.add(roleGroup.getString("id"));
            }
            QFilter idFilter = new QFilter("id", "in", idList);
            showParameter.getListFilterParameter().getQFilters().add(idFilter);
        }

        if (HRStringUtils.equals(fieldKey, "createadmingrp")) {
            final Set<Long> userAdminGroups = HRRolePermHelper.queryUserAdminGroups(RequestContext.get().getCurrUserId());
            QFilter filter = new QFilter("id", "in", userAdminGroups);
            showParameter.getListFilterParameter().getQFilters().add(filter);
        } else if (HRStringUtils.equals("admingroup", fieldKey)) {
            final QFilter filter = HRRolePermHelper.buildAdminGroupFilter(dataEntity);
            final Set<Long> selectedIds = dataEntity.getDynamicObjectCollection("entryentity").stream()
                .filter(it -> it.getDynamicObject("admingroup") != null).map(it -> it.getLong("admingroup.id")).collect(Collectors.toSet());
            if (selectedIds.size() > 0) {
                filter.and("id", "not in", selectedIds);
            }
            showParameter.getListFilterParameter().setFilter(filter);
        }else if (HRStringUtils.equals("admingroup1", fieldKey)) {
            final QFilter filter = HRRolePermHelper.buildAdminGroupFilter(dataEntity);
            final Set<Long> selectedIds = dataEntity.getDynamicObjectCollection("assignentryentity").stream()
                .filter(it -> it.getDynamicObject("admingroup1") != null).map(it -> it.getLong("admingroup1.id")).collect(Collectors.toSet());
            if (selectedIds.size() > 0) {
                filter.and("id", "not in", selectedIds);
            }
            showParameter.getListFilterParameter().setFilter(filter);
        }
    }

    /**
     * Uses the cached role id when present. Returns true when the perm_role row for the role has
     * enable "0".
     */
    private boolean checkRoleForBidden() {
        final String newRoleId = this.getPageCache().get(ROLE_ID);
        if (HRStringUtils.isNotEmpty(newRoleId)) {
            this.getView().getFormShowParameter().setCustomParam(ROLE_ID, newRoleId);
        }
        final String roleId = (String) getView().getFormShowParameter().getCustomParam(ROLE_ID);
        final HRBaseServiceHelper roleHelper = new HRBaseServiceHelper(ENTITY_PERM_ROLE);
        return roleHelper.isExists(new QFilter("id", "=", roleId).and("enable", "=", "0"));
    }
}
