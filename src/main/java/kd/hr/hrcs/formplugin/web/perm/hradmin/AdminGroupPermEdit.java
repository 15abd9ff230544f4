/*
 * Edits one admin group's permission scope: its function range, app authorization range, business
 * unit tree and data authorization range, which holds the org structure entry "orgentry" and the
 * HR business unit entry "buentry". When the form is created it takes an edit lock, fills the base
 * fields and builds the trees and tabs through AdminGroupService. Change flags, loaded flags and
 * origin data are kept in the page cache, and save() serializes them into the save operation.
 * Saving runs through HRPluginProxy: itemClick asks each IAdminGroupPermSubPlugin to run
 * beforeSave, may ask the user to confirm, and then calls doSave. An app cache entry records which
 * groups were opened under an open parent, so a child can be blocked from saving after its parent
 * is saved.
 */
package kd.hr.hrcs.formplugin.web.perm.hradmin;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.MutexHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.plugin.AdminGroupPermPlugin;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.log.helper.PermAdminLogHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.extpoint.permission.hradmi.AdminGroupPermSubBO;
import kd.hr.hbp.business.extpoint.permission.hradmi.IAdminGroupPermSubPlugin;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.service.perm.HRAdminService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrcs.bussiness.service.perm.HRPermCacheMgr;
import kd.hr.hrcs.bussiness.service.perm.hradmin.AdminGroupService;
import kd.hr.hrcs.bussiness.service.perm.hradmin.HRAdminGroupService;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleMemberAssignServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.hradmin.HRAdminGroupPermHelper;
import kd.hr.hrcs.common.constants.perm.HRAdminConstant;

/**
 * Registers for tree, F7 and tab events and is itself an IAdminGroupPermSubPlugin, so the plugin
 * proxy in itemClick and afterConfirm also calls this class's own beforeSave and doSave.
 */
public class AdminGroupPermEdit extends HRDataBaseEdit implements HRAdminConstant, TreeNodeQueryListener, TreeNodeClickListener,
        TreeNodeCheckListener, BeforeF7SelectListener, TabSelectListener, IAdminGroupPermSubPlugin {

    private static final Log logger = LogFactory.getLog(AdminGroupPermPlugin.class);

    private static final String FIELD_ORG_NAME = "orgname";

    private static final String FIELD_BU_TYPE = "butype";

    private static final String FIELD_BU_CLASS = "buclass";

    /**
     * Page cache key of a JSON list of business unit ids; a row whose id is in this list is drawn
     * as assigned ("1") and must have a range before saving.
     */
    private static final String ALL_ASSIGNED_HR_BUCA = "allAssignedHRBuCa";

    /**
     * Page cache flag for the buentry redraw: initDataAuthRange draws the entry when the flag is
     * absent or "true", then stores "false" so later calls skip it.
     */
    private static final String BU_REDRAWN = "bu_redrawn";

    /**
     * Page cache key written after a successful save, so getPageStatus treats a newly created
     * group as edited from then on.
     */
    private static final String CACHE_KEY_PAGE_STATUS = "PAGE_STATUS";

    private static final String PAGE_STATUS_EDIT = "EDIT";

    /**
     * Marks the data authorization tab as built; tabSelected uses it to skip rebuilding, and
     * dataRequiredVerify uses it to choose between checking the entry and checking stored data.
     */
    private static final String TAB_ORG_LOADED = "tabOrgLoaded";

    /**
     * Passed into AdminGroupService when it is created in initialize.
     */
    private static final Log LOGGER = LogFactory.getLog(AdminGroupPermEdit.class);

    private static final String KEY_ADMINORG = "adminorg";

    private static final String KEY_USERGROUP = "usergroup";

    /**
     * Holds the tree, tab and F7 logic shared by the event handlers; it is built in initialize, so
     * every handler below relies on initialize having run first.
     */
    private AdminGroupService adminGroupService;
    @Override
    public void initialize() {
        super.initialize();
        // Each plugin instance gets its own service bound to this plugin and its view; the service
        // must be initialized before any tree or tab call.
        this.adminGroupService = new AdminGroupService(this, LOGGER, false);
        this.adminGroupService.initialize();
    }

    // 获取锁
    private void getLock() {
        // A form opened in view mode gets only a tip and never tries to take the lock.
        OperationStatus status = getView().getFormShowParameter().getStatus();
        if (Objects.nonNull(status) && OperationStatus.VIEW.equals(status)) {
            getView().showTipNotification(ResManager.loadKDString("当前分组不在您的管控范围内，以查看方式打开。", "AdminGroupPermEdit_13",
                    "hrmp-hrcs-formplugin", new Object[0]));
            return;
        }
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String adminGroupId = (String)customParams.get("adminGroupId");
        // The table name and section together identify the lock record; handleLock receives the
        // same pair so the holder lookup and the lock refer to one record.
        String tableName = "hrcs_admingroupdetail";
        String section = "groupassignperm";
        // Finds the user who holds the lock, so the message can name them; if no record comes
        // back, the name stays empty.
        DynamicObject[] dynamicObjects = RoleMemberAssignServiceHelper.mutexDataLockUser(adminGroupId, tableName, section);
        String name = "";
        if (dynamicObjects != null && dynamicObjects.length > 0) {
            name = dynamicObjects[0].getString("user.name");
        }

        // handleLock returns false when the lock cannot be taken; the form then drops to view
        // mode, and afterCreateNewData reads that status right after this method returns.
        boolean require = RoleServiceHelper.handleLock(adminGroupId, tableName, getView(), section,
                ResManager.loadKDString("%s正在编辑该记录，以查看方式打开。","AdminGroupPermEdit_6","hrmp-hrcs-formplugin", new Object[]{name}));
        if (!require) {
            getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
        }
    }

    /**
     * 新建时触发
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Must run first, because it may change the show status to view, and that status decides
        // which branch below runs.
        getLock();

        // 先从自定义参数获取用户分组Id和所在级别
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // All three custom parameters arrive as strings; a missing or non-numeric id or level
        // makes the parse calls below throw.
        String adminGroupStr = (String) customParams.get("adminGroupId");
        String adminGroupParentIdStr = (String)customParams.get("adminGroupParentId");
        String levelStr = (String)customParams.get("level");

        // 用户自定义参数中的 分组Id
        long adminGroupId = Long.parseLong(adminGroupStr);
        // 用户自定义参数中的 级别
        Long level = Long.parseLong(levelStr);
        // Inside beginInit/endInit, setValue does not fire propertyChanged, so loading does not
        // set the dataChanged flag that beforeClosed checks.
        getModel().beginInit();
        // 设置分组父节点，须在生成编号前
        if (!adminGroupParentIdStr.equals("0")) {
            getModel().setValue("parentgroupid", Long.valueOf(adminGroupParentIdStr));
        }

        // Edit and view both load number, name and description from the stored group; only the
        // view status they set differs.
        if (getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT)) {
            setBaseInfo(adminGroupId);
            getView().setStatus(OperationStatus.EDIT);
        } else if (getView().getFormShowParameter().getStatus().equals(OperationStatus.VIEW)) {
            setBaseInfo(adminGroupId);
            getView().setStatus(OperationStatus.VIEW);
        } else if (getView().getFormShowParameter().getStatus().equals(OperationStatus.ADDNEW)) {
            //如果是新增用户管理员，应用编号生成规则
            String number = CodeRuleServiceHelper.readNumber("perm_admingroup", getModel().getDataEntity().getDynamicObject("parentgroupid"), null);
            if (HRStringUtils.isNotEmpty(number)) {
                getView().setEnable(Boolean.FALSE, "number");
                getModel().setValue("number", number);
            }
        }
        // usergroup holds the current group id, which every later handler reads through
        // KEY_USERGROUP.
        getModel().setValue("usergroup", adminGroupId);

        getModel().setValue("level", level);
        getModel().endInit();

        // Clears the change mark so that filling the fields does not count as an edit.
        getModel().setDataChanged(false);
        // 缓存当前分组信息，供切换页签使用
        if (level == 1L) {
            adminGroupParentIdStr = "0";
        }
        getPageCache().put("current_group_info", adminGroupStr + '_' + adminGroupParentIdStr + '_' + level);
        // Parsed after the level-1 override, so the trees of a top group are built against parent
        // 0.
        long adminGroupParentId = Long.parseLong(adminGroupParentIdStr);

        // The left tree shows the function range available from the parent; the right tree shows
        // what this group already has.
        adminGroupService.initSysLeftTree(adminGroupParentId, level, this.getView());
        // 初始化右边树：分组的管理员功能范围
        adminGroupService.initSysRightTree(adminGroupId, level);

        // Builds the app authorization tab at creation; tabSelected reloads it each time the tab
        // is opened.
        adminGroupService.loadAppTab(adminGroupParentId, adminGroupId, level);

        // 数据授权范围
        initDataAuthRange(adminGroupParentId, adminGroupId, level);
        // 标记数据授权范围页签已加载
        getPageCache().put(TAB_ORG_LOADED, "true");
    }

    /**
     * 设置基础信息
     *
     * @param adminGroupId
     */
    private void setBaseInfo(long adminGroupId) {
        // Expects the group to exist; the single queried row is used without a null check.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("perm_admingroup");
        DynamicObject group = serviceHelper.queryOne("number,name,description", new QFilter("id", "=", adminGroupId));
        getModel().setValue("number", group.getString("number"));
        getModel().setValue("name", group.getString("name"));
        getModel().setValue("description", group.getString("description"));
    }

    /**
     * 数据授权范围
     *
     * @param adminGroupParentId 当前节点的父节点id
     * @param adminGroupId       当前节点的id
     * @param level              当前级别: 子节点的级别会比父节点的大1
     */
    private void initDataAuthRange(long adminGroupParentId, long adminGroupId, long level) {
        // For levels 1 and 2 the first call hides "flexpanelap3", shows the "hrcs_admingrouptip"
        // form inside "flexpanelap4", sets "defaultDataRange" and returns. Later calls at those
        // levels go on: setOrgRange returns at once, and only buentry is drawn. For example, a
        // level-2 group shows the tip at creation, and clicking btn_addapp later draws every
        // business unit.
        String defaultDataRange = getPageCache().get("defaultDataRange");
        // 是否第一次加载: 如果没有赋值，就说明是第一次加载
        if (level < 3 && StringUtils.isEmpty(defaultDataRange)) {
            getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap3"});
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.InContainer);
            showParameter.getOpenStyle().setTargetKey("flexpanelap4");
            showParameter.setFormId("hrcs_admingrouptip");
            getView().showForm(showParameter);
            getPageCache().put("defaultDataRange", "true");
            return;
        }
        //设置组织的选择值
        setOrgRange(adminGroupParentId, adminGroupId, level);
        //HR业务单元子单据体的设置
        String buRedrawn = getPageCache().get(BU_REDRAWN);
        // Null means the entry was never drawn; any value other than "true" (normally "false", set
        // below) means it is already drawn, and it is kept as is.
        if (buRedrawn != null && !HRStringUtils.equals("true", buRedrawn)) {
            return;
        }
        // 加载当前分组已添加的业务单位的值
        Map<String, List<Object>> buRangeMap = adminGroupService.queryBuRange(adminGroupId);
        // HR业务单元:全量数据
        Map<String, Map<String, Object>> allHrBuCaMap = adminGroupService.hrAdminGroupPermHelper.getAllHrBuCaMap();
        // 要绘制的HR业务单元: 级别不大于3时取全量，否则取父级数据
        List<String> toDrawHRBuCa;
        // Up to level 3 every business unit is drawn; deeper groups see only the units the parent
        // has. For example, a level-4 group whose parent has units A and B gets two rows.
        if (level <= 3) {
            toDrawHRBuCa = Lists.newArrayList(allHrBuCaMap.keySet());
        } else {
            Map<String, List<Object>> parentBuRangeMap = adminGroupService.queryBuRange(adminGroupParentId);
            toDrawHRBuCa = Lists.newArrayList(parentBuRangeMap.keySet());
        }
        // 先按业务单元排序
        toDrawHRBuCa = toDrawHRBuCa.stream().filter(it -> allHrBuCaMap.get(it) != null).sorted().collect(Collectors.toList());

        // 已分配角色的业务单元
        List<String> allAssignedHRBuCa = (List<String>) SerializationUtils.fromJsonString(getPageCache().get(ALL_ASSIGNED_HR_BUCA), List.class);

        getModel().beginInit();
        // Rows are deleted and recreated, so that the index used in setValue equals the row's
        // position.
        getModel().deleteEntryData("buentry");
        for (int index = 0; index < toDrawHRBuCa.size(); index++) {
            String buId = toDrawHRBuCa.get(index);
            getModel().createNewEntryRow("buentry");
            // 业务单元
            getModel().setValue(FIELD_BU_TYPE, buId, index);
            // 分配范围
            if (level >= 3L && buRangeMap.get(buId) != null) {
                Object[] objects = buRangeMap.get(buId).stream().filter(Objects::nonNull).toArray();
                getModel().setValue("bucarange", objects, index);
            }
            // 1：设置为已分配, 0：设置为未分配
            getModel().setValue(FIELD_BU_CLASS, allAssignedHRBuCa.contains(buId) ? "1" : "0", index);
        }
        // Blocks the next redraw, so later calls keep the user's edits in the entry.
        getPageCache().put(BU_REDRAWN, "false");
        getModel().endInit();
        // The redraw is a load, not an edit, so the change mark is cleared before the entry is
        // refreshed on the client.
        getModel().setDataChanged(false);
        getView().updateView("buentry");
    }

    /**
     * 设置组织的选择值
     *
     * @param adminGroupParentId
     * @param adminGroupId
     * @param level
     */
    private void setOrgRange(long adminGroupParentId, long adminGroupId, long level) {
        // Groups above level 3 have no org structure rows.
        if (level < 3) {
            return;
        }
        // propertyChanged sets org_change when the user edits a range; reloading would overwrite
        // that edit with stored data.
        String orgChange = getPageCache().get("org_change");
        if (orgChange != null && HRStringUtils.equals("true", orgChange)) {
            return;
        }
        //加载父级的值
        String parentOrgIdsStr = getPageCache().get("parentOrgIds");
        Map<Long, List<Long>> parentOrgMap = Maps.newHashMapWithExpectedSize(16);

        if (null == parentOrgIdsStr) {
            DynamicObject[] dynamicObjects = HRAdminGroupPermHelper.queryDataRange(adminGroupParentId);
            for (DynamicObject dynamicObject : dynamicObjects) {
                long structId = dynamicObject.getLong("struct.id");
                long adminOrgId = dynamicObject.getLong("adminorg.id");
                // The first time a struct id appears, a new list is made, and the put stores it;
                // for later rows the existing list grows.
                List<Long> orgIdList = parentOrgMap.getOrDefault(structId, Lists.newArrayListWithExpectedSize(dynamicObjects.length));
                orgIdList.add(adminOrgId);
                parentOrgMap.put(structId, orgIdList);
            }
            getPageCache().put("parentOrgIds", SerializationUtils.toJsonString(parentOrgMap));
        }

        // This key holds "true" once the org entry has been built for the page;
        // removeOriginDataCache deletes it so the next call rebuilds.
        String adminOrgIdsStr = getPageCache().get("orignAdminOrgIds");

        // 是否重新加载：如果没有，则重新加载
        boolean adminOrgReloaded = Boolean.TRUE.toString().equals(adminOrgIdsStr);
        if (!adminOrgReloaded) {
            // 查询所有组织架构项目
            List<DynamicObject> orgStructList = getOrgStructList();

            // 当前节点的数据
            DynamicObject[] dynamicObjects = HRAdminGroupPermHelper.queryDataRange(adminGroupId);
            // Groups the current group's stored ranges by org structure id, so each structure row
            // gets all its admin orgs.
            Map<Long, List<DynamicObject>> orgGroup = Arrays.stream(dynamicObjects)
                    .collect(Collectors.groupingBy(dyn -> dyn.getLong("struct.id")));

            // 组织单据体
            DynamicObjectCollection dynamicObjectCollection = getModel().getDataEntity(true).getDynamicObjectCollection("orgentry");

            getModel().beginInit();
            for (DynamicObject dynamicObject : orgStructList) {
                long structId = dynamicObject.getLong("id");
                List<DynamicObject> orgList = orgGroup.get(structId);
                List<Long> parOrgIdList = parentOrgMap.get(structId);
                // At level 3 every structure gets a row. Deeper, a structure is skipped only when
                // neither this group nor its parent has a range in it: a level-4 group with no
                // ranges anywhere in struct 7 gets no row for 7.
                if (CollectionUtils.isEmpty(orgList) && level > 3 && CollectionUtils.isEmpty(parOrgIdList)) {
                    continue;
                }
                DynamicObject row  = dynamicObjectCollection.addNew();
                // Joins the admin org ids of rows that carry an admin org; the full id list set
                // further down replaces this value.
                if (!CollectionUtils.isEmpty(orgList)) {
                    // 所属组织信息
                    String orgIds = orgList.stream().filter(it->null != it.get("adminorg"))
                            .map(it -> it.getString("adminorg.id")).collect(Collectors.joining(";"));
                    row.set("orgrange", orgIds);
                }
                // 组织架构对象
                row.set("struct", dynamicObject);
                HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_orgteamquery");
                // A row without stored ranges keeps only its structure, with no org name and no
                // range.
                if (org.apache.commons.collections.CollectionUtils.isEmpty(orgList)) {
                    continue;
                }
                List<Long> orgIds = orgList.stream().map(it -> it.getLong("adminorg.id")).collect(Collectors.toList());
                // Names come back in query order, not in the order of orgIds, so names and ids are
                // joined separately.
                DynamicObjectCollection orgTeams = serviceHelper.queryOriginalCollection("name", new QFilter[]{new QFilter("id", "in", orgIds)});
                String orgTeamNames = orgTeams.stream().map(it -> it.getString("name")).collect(Collectors.joining(";"));
                // 组织名称
                row.set(FIELD_ORG_NAME, orgTeamNames);
                // Ids are joined with ";", e.g. [101, 102] gives "101;102"; the entry stores this
                // string as the row's range.
                String orgIdStr = orgIds.stream().map(it -> String.valueOf(it)).collect(Collectors.joining(";"));
                row.set("orgrange", orgIdStr);
            }
            getModel().endInit();
            // Marks the entry as built so later calls, such as from clicks or tab switches, keep
            // it.
            getPageCache().put("orignAdminOrgIds", Boolean.TRUE.toString());
            getView().updateView("orgentry");

        }
        // 重置数据变更状态
        getModel().setDataChanged(false);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // A special-user flag of "true" opens the form with no further check; otherwise a
        // non-empty message cancels opening and is shown to the user.
        String showFormSpecial = e.getFormShowParameter().getCustomParam("FormShowParam_ShowForSpecialUser");
        if ("true".equals(showFormSpecial)) {
            return;
        }
        String unableShowInfo = e.getFormShowParameter().getCustomParam("formShowParm_show_unableInfo");
        if (StringUtils.isNotEmpty(unableShowInfo)) {
            e.setCancel(true);
            e.setCancelMessage(unableShowInfo);
        }
    }

    @Override
    public void afterBindData(EventObject e)
    {
        super.afterBindData(e);
        HashMap<String, Object> map = new HashMap<>();
        // Sets the org structure entry's column resize mode to "preset" through control metadata.
        map.put("columnResizeMode", "preset");
        this.getView().updateControlMetadata("orgentry", map);
        // With a single organization the business unit tab is hidden, so its lazy build in
        // tabSelected never runs.
        if (PermFormCommonUtil.isSingleOrg()) {
            IFormView view = this.getView();
            view.setVisible(Boolean.FALSE, new String[]{"tabpage_bizunit"});
        }
        // Runs on every bind and records this group and its subgroups in the shared app cache used
        // by lockSonSave and isLock.
        loadLockCache();
    }

    /**
     * 点击事件
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        // 当前分组Id
        long adminGroupId = getModel().getDataEntity().getLong(KEY_USERGROUP);
        // 父分组Id
        long adminGroupParentId = getModel().getDataEntity().getLong("parentgroupid.id");
        // 当前分组级别
        long level = getModel().getDataEntity().getLong("level");

        Control control = (Control) evt.getSource();
        String ctrlKey = control.getKey();
        switch (ctrlKey) {
            // Adding or removing orgs works on the business unit trees, with the same "11"
            // argument that tabSelected and queryTreeNodeChildren pass for them.
            case "btn_addorg":
                adminGroupService.addOrg(adminGroupId, level, "11");
                break;
            case "btn_deleteorg":
                adminGroupService.removeSelOrg(adminGroupId, level, "11");
                break;
            case "btn_addapp":
                // The data authorization range is rerun after an app change; its buentry part
                // still obeys the BU_REDRAWN flag.
                adminGroupService.addApp();
                initDataAuthRange(adminGroupParentId, adminGroupId, level);
                break;
            case "btn_delapp":
                adminGroupService.removeSelApp();
                initDataAuthRange(adminGroupParentId, adminGroupId, level);
                break;
            case "btn_addsys":
                adminGroupService.addSys();
                break;
            case "btn_delsys":
                adminGroupService.removeSys();
                break;
            // Clicking the org name cell opens the org F7, whose selection comes back through
            // closedCallBack.
            case FIELD_ORG_NAME:
                adminGroupService.showOrgF7();
                break;
            default:
                break;
        }

    }

    /**
     * 保存后触发
     *
     * @param bo
     */
    public void afterSave(AdminGroupPermSubBO bo) {
    }

    @Override
    public void itemClick(ItemClickEvent evt) {

        String itemKey = evt.getItemKey();
        // Only the save button is handled; other toolbar items fall through with no action.
        if ("btn_save".equals(itemKey)) {
            // 仅hr管理员使用
            if (!HRAdminService.isHrAdmin()) {
                throw new KDBizException(ResManager.loadKDString("您无法访问该功能，因为您不是HR领域管理员。", "HRAdminStrictPlugin_0", "hrmp-hrcs-formplugin", new Object[0]));
            }
            // Clears the flag that beforeSave and doSave write, so a result left from an earlier
            // attempt is not read.
            getView().getPageCache().put("saveValidateFlag", null);
            DynamicObject dataEntity = getModel().getDataEntity(true);
            // The proxy includes this plugin and any extension registered under this point name;
            // every one of them must approve the save.
            HRPluginProxy<IAdminGroupPermSubPlugin> proxy = new HRPluginProxy<>(this, IAdminGroupPermSubPlugin.class, "kd.hr.hrcs.formplugin.web.perm.hradmin.AdminGroupPermEdit#itemClick", null);
            List<Boolean> results = proxy.callAfter(plugin -> plugin.beforeSave(new AdminGroupPermSubBO(getModel(), getView())));

            // An empty result list, or any null or false answer, stops the save; the plugin that
            // refused has already shown its message.
            if (CollectionUtils.isEmpty(results) || results.stream().anyMatch(rs -> rs == null || Boolean.FALSE.equals(rs))) {
                return;
            }

            // confirm returns true when it has shown a prompt; the save then continues in
            // confirmCallBack only if the user answers Yes, while false saves at once.
            boolean confirm = confirm(dataEntity);
            if (!confirm) {
                afterConfirm();
            }
        }
    }

    @Override
    public boolean beforeSave(AdminGroupPermSubBO bo) {
        IDataModel model = bo.getModel();
        IFormView view = bo.getView();
        DynamicObject dataEntity = model.getDataEntity(true);
        // 保存数据前校验
        if (!nameExisted() && dataRequiredVerify(dataEntity) && !isLock()) {
            return true;
        }
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // A failed check is logged as a failed operation, marked new or edit by the "isAddNew"
        // cache value, and the flag is set to "false".
        HRAdminGroupService.writeOpLog(false, getPageCache().get("isAddNew"), (String)getModel().getValue("number"), formShowParameter.getAppId());
        view.getPageCache().put("saveValidateFlag", Boolean.FALSE.toString());

        return false;
    }

    @Override
    public void doSave(AdminGroupPermSubBO bo) {
        IFormView view = bo.getView();
        // The flag records the real save result as "true" or "false".
        boolean isSuccess = save();
        view.getPageCache().put("saveValidateFlag", String.valueOf(isSuccess));
    }

    /**
     * 判断分组名称是否存在
     *
     * @return true表示存在
     */
    private boolean nameExisted() {
        IFormView view = getView();

        DynamicObject dataEntity = getModel().getDataEntity();
        long adminGroupId = dataEntity.getLong(KEY_USERGROUP);
        String name = dataEntity.getString("name");
        // A blank name is reported as existing, which makes validation fail with the "fill in the
        // name" tip.
        if (HRStringUtils.isBlank(name)) {
            view.showTipNotification(ResManager.loadKDString("请填写名称。", "AdminGroupPermEdit_39", "hrmp-hrcs-formplugin", new Object[0]));
            return true;
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("perm_admingroup");
        // A row with the same name but a different id is a duplicate. A match on the group's own
        // id is allowed: renaming group 5 to its current name finds row 5 and passes.
        DynamicObject sameNameGroup = serviceHelper.queryOriginalOne("id,name", new QFilter("name", "=", name));

        if (null != sameNameGroup && adminGroupId != sameNameGroup.getLong("id")) {
            view.showTipNotification(ResManager.loadKDString("名称已存在。", "AdminGroupPermEdit_35", "hrmp-hrcs-formplugin", new Object[0]));
            return true;
        }
        return false;
    }

    /**
     * 当使用者点击XX界面上的关闭按钮的时候 事件为触发动作执行前，不管触发者是客户端还是服务器端
     *
     * @param e
     */
    @Override
    @ExcludeFromJacocoGeneratedReport
    public void beforeClosed(BeforeClosedEvent e) {
        IDataModel model = getModel();

        // Only edits to org range, business unit range, name or description set this flag; save
        // clears it through removeCache.
        boolean ifChanged = StringUtils.isNotEmpty(getPageCache().get("dataChanged"));

        // 如果有修改，弹出提示，点“yes”可以关闭窗口，点“cancel”不关闭，阻断
        if (ifChanged) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("beforeCloseConfirm", this);
            Map<Integer, String> btnNameMaps = new HashMap<>();
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回编辑", "AdminGroupPermEdit_23", "hrmp-hrcs-formplugin", new Object[0]));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接退出", "AdminGroupPermEdit_24", "hrmp-hrcs-formplugin", new Object[0]));
            MessageBoxOptions options = MessageBoxOptions.OKCancel;
            String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？如果不保存，将丢失这些更改。", "AdminGroupPermEdit_25", "hrmp-hrcs-formplugin", new Object[0]);
            // The close is cancelled while the prompt is open; on Yes, confirmCallBack closes the
            // form itself.
            getView().showConfirm(msg, model.getChangeDesc(), options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
            e.setCancel(true);
        } else {
            //没有变更直接退出释放锁
            Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
            String adminGroupStr = (String)customParams.get("adminGroupId");
            // The lock is released only when the form was opened for editing.
            if (getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT)) {
                MutexHelper.release("hrcs_admingroupdetail", "groupassignperm", adminGroupStr);
            }
            // Clears the origin data keys and this group's entries in the shared lock cache.
            removeCacheByClose();
        }
    }

    /**
     * 当点击弹出窗口的某一项按钮时，触发此事件
     *
     * @param event 事件源对象
     */
    @Override
    @ExcludeFromJacocoGeneratedReport
    public void confirmCallBack(MessageBoxClosedEvent event) {
        String callBackId = event.getCallBackId();
        if ("beforeCloseConfirm".equals(callBackId)) {
            // 更改了修改，不保存，直接退出
            if (event.getResult() == MessageBoxResult.Yes) {
                // 关闭PC端当前界面
                PermFormCommonUtil.closeClientForm(getView());
                //释放锁
                Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
                String adminGroupStr = (String)customParams.get("adminGroupId");
                if (getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT)) {
                    MutexHelper.release("hrcs_admingroupdetail", "groupassignperm", adminGroupStr);
                }
                //直接退出清空cache
                removeCacheByClose();
            }
        } else if ("btn_save".equals(callBackId)) {
            // This is the prompt from confirm; Yes runs the saves that were held back, while No
            // leaves the form unsaved and open.
            if (event.getResult() == MessageBoxResult.Yes) {
                afterConfirm();
            }
        }
    }

    /**
     * 树节点事件：勾选
     *
     * @param event
     */
    public void treeNodeCheck(TreeNodeCheckEvent event) {
        // Tree check handling is left wholly to the service.
        adminGroupService.treeNodeCheck(event);
    }

    /**
     * 异步加载树形字典模型下的树成员
     *
     * @param e the event object
     */
    @Override
    public void queryTreeNodeChildren(TreeNodeEvent e) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String adminGroupIdStr = (String)customParams.get("adminGroupId");
        String adminGroupParentIdStr = (String)customParams.get("adminGroupParentId");
        // This constant parent id is treated like "0" before parsing.
        if ("8609760E-EF83-4775-A9FF-CCDEC7C0B689".equalsIgnoreCase(adminGroupParentIdStr)) {
            adminGroupParentIdStr = "0";
        }
        Long adminGroupId = Long.parseLong(adminGroupIdStr);
        TreeView tv = (TreeView) e.getSource();
        String nodeId = (String) e.getNodeId();
        switch (tv.getKey()) {
            case "orgtree":
                //orgtree 组织架构树
                adminGroupId = Long.parseLong(adminGroupParentIdStr);
                // When "11_super" is in the page cache, the left tree is rooted at 0 instead of at
                // the parent group.
                String topBizTree = getPageCache().get("11_super");
                if (StringUtils.isNotEmpty(topBizTree)) {
                    adminGroupService.commonQueryTreeNodeChildren(tv, nodeId, "11", 0L, "orgTreeLeftRoot", true, "orgTreeLeftNodeIds");
                } else {
                    adminGroupService.commonQueryTreeNodeChildren(tv, nodeId, "11", adminGroupId, "orgTreeLeftRoot", true, "orgTreeLeftNodeIds");
                }
                break;
            case "selectedorgtree":
                //selectedorgtree 已选组织
                adminGroupService.commonQueryTreeNodeChildren(tv, nodeId, "11", adminGroupId, "orgTreeRightRoot", false, "orgTreeRightNodeIds");
                break;
            default:
                break;
        }
    }

    /**
     * F7 过滤
     *
     * @param evt
     */
    @Override
    @ExcludeFromJacocoGeneratedReport
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // F7 filtering is left wholly to the service.
        adminGroupService.beforeF7Select(evt);
    }

    /**
     * 标签切换事件
     *
     * @param tabSelectEvent
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        // The function range tab is built at creation, so switching to it needs no work.
        if ("tabpage_sys".equals(tabKey)) {
            return;
        }
        // Reads the "id_parent_level" value cached in afterCreateNewData; "123_45_3" gives group
        // 123, parent 45, level 3.
        String currentGroupInfo = getPageCache().get("current_group_info");
        String[] info = currentGroupInfo.split("_");
        Long adminGroupId = Long.parseLong(info[0]);
        Long adminGroupParentId = Long.parseLong(info[1]);
        Long level = Long.parseLong(info[2]);
        if ("tabpage_bizunit".equals(tabKey)) {
            //业务范围
            String treeLoaded = getPageCache().get("tree_bizunit_loaded");
            if (StringUtils.isNotEmpty(treeLoaded)) {
                return;
            }
            adminGroupService.initBizUnitMap();
            adminGroupService.initUnitTree("11", adminGroupParentId, level, true);
            adminGroupService.buildSelectedOrgTree(adminGroupId, "11", level);
            getPageCache().put("tree_bizunit_loaded", "true");
            return;
        } else if ("tabpage_app".equals(tabKey)) {
            //应用授权范围
            adminGroupService.loadAppTab(adminGroupParentId, adminGroupId, level);
        } else if ("tabpage_adminorg".equals(tabKey)) {
            //数据授权范围
            String tabOrgLoaded = getPageCache().get(TAB_ORG_LOADED);
            // Normally already set at creation, so this branch rebuilds only if the flag was
            // removed.
            if (StringUtils.isNotEmpty(tabOrgLoaded)) {
                return;
            }
            initDataAuthRange(adminGroupParentId, adminGroupId, level);
            getPageCache().put(TAB_ORG_LOADED, "true");
        }
    }

    /**
     * 字段值变化时触发
     *
     * @param evt
     */
    @Override
    public void propertyChanged(PropertyChangedArgs evt) {
        super.propertyChanged(evt);
        // 获得属性的名称
        String name = evt.getProperty().getName();
        // An org range edit stops setOrgRange from reloading stored data and tells save which
        // parts changed.
        if (HRStringUtils.equals(name, "orgrange")) {
            getPageCache().put("org_change", "true");
            getPageCache().put("dataChanged", "true");
            return;
        }
        // bu_change makes save send the origin business unit data for comparison.
        if (HRStringUtils.equals(name, "bucarange")) {
            getPageCache().put("bu_change", "true");
            getPageCache().put("dataChanged", "true");
            return;
        }
        if (HRStringUtils.equals(name, "name") || HRStringUtils.equals(name, "description")) {
            getPageCache().put("dataChanged", "true");
            return;
        }
        // When the org name is cleared, the current row's range is cleared too, so name and range
        // stay in step.
        if (HRStringUtils.equals(FIELD_ORG_NAME, name)) {
            ChangeData changeData = evt.getChangeSet()[0];
            String newValue = (String) changeData.getNewValue();
            if (HRStringUtils.isEmpty(newValue)) {
                int index = getModel().getEntryCurrentRowIndex("orgentry");
                getModel().setValue("orgrange", "", index);
            }
        }
    }

    @ExcludeFromJacocoGeneratedReport
    private boolean save() {
        IPageCache pageCache = getPageCache();

        DynamicObject dataEntity = getModel().getDataEntity();
        long adminGroupId = dataEntity.getLong(KEY_USERGROUP);
        // The request language is used for the pre-save log image.
        String langStr = RequestContext.get().getLang().name();

        Map<String, String> saveVarMap = Maps.newHashMapWithExpectedSize(32);
        // The before-save image, app id and form name are sent only when permission logging is on.
        if (PermCommonUtil.isEnablePermLog()) {
            String preData = PermAdminLogHelper.adminGroupPermSaveImage(adminGroupId, langStr, false, null);
            saveVarMap.put("preData", preData);
            saveVarMap.put("appId", this.getView().getFormShowParameter().getAppId());
            saveVarMap.put("formNum", getModel().getDataEntityType().getName());
        }
        // Every value below is copied from the page cache as is, and may be null; the save
        // operation receives the whole map as one JSON string.
        String isAddNew = this.getView().getPageCache().get("isAddNew");
        saveVarMap.put("isAddNew", isAddNew);
        //功能范围
        String sys_change = pageCache.get("sys_change");
        saveVarMap.put("sys_change", sys_change);
        saveVarMap.put("sys_add_ids", pageCache.get("sys_add_ids"));
        saveVarMap.put("sys_del_ids", pageCache.get("sys_del_ids"));
        saveVarMap.put("Origin_SysData", pageCache.get("Origin_SysData"));
        //应用范围
        String app_change = pageCache.get("app_change");
        saveVarMap.put("app_change", app_change);
        saveVarMap.put("app_add_ids", pageCache.get("app_add_ids"));
        saveVarMap.put("app_del_ids", pageCache.get("app_del_ids"));
        saveVarMap.put("Origin_AppData", pageCache.get("Origin_AppData"));
        //组织范围
        String orgChange = pageCache.get("org_change");
        saveVarMap.put("org_change", orgChange);
        //HR业务单元
        saveVarMap.put("orignAdminOrgIds", pageCache.get("orignAdminOrgIds"));
        String biz_change = pageCache.get("biz_change");
        saveVarMap.put("biz_change", biz_change);
        saveVarMap.put("biz_add_ids", pageCache.get("biz_add_ids"));
        saveVarMap.put("biz_del_ids", pageCache.get("biz_del_ids"));
        // The business unit snapshot key includes the group id; group 123 uses "123_BizDatas".
        saveVarMap.put(adminGroupId + "_BizDatas", pageCache.get(adminGroupId + "_BizDatas"));
        //HR业务单元-子单
        String buRangeChange = pageCache.get("bu_change");
        saveVarMap.put("bu_change", buRangeChange);
        saveVarMap.put("orignBuData" + adminGroupId, pageCache.get("orignBuData" + adminGroupId));

        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("saveVar", SerializationUtils.toJsonString(saveVarMap));
        // The "tag_of_view" variable is set to "true" on the save operation.
        operateOption.setVariableValue("tag_of_view", Boolean.TRUE.toString());
        // Saves the full entity, entries included, as a "hrcs_admingroupdetail" record.
        OperationResult operationResult = OperationServiceHelper.executeOperate("save", "hrcs_admingroupdetail",
                new DynamicObject[]{getModel().getDataEntity(true)}, operateOption);

        if (operationResult.isSuccess()) {
            // 保存成功
            Map<String,String> returnMap = operationResult.getCustomData();
            long level = dataEntity.getLong("level");
            if (!HRStringUtils.isEmpty(returnMap.get("sysTreeRightRoot"))) {
                pageCache.remove("sysTreeRightRoot");
                adminGroupService.initSysRightTree(adminGroupId, level);
            }
            if (!HRStringUtils.isEmpty(returnMap.get("Current_AppData"))) {
                pageCache.remove("Current_AppData");
                adminGroupService.buildSelectedAppTree(adminGroupId, level);
            }
            if (!HRStringUtils.isEmpty(returnMap.get("org_change"))) {
                pageCache.remove("org_change");
            }
            // A drawn selected business unit tree is redrawn from stored data after its cached
            // root and current snapshot are removed.
            if (!HRStringUtils.isEmpty(pageCache.get("orgTreeRightRoot"))) {
                pageCache.remove("orgTreeRightRoot");
                pageCache.remove(adminGroupId + "_current_BizDatas");
                // 重新绘制已选的HR业务单元树
                adminGroupService.buildSelectedOrgTree(adminGroupId, "11", level);
            }
            // After a business unit range change, the origin business unit data is replaced with the
            // snapshot the operation returned, so the next save compares against the saved state.
            if (!HRStringUtils.isEmpty(buRangeChange)) {
                pageCache.remove("bu_change");
                //加载变更数据，HR业务单元-子单
                pageCache.put("orignBuData" + adminGroupId, returnMap.get("orignBuData" + adminGroupId));
            }
            //移除新增标识
            this.getView().getPageCache().remove("isAddNew");
            // Cache changes are written out before the lock cache and change flags are updated.
            this.getView().getPageCache().saveChanges();
            //锁定由当前分组打开的下级分组
            lockSonSave();
            //清除页面变更缓存
            removeCache();
            //保存成功后变更为编辑状态
            getView().getPageCache().put(CACHE_KEY_PAGE_STATUS, PAGE_STATUS_EDIT);
            getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "AdminGroupPermEdit_29", "hrmp-hrcs-formplugin",
                    new Object[0]), 2000);
            return true;
        } else {
            // 保存失败
            getView().showErrorNotification(operationResult.getMessage());
            return false;
        }
    }


    /**
     * 验证是否必填字段已填写完整
     *
     * @return
     */
    private boolean dataRequiredVerify(DynamicObject dataEntity) {
        IPageCache pageCache = getPageCache();
        String name = dataEntity.getString("name");
        // An empty name is reported both as a notification and as a field tip on "name".
        if (name == null || name.isEmpty()) {
            String tip =ResManager.loadKDString("名称不能为空", "AdminGroupPermEdit_30", "hrmp-hrcs-formplugin",
                    new Object[0]);
            FieldTip fieldTip = new FieldTip();
            fieldTip.setSuccess(false);
            fieldTip.setFieldKey("name");
            fieldTip.setTip(tip);
            getView().showTipNotification(tip);
            getView().showFieldTip(fieldTip);
            return false;
        }
        OperationStatus status = getPageStatus();
        // 如果是新建状态时：
        if (status.equals(OperationStatus.ADDNEW)) {
            // A new group must have every range in the page cache, and the org entry is always
            // checked because the tab is built at creation.
            return checkNull(dataEntity, pageCache) && checkOrgEntry(true);
        } else {
            // 如果是编辑状态
            String tabOrgLoaded = pageCache.get(TAB_ORG_LOADED);
            // An edited group checks the org entry when the tab is loaded, otherwise the stored
            // ranges.
            return checkNullForEdit(dataEntity, pageCache) && checkOrgEntry(!HRStringUtils.isEmpty(tabOrgLoaded));
        }
    }

    private boolean checkNull(DynamicObject dataEntity, IPageCache pageCache) {
        // 校验管理员功能范围、应用授权范围、权限档案范围是否已分配，以及默认分类的职能类型组织是否设置范围
        List<String> tipList = Lists.newArrayListWithExpectedSize(16);
        // Current_SysData is a JSON set of selected function ids; a missing or empty set means no
        // function range.
        String adminGroupPermStr = pageCache.get("Current_SysData");
        if (StringUtils.isEmpty(adminGroupPermStr) | CollectionUtils.isEmpty((Set<String>) SerializationUtils.fromJsonString(adminGroupPermStr, Set.class))) {
            tipList.add(ResManager.loadKDString("“管理员功能范围”", "AdminGroupPermEdit_7", "hrmp-hrcs-formplugin", new Object[0]));
        }

        String appDataStr = pageCache.get("Current_AppData");
        if (StringUtils.isEmpty(appDataStr) || CollectionUtils.isEmpty((Set<String>) SerializationUtils.fromJsonString(appDataStr, Set.class))) {
            tipList.add(ResManager.loadKDString("“应用授权范围”", "AdminGroupPermEdit_8", "hrmp-hrcs-formplugin", new Object[0]));
        }

        // The selected business unit tree root is kept as JSON; a missing root or a root with no
        // children means the permission file range is empty.
        String permRootNodeStr = pageCache.get("orgTreeRightRoot");
        if (StringUtils.isNotEmpty(permRootNodeStr)) {
            TreeNode rootNode = SerializationUtils.fromJsonString(permRootNodeStr, TreeNode.class);
            List<TreeNode> children = rootNode.getChildren();
            if (children == null || children.size() <= 0) {
                tipList.add(ResManager.loadKDString("“权限档案范围”", "AdminGroupPermEdit_11", "hrmp-hrcs-formplugin", new Object[0]));
            }
        } else {
            tipList.add(ResManager.loadKDString("“权限档案范围”", "AdminGroupPermEdit_11", "hrmp-hrcs-formplugin", new Object[0]));
        }

        // 将缺失的范围合并为一条提示
        if (tipList.size() > 0) {
            String msg = String.join(ResManager.loadKDString("、", "AdminGroupPermEdit_10", "hrmp-hrcs-formplugin", new Object[0]), tipList);
            tipList.clear();
            tipList.add(ResManager.loadKDString("%s没有分配数据，请完善。", "AdminGroupPermEdit_12", "hrmp-hrcs-formplugin",
                    new Object[]{msg}));
        }

        // Added after the join, so both messages show in one notification.
        boolean masterEmpty = checkBuEntryEmpty(dataEntity);
        if (masterEmpty) {
            tipList.add(ResManager.loadKDString("“数据授权范围”中默认分类的职能类型组织必须设置范围。",
                    "AdminGroupPermEdit_40", "hrmp-hrcs-formplugin", new Object[0]));
        }
        if (tipList.size() > 0) {
            getView().showTipNotification(String.join("", tipList));
            return false;
        }
        return true;
    }

    @ExcludeFromJacocoGeneratedReport
    private boolean checkNullForEdit(DynamicObject dataEntity, IPageCache pageCache) {
        List<String> tipList = Lists.newArrayListWithExpectedSize(16);
        // 判断历史分组是否至少添加了一条：管理员功能范围
        String sys_change = pageCache.get("sys_change");
        boolean sysChanged = StringUtils.isNotEmpty(sys_change);
        if (sysChanged) {
            String adminGroupPermStr = pageCache.get("Current_SysData");
            if (StringUtils.isEmpty(adminGroupPermStr) | CollectionUtils.isEmpty((Set<String>) SerializationUtils.fromJsonString(adminGroupPermStr, Set.class))) {
                tipList.add(ResManager.loadKDString("“管理员功能范围”", "AdminGroupPermEdit_7", "hrmp-hrcs-formplugin", new Object[0]));
            }
        }
        //判断历史分组是否至少添加了一条：应用授权范围
        long adminGroupId = dataEntity.getLong(KEY_USERGROUP);
        // If the app tab was never opened, the stored app authorization rows are queried;
        // otherwise the cached current set is checked.
        String appLoaded = pageCache.get("tree_app_loaded");
        if (HRStringUtils.isEmpty(appLoaded)) {
            if (!hasAppPerm(adminGroupId)) {
                tipList.add(ResManager.loadKDString("“应用授权范围”", "AdminGroupPermEdit_8", "hrmp-hrcs-formplugin", new Object[0]));
            }
        } else {
            String appDataStr = pageCache.get("Current_AppData");
            if (StringUtils.isEmpty(appDataStr) || CollectionUtils.isEmpty((Set<String>) SerializationUtils.fromJsonString(appDataStr, Set.class))) {
                tipList.add(ResManager.loadKDString("“应用授权范围”", "AdminGroupPermEdit_8", "hrmp-hrcs-formplugin", new Object[0]));
            }
        }
        //判断历史分组是否至少添加了一条：权限档案范围
        String treeLoaded = getPageCache().get("tree_bizunit_loaded");
        if (HRStringUtils.isEmpty(treeLoaded)) {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_admingroupfile");
            // 根据用户分组查询分组档案范围明细
            DynamicObject[] groupFiles = serviceHelper.query("id", new QFilter[]{new QFilter("admingroup.id", "=", adminGroupId)});
            if (groupFiles.length <= 0) {
                tipList.add(ResManager.loadKDString("“权限档案范围”", "AdminGroupPermEdit_11", "hrmp-hrcs-formplugin", new Object[0]));
            }
        } else {
            String permRootNodeStr = pageCache.get("orgTreeRightRoot");
            if (StringUtils.isNotEmpty(permRootNodeStr)) {
                TreeNode rootNode = SerializationUtils.fromJsonString(permRootNodeStr, TreeNode.class);
                List<TreeNode> children = rootNode.getChildren();
                if (children == null || children.size() <= 0) {
                    tipList.add(ResManager.loadKDString("“权限档案范围”", "AdminGroupPermEdit_11", "hrmp-hrcs-formplugin", new Object[0]));
                }
            } else {
                tipList.add(ResManager.loadKDString("“权限档案范围”", "AdminGroupPermEdit_11", "hrmp-hrcs-formplugin", new Object[0]));
            }
        }

        // 将缺失的范围合并为一条提示
        if (tipList.size() > 0) {
            // Same merging as in checkNull: the missing parts become one message before the
            // business unit check is added.
            String msg = String.join(ResManager.loadKDString("、", "AdminGroupPermEdit_10",
                    "hrmp-hrcs-formplugin", new Object[0]), tipList);
            tipList.clear();
            tipList.add(ResManager.loadKDString("%s没有分配数据，请完善。", "AdminGroupPermEdit_12",
                    "hrmp-hrcs-formplugin", new Object[]{msg}));
        }

        boolean masterEmpty = checkBuEntryEmpty(dataEntity);
        if (masterEmpty) {
            tipList.add(ResManager.loadKDString("默认分类的职能类型组织必须设置范围。",
                    "AdminGroupPermEdit_41", "hrmp-hrcs-formplugin", new Object[0]));
        }

        if (tipList.size() > 0) {
            getView().showTipNotification(String.join("", tipList));
            return false;
        }
        return true;
    }

    private boolean checkBuEntryEmpty(DynamicObject dataEntity) {
        String allAssignedHRBuCaStr = getPageCache().get(ALL_ASSIGNED_HR_BUCA);
        List<String> allAssignedHRBuCa = (List<String>) SerializationUtils.fromJsonString(allAssignedHRBuCaStr, List.class);
        DynamicObjectCollection buColl = dataEntity.getDynamicObjectCollection("buentry");

        // True when any row whose unit is assigned has no range. Units A and B assigned, A with a
        // range and B without, gives true.
        return buColl.stream()
                .filter(it -> allAssignedHRBuCa.contains(it.getString(FIELD_BU_TYPE + ".id")))
                .anyMatch(it -> {
                    DynamicObjectCollection buRange = it.getDynamicObjectCollection("bucarange");
                    return org.apache.commons.collections.CollectionUtils.isEmpty(buRange);
                });
    }

    /**
     * 判断应用是否有授权
     *
     * @param adminGroupId 分组id
     * @return 是否存在应用授权
     */
    private boolean hasAppPerm(long adminGroupId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("perm_admingroupapp");
        QFilter filter = new QFilter("usergroup.id", "=", adminGroupId);
        // True when the group has at least one stored app authorization row.
        return serviceHelper.query("id", new QFilter[]{filter}).length > 0;
    }

    /**
     * 页面状态，新建还是编辑，这里要区分新增还是编辑（因为新增的数据和编辑的显示形式一样）
     *
     * @return
     */
    private OperationStatus getPageStatus() {
        String pageStatus = getView().getPageCache().get(CACHE_KEY_PAGE_STATUS);
        // The cached EDIT mark, set after the first save, takes priority over the show status, so
        // a newly created group is validated as edited after it is saved.
        if (HRStringUtils.equals(pageStatus, PAGE_STATUS_EDIT)) {
            return OperationStatus.EDIT;
        }
        return getView().getFormShowParameter().getStatus();
    }

    @ExcludeFromJacocoGeneratedReport
    private void removeCache() {
        IPageCache pageCache = getView().getPageCache();
        // Removes the change flags after a save so the next save starts from a clean state.
        pageCache.batchRemove(Arrays.asList(
                //数据变更标志
                "dataChanged", "sys_change", "sys_add_ids", "sys_del_ids", "biz_change",
                "biz_add_ids", "biz_del_ids", "admin_change", "admin_add_ids", "admin_del_ids",
                "app_change", "app_add_ids", "app_del_ids", "bu_change", "org_change"));
        //清除权限缓存
        HRPermCacheMgr.clearAllCache();
    }

    private void removeOriginDataCache(long adminGroupId) {
        IPageCache pageCache = getView().getPageCache();
        // Without these keys, setOrgRange rebuilds the parent map and the org entry on its next
        // call.
        pageCache.batchRemove(Arrays.asList(
                //组织架构父级的组织
                "parentOrgIds", "orignAdminOrgIds", "orignBuData" + adminGroupId
        ));
    }
    /**
     * When the tab is loaded it checks the on-screen org entry; otherwise it checks stored ranges.
     * Either way at least one structure of team type 1010 must have a range.
     */
    private boolean checkOrgEntry(boolean tabOrgLoaded) {

        DynamicObject dataEntity = getModel().getDataEntity(true);
        int count = 0;
        // 标签页已加载时校验单据体，否则直接取数据库数据进行判断
        if(tabOrgLoaded){
            // 组织架构单据体
            DynamicObjectCollection orgEntry =  dataEntity.getDynamicObjectCollection("orgentry");

            // Collects each row's classification id so team types can be looked up in one load.
            List<Long> classifyIdList = Lists.newArrayListWithExpectedSize(orgEntry.size());

            for (DynamicObject dynamicObject : orgEntry) {
                classifyIdList.add(dynamicObject.getLong("struct.otclassify.id"));
            }
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_otclassify");
            DynamicObject[] classifies = serviceHelper.loadDynamicObjectArray(classifyIdList.toArray());
            // Maps classification id to its team type id.
            Map<Long, Long> typeIdMap = Arrays.stream(classifies)
                    .collect(Collectors.toMap(re->re.getLong("id"), re->
                            re.getLong("teamtype.id")));

            boolean hasValue = false;
            // 团队类型为1010的组织架构至少设置一个范围
            for (DynamicObject dynamicObject : orgEntry) {
                Long teamTypeId = typeIdMap.get(dynamicObject.getLong("struct.otclassify.id"));
                if (teamTypeId == 1010L) {
                    String orgRangeStr = dynamicObject.getString("orgrange");
                    if (HRStringUtils.isNotEmpty(orgRangeStr)) {
                        hasValue = true;
                    }
                    count++;
                }
            }

            if (!hasValue) {
                getView().showTipNotification(ResManager.loadKDString("请设置前%s个组织架构中的任意一个组织架构范围值。",
                        "AdminGroupPermEdit_36", "hrmp-hrcs-formplugin",new Object[]{count}));
                return false;
            }
        } else {
            // Used when the tab was never built: checks stored ranges against every structure of
            // team type 1010.
            long adminGroupId = dataEntity.getLong(KEY_USERGROUP);
            // 查询 权限档案
            DynamicObject[] ranges = HRAdminGroupPermHelper.queryDataRange(adminGroupId);

            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_structproject");
            // 查询团队类型为1010的组织架构项目
            DynamicObject[] structResults = serviceHelper.loadDynamicObjectArray(
                    new QFilter[] {new QFilter("otclassify.teamtype.id", "=", 1010L)});
            Map<Long, List<DynamicObject>> orgGroup = Arrays.stream(ranges)
                    .collect(Collectors.groupingBy(ra -> ra.getLong("struct.id")));

            boolean hasValue = false;
            // count here is the number of such structures, which the tip then reports.
            for (DynamicObject structResult : structResults) {
                List<DynamicObject> orgRange = orgGroup.get(structResult.getLong("id"));
                if (!CollectionUtils.isEmpty(orgRange)) {
                    hasValue = true;
                }
                count++;
            }

            if (!hasValue) {
                getView().showTipNotification(ResManager.loadKDString("请设置前%s个组织架构中的任意一个组织架构范围值。",
                        "AdminGroupPermEdit_36", "hrmp-hrcs-formplugin",new Object[]{count}));
                return false;
            }
        }

        return true;
    }

    private boolean confirm(DynamicObject dynamicObject){
        DynamicObjectCollection buColl = dynamicObject.getDynamicObjectCollection("buentry");
        DynamicObjectCollection orgColl = dynamicObject.getDynamicObjectCollection("orgentry");
        // Any org row without a range, or any business unit row without one, triggers a Yes/No
        // prompt whose callback id "btn_save" resumes the save in confirmCallBack.
        boolean orgEmpty = orgColl.stream().anyMatch(it -> HRStringUtils.isEmpty(it.getString("orgrange")));
        boolean buEmpty = buColl.stream()
                .anyMatch(it -> org.apache.commons.collections.CollectionUtils.isEmpty(it.getDynamicObjectCollection("bucarange")));
        if (orgEmpty || buEmpty) {
            getView().showConfirm(ResManager.loadKDString("“数据授权范围”页签中，存在未设置范围的组织架构或职能类型组织，确定保存吗？", "AdminGroupPermEdit_37",
                            "hrmp-hrcs-formplugin", new Object[0]), MessageBoxOptions.YesNo,
                    new ConfirmCallBackListener("btn_save"));
            // True means the save waits for the user's answer.
            return true;
        }
        return false;
    }

    @ExcludeFromJacocoGeneratedReport
    private void afterConfirm(){
        // Uses the same proxy id as itemClick, so the same plugins run doSave; the lambda returns
        // null because the results are not used.
        HRPluginProxy<IAdminGroupPermSubPlugin> proxy = new HRPluginProxy<>(this, IAdminGroupPermSubPlugin.class, "kd.hr.hrcs.formplugin.web.perm.hradmin.AdminGroupPermEdit#itemClick", null);
        proxy.callAfter(plugin->{
            plugin.doSave(new AdminGroupPermSubBO(getModel(), getView()));
            return null;
        });
    }

    // 查询所有的组织架构项目
    private List<DynamicObject> getOrgStructList() {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_structproject");
        // Loads both enabled ("1") and disabled ("0") structures.
        DynamicObject[] results = serviceHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("enable", "in", new String[]{"1", "0"})});

        List<Long> typeIdList = Lists.newArrayListWithExpectedSize(results.length);
        List<DynamicObject> dynList = Lists.newArrayListWithExpectedSize(results.length);
        for (DynamicObject result : results) {
            // Team type ids are collected in struct order for one batch load.
            typeIdList.add(result.getLong("otclassify.teamtype.id"));
            dynList.add(result);
        }
        HRBaseServiceHelper typeServiceHelper = new HRBaseServiceHelper("hbss_teamtype");
        DynamicObject[] typeResults = typeServiceHelper.loadDynamicObjectArray(typeIdList.toArray());

        // Maps team type id to its system preset flag, which the sort then uses.
        Map<Long, Boolean> typeMap = Arrays.stream(typeResults)
                .collect(Collectors.toMap(r -> r.getLong("id"), r -> r.getBoolean("issyspreset")));
        // Sorts the list in place.
        sorted(dynList, typeMap);
        return dynList;
    }

    /**
     * 对组织架构项目自定义排序
     *
     * @param dynList
     */
    private void sorted(List<DynamicObject> dynList, Map<Long, Boolean> typeMap) {
        // Ordering is done by HRAdminGroupService.
        HRAdminGroupService.sorted(dynList, typeMap);
    }

    //加载当前分组及其下级分组的编辑锁缓存
    private void loadLockCache() {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);

        String number = dataEntity.getString("number");
        DynamicObject parentGroup = dataEntity.getDynamicObject("parentgroupid");
        // The long number is the parent's long number plus "." plus this group's number; with
        // parent "A.B" and number "C", the like filter "A.B.C%" finds the group and subgroups such
        // as "A.B.C.D". A top group has no parent, and its long number is its number.
        String longNumber = (parentGroup == null ? "" : parentGroup.getString("longnumber") + ".") + number;
        // 按长编码查询当前分组及其所有下级分组
        DynamicObject[] adminGroups = BusinessDataServiceHelper.load("perm_admingroup", "id",
                new QFilter[]{new QFilter("longnumber", "like", longNumber + "%")});

        List<Long> adminGroupIds = new ArrayList<>(10);

        for (DynamicObject adminGroup : adminGroups) {
            adminGroupIds.add(adminGroup.getLong("id"));
        }
        IHRAppCache appCache = HRAppCache.get("hrcs");
        // The cached value is JSON mapping a group id string to a map with "openParent", "sonOpen"
        // and "lock".
        String groupCacheStr = appCache.get("hrcs_admingroupdetail", String.class);

        Map<String, Map<String, Object>> groupCacheMap;

        if (HRStringUtils.isEmpty(groupCacheStr)) {
            groupCacheMap = Maps.newHashMapWithExpectedSize(adminGroups.length);
        } else {
            groupCacheMap = (Map<String, Map<String, Object>>) SerializationUtils.fromJsonString(groupCacheStr, Map.class);
        }
        long id = dataEntity.getLong(KEY_USERGROUP);
        // 排除当前分组
        adminGroupIds.removeIf(groupId -> groupId.equals(id));

        // 为下级分组记录已打开的上级分组
        for (Long adminGroupId : adminGroupIds) {
            // Adds this group's id to each subgroup's list of open parents, creating the map and
            // list when absent.
            Map<String, Object> lockMap = groupCacheMap.getOrDefault(adminGroupId + "", Maps.newHashMapWithExpectedSize(3));
            List<Long> openParentIdList = (List<Long>) lockMap.getOrDefault("openParent", Lists.newArrayListWithExpectedSize(10));
            openParentIdList.add(dataEntity.getLong(KEY_USERGROUP));
            lockMap.put("openParent", openParentIdList);
            groupCacheMap.put(adminGroupId + "", lockMap);
        }

        // 标记当前分组已打开
        Map<String, Object> lockMap = groupCacheMap.get(id + "");
        if (lockMap != null) {
            lockMap.put("sonOpen", Boolean.TRUE);
        } else {
            lockMap = Maps.newHashMapWithExpectedSize(3);
            lockMap.put("sonOpen", Boolean.TRUE);
            groupCacheMap.put(id + "", lockMap);
        }
        // The whole map is written back as one JSON string.
        appCache.put("hrcs_admingroupdetail", SerializationUtils.toJsonString(groupCacheMap));
    }

    //锁定由当前分组打开且正在编辑的下级分组
    private void lockSonSave() {
        IHRAppCache appCache = HRAppCache.get("hrcs");
        String groupCacheStr = appCache.get("hrcs_admingroupdetail", String.class);
        if (HRStringUtils.isEmpty(groupCacheStr)) {
            return;
        }
        Map<String, Map<String, Object>> groupCacheMap = (Map<String, Map<String, Object>>) SerializationUtils.fromJsonString(groupCacheStr, Map.class);
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        long id = dataEntity.getLong(KEY_USERGROUP);
        // After this group saves, every entry that lists it as an open parent and is marked open
        // gets "lock" true. With parent 10 open and child 20 open under it, saving 10 locks 20,
        // and 20's next save fails in isLock.
        groupCacheMap.forEach((key, value) -> {
            List<Long> openParentIdList = (List<Long>) value.get("openParent");
            if (CollectionUtils.isEmpty(openParentIdList)) {
                return;
            }
            Boolean sonOpen = (Boolean) value.get("sonOpen");
            if (openParentIdList.contains(id) && Boolean.TRUE.equals(sonOpen)) {
                value.put("lock", Boolean.TRUE);
            }
        });
        // Writes the updated map back so other open forms see the locks.
        appCache.put("hrcs_admingroupdetail", SerializationUtils.toJsonString(groupCacheMap));
    }

    @ExcludeFromJacocoGeneratedReport
    private void removeAppCache() {
        IHRAppCache appCache = HRAppCache.get("hrcs");
        String groupCacheStr = appCache.get("hrcs_admingroupdetail", String.class);
        if (HRStringUtils.isEmpty(groupCacheStr)) {
            return;
        }
        DynamicObject dataEntity = getModel().getDataEntity(true);
        Map<String, Map<String, Object>> groupCacheMap = (Map<String, Map<String, Object>>) SerializationUtils.fromJsonString(groupCacheStr, Map.class);
        Iterator<Map.Entry<String, Map<String, Object>>> iterator = groupCacheMap.entrySet().iterator();
        long id = dataEntity.getLong(KEY_USERGROUP);
        // The group's own entry stays, with lock and open flags reset to false. Every other entry
        // loses this id from its open parents and is removed when none remain.
        while (iterator.hasNext()) {
            Map.Entry<String, Map<String, Object>> next = iterator.next();
            String key = next.getKey();
            if (HRStringUtils.equals(key, id + "")) {

                next.getValue().put("lock", Boolean.FALSE);
                next.getValue().put("sonOpen", Boolean.FALSE);
            } else {
                List<Long> openParentIdList = (List<Long>) next.getValue().get("openParent");
                if (openParentIdList != null) {
                    openParentIdList.removeIf(pId -> id == pId);
                }
                if (CollectionUtils.isEmpty(openParentIdList)) {
                    iterator.remove();
                }
            }
        }
        // The changed map replaces the cached value.
        appCache.put("hrcs_admingroupdetail", SerializationUtils.toJsonString(groupCacheMap));
    }
    @ExcludeFromJacocoGeneratedReport
    private boolean isLock() {
        IHRAppCache appCache = HRAppCache.get("hrcs");
        String groupCacheStr = appCache.get("hrcs_admingroupdetail", String.class);
        if (HRStringUtils.isEmpty(groupCacheStr)) {
            return false;
        }
        Map<String, Map<String, Object>> groupCacheMap = (Map<String, Map<String, Object>>) SerializationUtils.fromJsonString(groupCacheStr, Map.class);
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        long id = dataEntity.getLong(KEY_USERGROUP);
        // Only this group's own entry is read; a "lock" of true blocks the save with a tip asking
        // to reopen.
        Map<String, Object> dataMap = groupCacheMap.get(id + "");
        if (dataMap != null) {
            Boolean isLock = (Boolean) dataMap.get("lock");
            if (Boolean.TRUE.equals(isLock)) {
                getView().showTipNotification(ResManager.loadKDString("保存失败，上级管理员权限变动，请退出后重新打开。", "AdminGroupPermEdit_38",
                        "hrmp-hrcs-formplugin", new Object[0]));
                return true;
            }
        }
        return false;
    }

    private void removeCacheByClose(){
        DynamicObject dataEntity = getModel().getDataEntity();
        long adminGroupId = dataEntity.getLong(KEY_USERGROUP);
        // Run on every close path: clears the origin data keys first, then this group's share of
        // the lock cache.
        removeOriginDataCache(adminGroupId);
        removeAppCache();
    }

    /**
     * F7选择返回
     *
     * @param evt
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();
        // A closed F7 with no selection changes nothing.
        if(null ==returnData){
            return;
        }
        // The current org entry row is the row whose org name was clicked to open the F7.
        int index = getModel().getEntryCurrentRowIndex("orgentry");
        if (HRStringUtils.equals("haos_customortreelistf7", actionId)) {
            ListSelectedRowCollection listSelectedRows = (ListSelectedRowCollection) returnData;
            Object[] pks = listSelectedRows.getPrimaryKeyValues();
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_orgteamquery");
            DynamicObjectCollection orgTeams = serviceHelper.queryOriginalCollection("name",
                    new QFilter[]{new QFilter("id", "in", pks)});
            // Names are joined with ";" in the order the query returns them.
            String orgTeamNames = orgTeams.stream().map(it -> it.getString("name")).collect(Collectors.joining(";"));
            // 组织名称
            getModel().setValue(FIELD_ORG_NAME, orgTeamNames, index);
            // Every id is followed by ";"; keys 101 and 102 give "101;102;".
            StringBuilder orgIdStr = new StringBuilder();
            for (Object pk : pks) {
                orgIdStr.append(pk).append(";");
            }
            // Setting the range outside init fires propertyChanged, which marks org_change and
            // dataChanged.
            getModel().setValue("orgrange", orgIdStr.toString(), index);
        }
    }
}
