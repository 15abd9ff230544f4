/*
 * Drives a role's member-assignment page: it lists the people assigned to a role, lets a user pick
 * permission files to add, cancels selected assignments and opens per-member detail pages. Toolbar
 * clicks go through beforeItemClick (disabled-role, lock and permission checks) and then
 * itemClick, which opens a permission-file picker. The picker's result comes back in
 * closedCallBack, which splits the picks into new and already-assigned files, then saves directly,
 * opens a detail form, or asks for confirmation. After each change the member grid's client state
 * goes into the page cache and the view is redrawn. The member grid is swapped for a
 * RoleAssignMemberEntryGrid in onGetControl before data binding.
 */
package kd.hr.hrcs.formplugin.web.perm.role;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Container;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.extpoint.permission.role.IRoleAssignMemCusPlugin;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.perm.UserRoleAssignParam;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hrcs.bussiness.service.perm.RoleService;
import kd.hr.hrcs.bussiness.service.perm.common.RoleAssignParamBuilder;
import kd.hr.hrcs.bussiness.servicehelper.PermFilesServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.HRPermServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleMemberAssignSaveService;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleMemberAssignServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleServiceHelper;
import kd.hr.hrcs.bussiness.util.PermRoleUtil;
import kd.hr.hrcs.common.constants.perm.HRPermCommonUtil;

/**
 * 角色分配
 */
public class RoleMemberAssignNewPlugin extends HRDynamicFormBasePlugin implements IRoleAssignMemCusPlugin, Consumer<BeforeF7ViewDetailEvent> {
    /**
     * Only info-level entries are written here, all from failed grid refreshes or the end of
     * showMember.
     */
    private static final Log LOGGER = LogFactory.getLog(RoleMemberAssignNewPlugin.class);
    /**
     * Key of the member entry grid, in both the model and the view.
     */
    private static final String MEMBERENTRY = "memberentry";
    /**
     * Holds the same page-cache key that the grid-refresh blocks write the serialized grid state
     * under.
     */
    private static final String MEMBERENTRY_STATE = "memberentryState";

    /**
     * Registers the member entry key as a custom control before any control is built, so the grid
     * lookup can go through onGetControl.
     */
    @Override
    public void initialize() {
        super.initialize();
        this.getView().addCustomControls(new String[]{MEMBERENTRY});
    }

    @Override
    public void registerListener(final EventObject ex) {
        super.registerListener(ex);
        // Only the advanced panel toolbar is listened to; its item keys "add" and "delete" are the
        // ones handled in beforeItemClick and itemClick.
        super.addItemClickListeners(new String[]{"advcontoolbarap"});
        BasedataEdit sourceBd = this.getControl("sourcebd");
        // The plugin itself is the Consumer passed here, so accept handles "view detail" on the
        // sourcebd field instead of the default behaviour.
        sourceBd.addBeforeF7ViewDetailListener(this);
    }

    public void createNewData(final BizDataEventArgs args) {
        this.getModel().putContextVariable("MODEL_BOSENTRYSERVERFILTERSORT", true);
    }

    /**
     * Fetching the grid once here makes onGetControl run its replacement before binding, so the
     * bound grid is already the custom one.
     */
    @Override
    public void beforeBindData(EventObject event) {
        super.beforeBindData(event);
        // 获取一次分录控件，触发onGetControl中的表格替换
        this.getView().getControl(MEMBERENTRY);
    }

    /**
     * The toolbar is shown only when the "viewStatus" custom parameter is exactly "1"; null or any
     * other value hides it.
     */
    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        boolean enableTime = RoleMemberAssignServiceHelper.enablePermValidateTime();
        String customEnable = (String) this.getView().getFormShowParameter().getCustomParam("roleProperty");
        String viewStatus = (String) this.getView().getFormShowParameter().getCustomParam("viewStatus");
        Boolean viewEnable = HRStringUtils.equals("1", viewStatus);
        this.getView().setVisible(viewEnable, new String[]{"advcontoolbarap"});
        // Role property "1" shows the data-property column, and the validity-time switch shows the
        // start and end columns.
        this.showMember(enableTime, "1".equals(customEnable));
    }

    /**
     * Swaps the plain member EntryGrid for a RoleAssignMemberEntryGrid that copies its items,
     * keys, model and view, then writes the new instance into the parent panel's item list so the
     * layout and the control lookup point at the same object.
     */
    @Override
    public void onGetControl(OnGetControlArgs args) {
        super.onGetControl(args);
        String key = args.getKey();
        // The instanceof test stops a grid that has already been replaced from being wrapped again
        // on later lookups.
        if (HRStringUtils.equals(MEMBERENTRY, key) && !(args.getControl() instanceof RoleAssignMemberEntryGrid)) {
            EntryGrid oldEntryGrid = (EntryGrid) args.getControl();
            final RoleAssignMemberEntryGrid newEntryGrid = new RoleAssignMemberEntryGrid();
            newEntryGrid.getItems().addAll(oldEntryGrid.getItems());
            newEntryGrid.setKey(oldEntryGrid.getKey());
            newEntryGrid.setEntryKey(oldEntryGrid.getEntryKey());
            newEntryGrid.setModel(oldEntryGrid.getModel());
            newEntryGrid.setView(oldEntryGrid.getView());
            args.setControl(newEntryGrid);
            // The panel is searched depth-first from the root; if it is missing, the control is
            // still replaced for this lookup, but the layout tree keeps the old grid.
            Container entryParentAp = (Container) findControl(((Container) getView().getRootControl()).getItems(), "advconchildpanelap");
            if (null != entryParentAp) {
                List<Control> subItems = entryParentAp.getItems();
                // Only the panel's direct children are searched; an index of -1 leaves the item
                // list unchanged.
                int index = findControlIndex(subItems, MEMBERENTRY);
                if (index >= 0) {
                    subItems.set(index, newEntryGrid);
                }
            }
        }
    }

    /**
     * Sets up the two operations that need entry data: cancelling selected assignments and opening
     * one assignment's detail page.
     */
    @ExcludeFromJacocoGeneratedReport
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if (HRStringUtils.equals(operateKey, "rolemembercancel")) {
            DynamicObjectCollection coll = this.getModel().getEntryEntity(MEMBERENTRY);
            EntryGrid eg = this.getControl(MEMBERENTRY);
            int[] selectRows = eg.getSelectRows();
            // Selected row indices are used directly as indices into the entry collection, so they
            // must refer to rows of that same collection; with no selection the list stays empty
            // and is sent as an empty JSON array.
            List<Long> toCancelRelatIds = Lists.newArrayListWithExpectedSize(selectRows.length);
            for (int index : selectRows) {
                DynamicObject member = (DynamicObject) coll.get(index);
                toCancelRelatIds.add(member.getLong("userrolerelateid"));
            }
            // The operation reads the role id, view tag, page source and the JSON list of relation
            // ids from these option variables.
            OperateOption operateOption = operate.getOption();
            operateOption.setVariableValue("mainObjectId", this.getRoleId());
            operateOption.setVariableValue("tag_of_view", "true");
            operateOption.setVariableValue("pageSource", "hrcs_rolememassign");
            operateOption.setVariableValue("toCancelRelatIds", SerializationUtils.toJsonString(toCancelRelatIds));
        } else if ("donothing_setup".equals(operateKey)) {
            // Uses the grid's current row, not the selection, so the detail page opens for the row
            // that has focus.
            int rowIndex = this.getModel().getEntryCurrentRowIndex(MEMBERENTRY);
            DynamicObject dy = this.getModel().getEntryRowEntity(MEMBERENTRY, rowIndex);
            FormShowParameter fsp = new FormShowParameter();
            Long userRoleRelateId = dy.getLong("userrolerelateid");
            HRBaseServiceHelper relateHelper = new HRBaseServiceHelper("hrcs_userrolerelat");
            // The relation may have been removed since the grid was drawn; the message's callback
            // "relatNoExistBackId" is handled in confirmCallBack, which redraws the view.
            if (!relateHelper.isExists(userRoleRelateId)) {
                this.getView().showMessage(ResManager.loadKDString("当前分配记录已取消，页面将自动刷新。", "RoleMemberAssignNewPlugin_7", "hrmp-hrcs-formplugin", new Object[0]),
                        MessageTypes.Default,
                        new ConfirmCallBackListener("relatNoExistBackId", this));
                return;
            }

            // "isUpdate" = "1" and "relationId" tell the detail form to edit an existing
            // assignment instead of creating new ones.
            Map<String, Object> params = new HashMap<>(16);
            params.put("roleId", this.getRoleId());
            params.put("roleProperty", this.getView().getFormShowParameter().getCustomParam("roleProperty"));
            params.put("isUpdate", "1");
            params.put("relationId", userRoleRelateId);
            params.put("isforbidden", dy.get("isforbidden"));
            Long userId = PermFilesServiceHelper.getUserIdByPermFile(dy.getLong("permfileid"));
            // Marks the case where the member being edited is the logged-in user, by resolving the
            // permission file to its user id.
            if (RequestContext.get().getCurrUserId() == userId) {
                params.put("setupMyself", "true");
            }
            Map<String, Object> originalCustParams = this.getView().getFormShowParameter().getCustomParams();
            // The page's own custom parameters are added last, so any key they share with the
            // entries above replaces those entries.
            params.putAll(originalCustParams);
            fsp.setCustomParams(params);
            fsp.setFormId("hrcs_rolememassigndetail");
            // The page id joins role id, relation id, creation time and this page's id, for
            // example "R|55|time|P", so one assignment opened from this page always gets the same
            // id.
            String newPageId = this.getRoleId() + "|" + userRoleRelateId + "|" + dy.get("createtime") + "|" + this.getView().getPageId();
            fsp.setPageId(newPageId);
            fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // The detail form's close comes back as "assigndetail", which redraws the member grid
            // in closedCallBack.
            fsp.setCloseCallBack(new CloseCallBack(this, "assigndetail"));
            this.getView().showForm(fsp);
        }
    }

    /**
     * After a successful cancel, saves the grid state and redraws; on failure only the operation's
     * message is shown and the grid is left as it was.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if (HRStringUtils.equals(operateKey, "rolemembercancel")) {
            OperationResult operationResult = args.getOperationResult();
            if (!operationResult.isSuccess()) {
                this.getView().showErrorNotification(operationResult.getMessage());
                return;
            }
            // Any error while reading or saving the grid state is only logged, so a failed refresh
            // never reaches the user as an error.
            try {
                IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
                AbstractGrid.GridState entryState = proxy.getEntryState(MEMBERENTRY);
                this.getView().getPageCache().put(MEMBERENTRY_STATE, SerializationUtils.toJsonString(entryState.getState()));
                this.getView().updateView();
            } catch (Exception exception) {
                LOGGER.info("refresh entry error.", exception);
            }
        }
    }

    @ExcludeFromJacocoGeneratedReport
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageboxclosedevent) {
        super.confirmCallBack(messageboxclosedevent);
        String callBackId = messageboxclosedevent.getCallBackId();
        if (StringUtils.equals("relatNoExistBackId", callBackId)) {
            this.getView().updateView();
        } else if (StringUtils.equals("repeatAdd", callBackId) && messageboxclosedevent.getResult().equals(MessageBoxResult.Yes)) {
            String customEnable = (String) this.getView().getFormShowParameter().getCustomParam("roleProperty");
            String repeatPermFileIdStr = this.getPageCache().get("repeatPermFileIds");
            if (HRStringUtils.isEmpty(repeatPermFileIdStr)) {
                return;
            }
            // The cached list was written by closedCallBack; it holds the already-assigned ids, or
            // every picked id when the detail path applies.
            List<Long> repeatPermFileIds = SerializationUtils.fromJsonString(repeatPermFileIdStr, List.class);
            boolean enableTime = RoleMemberAssignServiceHelper.enablePermValidateTime();
            // 角色属性为1或启用有效期时，需进入成员详情维护
            if ("1".equals(customEnable) || enableTime) {
                showMemDetail(repeatPermFileIds, customEnable, enableTime);
            } else {
                this.saveRoleMemDirect(repeatPermFileIds, "userRoleAdd");
            }
            //记录日志
            MultiLangEnumBridge langEnumBridge = new MultiLangEnumBridge("确定", "RoleMemberAssignNewPlugin_4", "hrmp-hrcs-formplugin");
            RoleService.commonWriteLogNoOpKey("confirm", langEnumBridge, true, "hrcs_userpermfile", "15NPDX/GJFOO");
        }
    }

    /**
     * Runs before any toolbar click; a cancelled event stops itemClick, so the permission-file
     * picker is never opened.
     */
    @ExcludeFromJacocoGeneratedReport
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        //控制角色禁用功能
        if (checkRoleForBidden()) {
            this.getView().showTipNotification(ResManager.loadKDString("该角色已禁用，无法修改角色。", "RoleMemberAssignNewPlugin_5", "hrmp-hrcs-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }
        if ("add".equals(itemKey)) {
            // Takes the assignment lock; closedCallBack releases it when the picker closes, and a
            // cancelled click releases it at once.
            RoleMemberAssignServiceHelper.roleAssignMembHandleLock(this.getView());
            // A mutex data lock on the role's "modify" action means the role is being edited, so
            // adding members is refused.
            boolean roleModifyDataLock = RoleMemberAssignServiceHelper.isMutexDataLock(RoleServiceHelper.getRoleId(this.getView()), "perm_role", "modify");
            if (roleModifyDataLock) {
                this.getView().showTipNotification(ResManager.loadKDString("当前角色正在修改中，不允许分配成员。", "RoleMemberAssignNewPlugin_1", "hrmp-hrcs-formplugin", new Object[0]));
                evt.setCancel(true);
                RoleServiceHelper.releaseLock(this.getView());
            }
            //功能权限控制
            boolean hasRight = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), HRPermCommonUtil.getAppNumberFormShowParam(this.getView().getFormShowParameter(), "hrcs"), "hrcs_rolequery", "80513208000000ac");
            if (!hasRight) {
                this.getView().showErrorNotification(ResManager.loadKDString("您无权进行角色管理中的“分配”操作。", "RoleMemberAssignNewPlugin_3", "hrmp-hrcs-formplugin", new Object[0]));
                evt.setCancel(true);
                RoleServiceHelper.releaseLock(this.getView());
            }
        } else if ("delete".equals(itemKey)) {
            //功能权限控制
            boolean hasRight = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), HRPermCommonUtil.getAppNumberFormShowParam(this.getView().getFormShowParameter(), "hrcs"), "hrcs_rolequery", "80513208000000ac");
            if (!hasRight) {
                this.getView().showErrorNotification(ResManager.loadKDString("您无权进行角色管理中的“分配”操作。", "RoleMemberAssignNewPlugin_3", "hrmp-hrcs-formplugin", new Object[0]));
                evt.setCancel(true);
            }
        }
    }

    /**
     * Only "add" opens a form here; other items go to the base class and to the form operations
     * bound to them.
     */
    @Override
    public void itemClick(final ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("add".equals(itemKey)) {
            this.openPermFileF7();
        }
    }

    /**
     * Opens a modal lookup list of permission files; the choice comes back through the
     * "permFileF7" close callback.
     */
    private void openPermFileF7() {
        ListShowParameter listShowParameter = new ListShowParameter();
        String customEnable = (String) this.getView().getFormShowParameter().getCustomParam("roleProperty");
        // Multi-select only when the role property is "0"; "1" or a missing value allows one file
        // at a time.
        listShowParameter.setMultiSelect("0".equals(customEnable));
        listShowParameter.setBillFormId("hrcs_userpermfile");
        listShowParameter.setFormId("bos_listf7");
        OpenStyle style = new OpenStyle();
        StyleCss cssValue = new StyleCss();
        cssValue.setWidth("900px");
        cssValue.setHeight("600px");
        style.setInlineStyleCss(cssValue);
        style.setShowType(ShowType.Modal);
        listShowParameter.setOpenStyle(style);
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        listShowParameter.setLookUp(true);
        listShowParameter.setShowTitle(false);
        listShowParameter.setCaption(ResManager.loadKDString("权限档案", "RoleMemberAssignNewPlugin_2", "hrmp-hrcs-formplugin", new Object[0]));
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "permFileF7"));
        // Excludes the logged-in user's own files, so nobody can assign a role to themselves from
        // this list.
        listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("user", "!=", RequestContext.get().getCurrUserId()));
        // Only files whose user is not forbidden are offered.
        listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("user.isforbidden", "=", "0"));
        listShowParameter.setCustomParam("roleId", getRoleId());

        // Extension plugins may change the list parameter; their changes come before the org
        // filter below, which is always added after them.
        HRPluginProxy<IRoleAssignMemCusPlugin> proxy = new HRPluginProxy<>(this, IRoleAssignMemCusPlugin.class, "kd.hr.hrcs.formplugin.web.perm.role.RoleMemberAssignNewPlugin#openPermFileF7", null);
        proxy.callAfter(plugin -> {
            plugin.customPermFileF7(listShowParameter);
            return null;
        });
        // 用户组级别为-1或大于2时，按用户权限档案的组织过滤
        long level = HRPermServiceHelper.getUserGroupMinLevel();
        if (-1L == level || level > 2L) {
            List<Long> userOrg = HRPermServiceHelper.getUserPermFile();
            listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("org.id", "in", userOrg));
        }
        this.getView().showForm(listShowParameter);
    }

    /**
     * Handles the permission-file picker's result and the return from a detail form.
     */
    @ExcludeFromJacocoGeneratedReport
    @Override
    public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        boolean enableTime = RoleMemberAssignServiceHelper.enablePermValidateTime();
        String customEnable = (String) this.getView().getFormShowParameter().getCustomParam("roleProperty");
        if ("permFileF7".equals(actionId)) {
            // The lock is released before the null check, so closing the picker without a choice
            // still frees it.
            RoleServiceHelper.releaseLock(this.getView());
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            // A null result means the picker was closed without confirming, so nothing is saved.
            if (null == returnData) {
                return;
            }
            // Primary keys are cast straight to Long, so the picker's keys must be Long values.
            List<Long> permFileIds = Arrays.stream(returnData.getPrimaryKeyValues()).map(it -> (Long) it).collect(Collectors.toList());
            HRBaseServiceHelper relateHelper = new HRBaseServiceHelper("hrcs_userrolerelat");
            QFilter relateFilter = new QFilter("role", "=", getRoleId()).and("permfile", "in", returnData.getPrimaryKeyValues());
            // Finds which picked files already have a relation to this role; if several rows share
            // a file id, the first row's "user(org)" label is kept.
            DynamicObjectCollection permFileColl = relateHelper.queryOriginalCollection("permfile.id,permfile.org.name,user.name", new QFilter[]{relateFilter});
            // 找到已分配的权限档案Id
            Map<Long, String> existPermFiles = permFileColl.stream().collect(Collectors.toMap(
                    it -> it.getLong("permfile.id"),
                    it -> it.getString("user.name") + "(" + it.getString("permfile.org.name") + ")", (first, repeat) -> first));
            // Copies the full pick list before removeIf, so toAddPermFileIds still holds every
            // picked id while permFileIds keeps only the new ones.
            List<Long> toAddPermFileIds = Lists.newArrayList(permFileIds.iterator());
            permFileIds.removeIf(existPermFiles::containsKey);
            // With no repeats, every pick is new: it goes to the detail form or is saved at once,
            // and no confirmation is needed.
            if (existPermFiles.size() <= 0) {
                if ("1".equals(customEnable) || enableTime) {
                    showMemDetail(permFileIds, customEnable, enableTime);
                } else {
                    saveRoleMemDirect(permFileIds, "userRoleAdd");
                }

                MultiLangEnumBridge langEnumBridge = new MultiLangEnumBridge("确定", "RoleMemberAssignNewPlugin_4", "hrmp-hrcs-formplugin");
                RoleService.commonWriteLogNoOpKey("confirm", langEnumBridge, true, "hrcs_userpermfile", "15NPDX/GJFOO");
                return;
            }

            // 既有未分配的，也存在部分已分配
            if (!ObjectUtils.isEmpty(permFileIds)) {
                // Example: picks A, B, C with A already assigned. With no role property "1" and no
                // validity time, B and C are saved now and only A stays for the confirmation;
                // otherwise nothing is saved yet and A, B, C all wait for the confirmation.
                if (!"1".equals(customEnable) && !enableTime) {
                    saveRoleMemDirect(permFileIds, "userRoleAdd");
                    toAddPermFileIds = Lists.newArrayList(existPermFiles.keySet().iterator());
                }

                MultiLangEnumBridge langEnumBridge = new MultiLangEnumBridge("确定", "RoleMemberAssignNewPlugin_4", "hrmp-hrcs-formplugin");
                RoleService.commonWriteLogNoOpKey("confirm", langEnumBridge, true, "hrcs_userpermfile", "15NPDX/GJFOO");
            }
            // The repeat labels are joined with a localized separator into one confirmation; the
            // ids are cached for confirmCallBack, which reads them only after the user answers.
            if (existPermFiles.size() > 0) {
                String userStr = existPermFiles.values().stream().collect(Collectors.joining(ResManager.loadKDString("、", "RoleMemberAssignNewPlugin_8", "hrmp-hrcs-formplugin", new Object[0])));
                this.getView().showConfirm(ResManager.loadKDString("“%s”已分配过当前角色，确定继续分配吗？", "RoleMemberAssignNewPlugin_9", "hrmp-hrcs-formplugin", new Object[]{userStr}),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener("repeatAdd", this));
                this.getPageCache().put("repeatPermFileIds", SerializationUtils.toJsonString(toAddPermFileIds));
            }

        } else if ("assigndetail".equals(actionId)) {
            // 刷新member表格
            showMember(enableTime, "1".equals(customEnable));
            // The detail form may have changed members, so column visibility is set again and the
            // grid is redrawn with its saved state.
            try {
                IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
                AbstractGrid.GridState entryState = proxy.getEntryState(MEMBERENTRY);
                this.getView().getPageCache().put(MEMBERENTRY_STATE, SerializationUtils.toJsonString(entryState.getState()));
                this.getView().updateView();
            } catch (Exception exception) {
                LOGGER.info("Got error.", exception);
            }
        }
    }

    /**
     * Saves members through the save service with a 36-month validity from now, then hides the
     * optional columns and redraws the grid.
     */
    @Deprecated
    private void saveRoleMem(List<Long> permFileIds, String operationType) {
        Date date = new Date();
        Date endDate = PermRoleUtil.dateIncreaseByMonth(date, 36);
        RoleMemberAssignSaveService.saveRoleMember(PermRoleUtil.convertArray(Long.class, permFileIds.toArray()), getRoleId(), date, endDate, operationType, 0L, "hrcs_rolememassign");
        showMember(false, false);
        try {
            IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
            AbstractGrid.GridState entryState = proxy.getEntryState(MEMBERENTRY);
            this.getView().getPageCache().put(MEMBERENTRY_STATE, SerializationUtils.toJsonString(entryState.getState()));
            this.getView().updateView();
        } catch (Exception exception) {
            LOGGER.info("Got error.", exception);
        }
    }

    /**
     * Used only when neither role property "1" nor validity time applies, so every new member gets
     * the default validity window with no detail form.
     */
    private void saveRoleMemDirect(List<Long> permFileIds, String operationType) {
        Date startDate = new Date();
        // The end date is 36 months after the start; for example, a start in March gives an end in
        // March three years later.
        Date endDate = PermRoleUtil.dateIncreaseByMonth(startDate, 36);
        // 新建用户角色分配参数
        List<UserRoleAssignParam> assignParams = RoleAssignParamBuilder.buildNewAssignParamBatch(getRoleId(), permFileIds, startDate, endDate, operationType, "hrcs_rolememassign");
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("tag_of_view", "true");
        operateOption.setVariableValue("mainObjectId", this.getRoleId());
        operateOption.setVariableValue("roleUserAssignParams", SerializationUtils.toJsonString(assignParams));
        // Runs the direct-save operation against this page's own data entity, with the role id as
        // the main object.
        OperationResult operationResult = OperationServiceHelper.executeOperate("rolememberassigndirectsave", "hrcs_rolememassign", new DynamicObject[]{this.getModel().getDataEntity()}, operateOption);
        // A failed save shows its message, but the grid is still refreshed afterwards.
        if (!operationResult.isSuccess()) {
            this.getView().showErrorNotification(operationResult.getMessage());
        }
        // Both optional columns are hidden, which matches this path, since it runs only when
        // validity time and role property "1" are both off.
        showMember(false, false);
        try {
            IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
            AbstractGrid.GridState entryState = proxy.getEntryState(MEMBERENTRY);
            this.getView().getPageCache().put(MEMBERENTRY_STATE, SerializationUtils.toJsonString(entryState.getState()));
            this.getView().updateView();
        } catch (Exception exception) {
            LOGGER.info("Got error.", exception);
        }
    }

    /**
     * Opens the form that completes a new assignment, passing the role, its property and the
     * picked file ids; its close returns as "assigndetail".
     */
    @ExcludeFromJacocoGeneratedReport
    private void showMemDetail(List<Long> permFileIds, String customEnable, boolean enableTime) {
        Map<String, Object> params = new HashMap<>(16);
        params.put("roleId", getRoleId());
        params.put("roleProperty", customEnable);
        params.put("permFileIds", permFileIds);
        FormShowParameter fsp = new FormShowParameter();
        Map<String, Object> originalCustParams = this.getView().getFormShowParameter().getCustomParams();
        fsp.setCloseCallBack(new CloseCallBack(this, "assigndetail"));
        params.putAll(originalCustParams);
        fsp.setCustomParams(params);
        // Validity time without role property "1" opens the batch-validity form; role property "1"
        // always opens the full detail form.
        if (!"1".equals(customEnable) && enableTime) {
            fsp.setFormId("hrcs_batchsetvalidity");
        } else {
            fsp.setFormId("hrcs_rolememassigndetail");
        }
        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(fsp);
    }

    /**
     * Only sets column visibility: the validity start and end columns follow enableTime, and the
     * data-property column follows custom.
     */
    private void showMember(boolean enableTime, boolean custom) {
        String roleId = getRoleId();
        // Without a role id, the columns keep whatever visibility they already had.
        if (HRStringUtils.isEmpty(roleId)) {
            return;
        }
        if (!enableTime) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"validstart", "validend"});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{"validstart", "validend"});
        }
        if (!custom) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"dataproperty"});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{"dataproperty"});
        }
        LOGGER.info("End show role member.");
    }

    /**
     * The role id is a String custom parameter of this page; a missing one gives null.
     */
    private String getRoleId() {
        return (String) this.getView().getFormShowParameter().getCustomParam("roleId");
    }

    /**
     * 角色是否禁用
     */
    private boolean checkRoleForBidden() {
        // Reads the role id directly instead of calling getRoleId; both read the same custom
        // parameter.
        String roleId = (String) this.getView().getFormShowParameter().getCustomParam("roleId");
        HRBaseServiceHelper roleHelper = new HRBaseServiceHelper("perm_role");
        // True only when a role with this id exists with enable = "0"; an unknown id counts as not
        // disabled.
        return roleHelper.isExists(new QFilter("id", "=", roleId).and("enable", "=", "0"));
    }

    /**
     * Depth-first search in list order: a control's own key is checked before its children, and
     * the first match is returned, or null if none is found.
     */
    public static Control findControl(List<Control> controls, String key) {
        for (Control control : controls) {
            String target = control.getKey();
            if (StringUtils.equals(target, key)) {
                return control;
            }

            if (control instanceof Container) {
                Control subResult = findControl(((Container) control).getItems(), key);
                if (subResult != null) {
                    return subResult;
                }
            }
        }
        return null;
    }

    /**
     * Searches only this list, not nested containers, returning the first index whose key matches,
     * or -1.
     */
    public static int findControlIndex(List<Control> controls, String key) {
        int index = -1;
        String target;
        for (int i=0; i<controls.size(); ++i) {
            Control control = controls.get(i);
            target = control.getKey();
            if (StringUtils.equals(target, key)) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Replaces the default detail view for sourcebd with a read-only new-tab page of whichever
     * entity the row's item-class type names.
     */
    @Override
    public void accept(BeforeF7ViewDetailEvent beforeF7ViewDetailEvent) {
        int rowKey = beforeF7ViewDetailEvent.getRowKey();
        // The default viewer is cancelled first, so a row with no value opens nothing at all.
        beforeF7ViewDetailEvent.setCancel(true);

        BasedataEdit source = (BasedataEdit) beforeF7ViewDetailEvent.getSource();
        Object pkObject = this.getViewDetailPkId(rowKey, source);
        if (pkObject == null) {
            return;
        }

        String sourceEntity = this.getViewDetailEntity(source);
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId(sourceEntity);
        // Two target entities need extra parameters: the init-record page gets the record id and
        // an "userrole" init type, and the scheme page gets a hyper-entry flag.
        if (HRStringUtils.equals(sourceEntity, "hrcs_perminitrecord")) {
            parameter.getCustomParams().put("recordId", pkObject.toString());
            parameter.getCustomParams().put("inittype", "userrole");
        } else if (HRStringUtils.equals(sourceEntity, "hrcs_dynascheme")) {
            parameter.getCustomParams().put("hyperEnter", "1");
        }
        parameter.setPkId(pkObject);
        parameter.setStatus(OperationStatus.VIEW);
        parameter.setBillStatus(BillOperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(parameter);
    }

    /**
     * Reads the field's value at this row from the view's data model and returns its primary key,
     * or null when the field is empty.
     */
    private Object getViewDetailPkId(int rowIndex, BasedataEdit source) {
        IDataModel model = source.getView().getService(IDataModel.class);
        IDataEntityProperty property = source.getProperty();
        DynamicObject baseObject = (DynamicObject) model.getValue(property.getName(), rowIndex);
        return baseObject == null ? null : baseObject.getPkValue();
    }

    /**
     * The field must be an item-class field; its type property, read with no row index, holds the
     * entity form id to open.
     */
    private String getViewDetailEntity(BasedataEdit source) {
        IDataModel model = source.getView().getService(IDataModel.class);
        IDataEntityProperty property = source.getProperty();
        return (String) model.getValue(((ItemClassProp) property).getTypePropName());
    }
}
