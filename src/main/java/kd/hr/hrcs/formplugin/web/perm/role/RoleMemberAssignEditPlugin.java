/*
 * Lets a user assign members to a role, or edit one existing assignment. The page opens in edit
 * mode, and beforeBindData reads the "isUpdate" custom parameter to choose between rebuilding one
 * stored assignment row and creating one row per incoming permission file. Along the way it fills
 * the page cache with data permission models, field permissions and dimension data. The page cache
 * is the shared state: the copy click overwrites it, beforeDoOperation reads it back on save, and
 * the "userId" entry written at bind time drives notifyUser after a successful save. On save, the
 * cached permissions and the entry's dates are turned into UserRoleAssignParam lists, serialized
 * to JSON and passed as operation option variables.
 */
package kd.hr.hrcs.formplugin.web.perm.role;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.perm.UserRoleAssignParam;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hrcs.bussiness.md.UserRoleFieldPermInfo;
import kd.hr.hrcs.bussiness.service.perm.DimChangeCheckService;
import kd.hr.hrcs.bussiness.service.perm.PermNotifyService;
import kd.hr.hrcs.bussiness.service.perm.common.RoleAssignParamBuilder;
import kd.hr.hrcs.bussiness.servicehelper.perm.HRListFieldPermServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.HRRoleFunctionPermHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleMemberAssignSaveService;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleMemberAssignServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.dimension.DimensionHelper;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;
import kd.hr.hrcs.bussiness.util.PermRoleUtil;
import kd.hr.hrcs.common.constants.perm.RoleDataPermModel;

/**
 * @desc 角色成员指派new
 * hrcs_rolememassign的表单插件
 */
@ExcludeFromJacocoGeneratedReport
public class RoleMemberAssignEditPlugin extends HRDynamicFormBasePlugin {

    /**
     * Logs the cached permission models on save and the role group name. It also records an error
     * when a new assignment is opened without permission files.
     */
    private static final Log LOG = LogFactory.getLog(RoleMemberAssignEditPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers the copy button and the role number label, so that click() receives their
        // keys; without this, neither branch in click() is ever reached.
        super.addClickListeners("copy");
        super.addClickListeners("lblnumber");
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter showParameter = e.getFormShowParameter();
        // Forces EDIT status whatever status the caller asked for; beforeBindData may later drop
        // the page to VIEW for self-assignment, a disabled user or a mutex lock.
        showParameter.setStatus(OperationStatus.EDIT);
    }

    @Override
    public void pageRelease(EventObject e) {
        // Releases the controls tracked through the permission cache helper when the page is
        // released.
        PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(this.getView(), false);
        permPageCacheUtil.clearControl();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        // 复制事件
        if ("copy".equals(key)){
            //复制权限后，重新渲染权限容器。
            String roleId = getRoleId();
            // Rebuilds the data permission models of the current role with the flag false, where
            // the new-assignment path passes true. Field permissions are read from the database
            // filtered only by role id, with both other filters null.
            Map<String, RoleDataPermModel> roleDataPermModels = RoleMemberAssignSaveService.assembleRoleDataPermModelList(roleId, false);
            Map<String,UserRoleFieldPermInfo> roleFieldPermInfoFromDatabase = HRListFieldPermServiceHelper.getRoleFieldPermInfoFromDatabase(null, null, roleId);
            PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(this.getPageCache());
            permPageCacheUtil.addAllDataPerm(roleDataPermModels);
            // Field permissions are kept in the page cache as a JSON string under
            // "fieldPermCache", next to the data permission models added just before.
            permPageCacheUtil.put("fieldPermCache", SerializationUtils.toJsonString(roleFieldPermInfoFromDatabase));
            // Runs after both cache writes, so the container is rebuilt once the copied
            // permissions are in place.
            RoleServiceHelper.reloadDataPermContainer(this.getView());
        } else if ("lblnumber".equals(key)){
            // Opens the role maintenance form in a new main tab, titled with the role's name from
            // perm_role and given the role id as its "roleId" custom parameter.
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("hrcs_modifyrole");
            Map<String, Object> params = new HashMap<>(16);
            params.put("roleId", this.getRoleId());
            String roleId = (String)this.getView().getFormShowParameter().getCustomParam("roleId");
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("perm_role");
            DynamicObject role = serviceHelper.queryOne(roleId);
            showParameter.setCaption(role.getString("name"));
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setCustomParams(params);
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // "setupMyself" is checked before "isforbidden". If both are "true", the page still opens
        // in VIEW with only the self-adjustment tip shown. "viewStatus" is "1" for either
        // read-only case and "0" otherwise.
        String isForbidden = (String) customParams.get("isforbidden");
        String setupMyself = (String) customParams.get("setupMyself");
        if (HRStringUtils.equals("true", setupMyself)) {
            this.getView().setStatus(OperationStatus.VIEW);
            getPageCache().put("viewStatus", "1");
            this.getView().showTipNotification(ResManager.loadKDString("不允许调整自己的记录，以查看方式打开。", "RoleMemberAssignEditPlugin_4", "hrmp-hrcs-formplugin"));
        } else if (HRStringUtils.equals("true", isForbidden)) {
            this.getView().setStatus(OperationStatus.VIEW);
            getPageCache().put("viewStatus", "1");
            this.getView().showTipNotification(ResManager.loadKDString("当前用户为禁用状态，以查看状态打开", "RoleMemberAssignEditPlugin_3", "hrmp-hrcs-formplugin"));
        } else {
            getPageCache().put("viewStatus", "0");
        }
        // 修改角色成员时，判断角色或指派记录是否被互斥锁定
        if (customParams.get("isUpdate") != null) {
            // Two mutex locks are checked: the role against perm_role "modify" and the assignment
            // relation against hrcs_role "assign". The role lock wins when both are held. Either
            // lock hides save and sets "viewStatus" to "1" but leaves the status as it is;
            // setByUpdate later switches to VIEW only for the role lock.
            boolean roleModifyDataLock = RoleMemberAssignServiceHelper.isMutexDataLock(RoleServiceHelper.getRoleId(this.getView()),
                    "perm_role", "modify");
            boolean roleAssignDataLock = RoleMemberAssignServiceHelper.isMutexDataLock(customParams.get("relationId").toString(),
                    "hrcs_role", "assign");
            if (roleModifyDataLock) {
                this.getView().setVisible(false, "save");
                getPageCache().put("viewStatus", "1");
                RoleMemberAssignServiceHelper.showRoleEditTips(this.getView());
            } else if (roleAssignDataLock) {
                this.getView().setVisible(false, "save");
                getPageCache().put("viewStatus", "1");
                RoleMemberAssignServiceHelper.showRoleAssignEditTips(this.getView(), customParams.get("relationId").toString());
            }
        }
        // 设置当前角色
        String roleId = (String) customParams.get("roleId");
        // The role must be set before the default entry row is removed and before setLabel reads
        // the "property" combo that depends on the loaded role.
        this.getModel().setValue("role", roleId);
        // 删除默认生成的一行，防止出现两行
        this.getModel().deleteEntryData("entryentity");
        // 是否存在数据范围
        boolean existRange = RoleMemberAssignServiceHelper.roleExistDataRange(roleId);

        // 加载标签内容
        this.setLabel(roleId);

        // 加载functions权限容器
        HRRoleFunctionPermHelper.setAssignedAppEntity(getView(), roleId);

        // 编辑
        if (customParams.get("isUpdate") != null) {
            // Needs existRange, computed above, to decide whether the data range selector stays
            // editable on the single rebuilt row.
            this.setByUpdate(existRange);
            // 将列表中主键ID放到表单上，已备后用。
            DynamicObject relation = RoleMemberAssignServiceHelper.getRelationInfoById((Long) customParams.get("relationId"));
            // A deleted relation was reported by setByUpdate, and the page stays empty.
            if (null == relation) {
                return;
            }
            // Keeps the relation id under a second key, "userRoleRelateId", for later readers of
            // the show parameter.
            this.getView().getFormShowParameter().setCustomParam("userRoleRelateId", (Long) customParams.get("relationId"));
            // 数据范围为自定义时，读取关联的历史数据范围信息
            if (relation.getString("customenable").equals("1")) {
                List<RoleDataPermModel> roleDataPermModelList = RoleMemberAssignSaveService.getRoleMemberInfoCustom((Long) customParams.get("relationId"));
                // Models are keyed by the string form of hrBuCaFunc. If two stored models share
                // the same value, the one that comes later in the list replaces the earlier one,
                // so the cache holds one model per key.
                Map<String, RoleDataPermModel> roleDataPermModelMap = Maps.newHashMapWithExpectedSize(roleDataPermModelList.size());
                roleDataPermModelList.forEach(roleDataPermModel -> {
                    roleDataPermModelMap.put(String.valueOf(roleDataPermModel.getHrBuCaFunc()), roleDataPermModel);
                });
                PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(this.getPageCache());
                permPageCacheUtil.addAllDataPerm(roleDataPermModelMap);
                RoleServiceHelper.reloadDataPermContainer(this.getView());
            }
        } else {
            // 新增
            RoleMemberAssignServiceHelper.roleAssignMembHandleLock(this.getView());
            // The new path runs the lock handling before any models are cached. It then caches the
            // role's full data permission set built with the flag true.
            Map<String, RoleDataPermModel> roleDataPermModels = RoleMemberAssignSaveService.assembleRoleDataPermModelList(this.getRoleId(), true);

            PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(this.getPageCache());
            permPageCacheUtil.addAllDataPerm(roleDataPermModels);

            String roleProperty = (String) customParams.get("roleProperty");
            List<Long> permFileIds = (List<Long>) customParams.get("permFileIds");
            // An empty or missing permission file list stops binding here. The dimension cache,
            // the original data permission snapshot, the assigned entity map and the "userId"
            // cache entry are then never written.
            if (CollectionUtils.isEmpty(permFileIds)) {
                LOG.error("beforeBindData() permFileIds is empty");
                return;
            }
            // Creates one entry row per permission file, in list order.
            this.setByNew(permFileIds, existRange, roleProperty);
        }

        //维度权限信息写入缓存
        PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(this.getPageCache());
        // Dimension data is cached before it is loaded into the page, and loadRoleDimData is given
        // the same helper so both share one page cache.
        permPageCacheUtil.setAssignedDimIntoCache(roleId);
        //维度权限信息写入页面
        DimensionHelper.loadRoleDimData(this.getView(), roleId, permPageCacheUtil);

        //数据权限设置保存一份，用于后续变化判断
        permPageCacheUtil.setOriginalDataPerm(permPageCacheUtil.getAllDataPerm());
        //若传入了已分配的实体功能列表，则写入缓存
        Map<String, Map<String, String>> assignedEntityBuCaFuncMap
                = (Map<String, Map<String, String>>)this.getView().getFormShowParameter().getCustomParam("assignedEntityBuCaFuncMap");
        // The entity function map is cached only when the caller passed a non-empty one; otherwise
        // whatever the cache already holds is left unchanged.
        if(null!=assignedEntityBuCaFuncMap && !assignedEntityBuCaFuncMap.isEmpty()){
            permPageCacheUtil.setEntityBuCaFuncMap(assignedEntityBuCaFuncMap);
        }
        //获取指派页面人员Id写入页面缓存，用于停用/修改/数据范围生效后给对应员工发送提示
        this.getPageCache().put("userId", ((DynamicObject)this.getModel().getValue("permfile")).getString("user.id"));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate fo = (FormOperate) args.getSource();
        // Only the save operation is intercepted; other operations pass through unchanged.
        if ("save".equalsIgnoreCase(fo.getOperateKey())) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            String roleId = (String) customParams.get("roleId");
            String isUpdate = (String) customParams.get("isUpdate");
            //反序列化Map<String, RoleDataPermModel> allDataPerm
            PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(this.getPageCache());
            // The full data permission map, as last written by bind, copy or the permission
            // container, becomes the model list sent with custom data ranges.
            Map<String, RoleDataPermModel> permDataMap = permPageCacheUtil.getAllDataPerm();
            List<RoleDataPermModel> modelList = new ArrayList<>(permDataMap.values());
            LOG.info("modelList:{}", modelList);
            String roleProperty = (String) customParams.get("roleProperty");
            Date startDate = (Date) this.getModel().getValue("validstart");
            Date endDate = (Date) this.getModel().getValue("validend");
            // Missing dates are filled before validation. An empty start becomes now, and an empty
            // end becomes 36 months after the start, so with both empty the end is 36 months from
            // the current moment.
            if (Objects.isNull(startDate)) {
                startDate = new Date();
            }
            if (Objects.isNull(endDate)) {
                endDate = PermRoleUtil.dateIncreaseByMonth(startDate, 36);
            }
            DynamicObject permFileDy = (DynamicObject) this.getModel().getValue("permfile");
            // The order check runs on the defaulted dates, so it can fail only when both dates are
            // set by the user, or when a user start lies more than 36 months after an empty end
            // would be.
            if (startDate.compareTo(endDate) > 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("开始时间不能晚于结束时间。", "RoleMemberAssignEditPlugin_1", "hrmp-hrcs-formplugin"));
                args.setCancel(true);
                return;
            }
            // The permission file is read without a row index, so only one row's file is used in
            // the single-person branches.
            long permFileId = permFileDy.getLong("id");
            // 数据范围，用于标识是否启用自定义
            String dataProperty = (String) this.getModel().getValue("dataproperty");
            // 更新
            if ("1".equals(isUpdate)) {
                Set<Long> permFileIds = Sets.newHashSetWithExpectedSize(16);
                permFileIds.add(permFileId);
                // Cast to primitive long, so "relationId" must be present whenever "isUpdate" is
                // "1".
                long relationId = (long) this.getView().getFormShowParameter().getCustomParam("relationId");
                // 当角色是自定义并且数据范围是自定义时要做变更提交
                if ("1".equals(roleProperty) && HRStringUtils.equals("1", dataProperty)) {
                    StringBuilder processInfo = new StringBuilder();
                    // A true result means the data range is rejected: save is cancelled, and the
                    // collected message is shown only when the check wrote one.
                    if (RoleMemberAssignSaveService.checkSaveRoleMember(this.getView(), processInfo, modelList)) {
                        if (HRStringUtils.isNotEmpty(processInfo.toString())) {
                            this.getView().showErrorNotification(processInfo.toString());
                        }
                        args.setCancel(true);
                        return;
                    }

                    PermPageCacheUtil pageCacheUtil = new PermPageCacheUtil(this.getView().getPageCache());
                    // Field permissions come from the page cache, so those copied from the role or
                    // edited on the page are the ones sent.
                    Map<String, UserRoleFieldPermInfo> fieldPermInfo = pageCacheUtil.getFieldPermData();

                    // Uses action "userRoleModify" with the existing relation id; the matching
                    // new-assignment call below passes "userRoleAdd" and 0L instead.
                    List<UserRoleAssignParam> assignParams = RoleAssignParamBuilder.buildAssignParamCustomSingle(roleId, permFileId, startDate,
                            endDate, modelList, fieldPermInfo, "userRoleModify", relationId, "hrcs_rolememassign");

                    OperateOption operateOption = fo.getOption();
                    // All four save branches set the same three option variables.
                    // "roleUserAssignParams" always carries a JSON list, even when it holds a
                    // single parameter.
                    operateOption.setVariableValue("mainObjectId", roleId);
                    operateOption.setVariableValue("tag_of_view", "true");
                    // 传入操作参数
                    operateOption.setVariableValue("roleUserAssignParams", SerializationUtils.toJsonString(assignParams));
                } else {
                    // Without a custom data range, only role, file, dates and relation are sent;
                    // the cached data permission models are not included.
                    UserRoleAssignParam assignParam = RoleAssignParamBuilder.buildUpdateAssignParamSingle(this.getRoleId(), permFileId,
                            startDate, endDate, "userRoleModify", relationId, "hrcs_rolememassign");

                    OperateOption operateOption = fo.getOption();
                    operateOption.setVariableValue("mainObjectId", roleId);
                    operateOption.setVariableValue("tag_of_view", "true");
                    // 传入操作参数
                    operateOption.setVariableValue("roleUserAssignParams", SerializationUtils.toJsonString(Lists.newArrayList(assignParam)));
                }
            } else {
                // 数据范围走自定义时只处理单个人员
                if ("1".equals(roleProperty) && HRStringUtils.equals("1", dataProperty)) {
                    StringBuilder processInfo = new StringBuilder();
                    // 校验数据范围
                    if (RoleMemberAssignSaveService.checkSaveRoleMember(this.getView(), processInfo, modelList)) {
                        if (HRStringUtils.isNotEmpty(processInfo.toString())){
                            this.getView().showErrorNotification(processInfo.toString());
                        }
                        args.setCancel(true);
                        return;
                    }

                    PermPageCacheUtil pageCacheUtil = new PermPageCacheUtil(this.getView().getPageCache());
                    Map<String, UserRoleFieldPermInfo> fieldPermInfo = pageCacheUtil.getFieldPermData();

                    List<UserRoleAssignParam> assignParams = RoleAssignParamBuilder.buildAssignParamCustomSingle(roleId, permFileId, startDate,
                            endDate, modelList, fieldPermInfo, "userRoleAdd", 0L, "hrcs_rolememassign");

                    OperateOption operateOption = fo.getOption();
                    operateOption.setVariableValue("mainObjectId", roleId);
                    operateOption.setVariableValue("tag_of_view", "true");
                    // 传入操作参数
                    operateOption.setVariableValue("roleUserAssignParams", SerializationUtils.toJsonString(assignParams));
                } else {
                    // 新增情况
                    List<Long> permFileIds = (List<Long>) customParams.get("permFileIds");
                    // One parameter is built per id in the "permFileIds" custom parameter rather
                    // than per entry row, and every parameter shares the single start and end date
                    // read above.
                    List<UserRoleAssignParam> assignParams = RoleAssignParamBuilder.buildNewAssignParamBatch(this.getRoleId(), permFileIds, startDate,
                            endDate, "userRoleAdd", "hrcs_rolememassign");

                    OperateOption operateOption = fo.getOption();
                    operateOption.setVariableValue("mainObjectId", roleId);
                    operateOption.setVariableValue("tag_of_view", "true");
                    // 传入操作参数
                    operateOption.setVariableValue("roleUserAssignParams", SerializationUtils.toJsonString(assignParams));
                }
            }
        }

    }

    /**
     * 设置标签内容
     *
     * @param roleId
     */
    private void setLabel(String roleId) {
        // Name and number labels always come from perm_role. Group and property come from the HR
        // role only when one exists for this id.
        DynamicObject permRole = RoleMemberAssignServiceHelper.getPermRoleById(roleId);
        Label labName = (Label) this.getView().getControl("lblname");
        labName.setText(permRole.getString("name"));

        Label lblNumber = (Label) this.getView().getControl("lblnumber");
        lblNumber.setText(permRole.getString("number"));

        DynamicObject hrRole = RoleMemberAssignServiceHelper.getHRRoleById(roleId);
        if (Objects.nonNull(hrRole)) {
            this.getModel().setValue("property", hrRole.getString("property"));
            // The group label is set only when the HR role has a group; otherwise it keeps
            // whatever text it already has.
            if (Objects.nonNull(hrRole.get("rolegrp"))) {
                Label lblGroup = (Label) this.getView().getControl("lblgroup");
                LOG.info("rolegrp.name is " + hrRole.getString("rolegrp.name"));
                lblGroup.setText(hrRole.getString("rolegrp.name"));
            }
        }
        Label lblProperty = (Label) this.getView().getControl("lblproperty");
        // Reads the display text of the "property" combo after the model value was set above. If
        // no HR role exists, it shows whatever the field already holds.
        lblProperty.setText(RoleServiceHelper.getComboValue("property", this.getView()));
    }

    /**
     * 更新数据设置页面信息
     *
     * @param existRange
     */
    private void setByUpdate(boolean existRange) {
        // Requires "relationId" in the show parameters. A deleted relation shows an error and
        // returns before any row is created, leaving the entry empty.
        long relationId = (long) this.getView().getFormShowParameter().getCustomParam("relationId");
        DynamicObject relation = RoleMemberAssignServiceHelper.getRelationInfoById(relationId);
        if (ObjectUtils.isEmpty(relation)) {
            this.getView().showErrorNotification(ResManager.loadKDString("数据已删除。", "RoleMemberAssignEditPlugin_2", "hrmp-hrcs-formplugin"));
            return;
        }
        // 设定录入默认值
        this.getModel().batchCreateNewEntryRow("entryentity", 1);
        // Creates exactly one row, because editing always concerns a single stored assignment.
        this.getModel().setValue("permfile", relation.get("permfile.id"), 0);
        // 判断是否启用有效期
        boolean enableValidateTime = RoleMemberAssignServiceHelper.enablePermValidateTime();
        if (enableValidateTime) {
            Date date = new Date();
            // 存入值
            if (!Objects.isNull(relation.getDate("validstart"))) {
                // Both stored dates go through formatStartDate, the end date included. Missing
                // values fall back to now and to now plus 36 months.
                this.getModel().setValue("validstart", PermRoleUtil.formatStartDate(relation.getDate("validstart")), 0);
            } else {
                this.getModel().setValue("validstart", PermRoleUtil.formatStartDate(date), 0);
            }
            if (!Objects.isNull(relation.getDate("validend"))) {
                this.getModel().setValue("validend", PermRoleUtil.formatStartDate(relation.getDate("validend")), 0);
            } else {
                // 表单未取到结束时间时，加三年
                this.getModel().setValue("validend", PermRoleUtil.formatStartDate(PermRoleUtil.dateIncreaseByMonth(date, 36)), 0);
            }
        } else {
            // With validity periods turned off, the date range on the only row is hidden instead
            // of filled.
            CardEntry control = this.getView().getControl("entryentity");
            control.setChildVisible(false, 0, "effectivedaterange");
        }
        // The stored custom flag becomes the row's data range choice. It is locked when the role
        // has no data range, so it cannot be switched to a range that does not exist.
        this.getModel().setValue("dataproperty", relation.getString("customenable"), 0);
        if (!existRange) {
            this.getView().setEnable(false, 0, "dataproperty");
        }
        this.getView().updateView("entryentity");
        // The person cannot be changed when editing; notifyUser still compares the cached and
        // current users in case the value changes some other way.
        this.getView().setEnable(false, 0, "permfile");
        // 编辑看是否互斥锁定，角色已锁定则不允许修改角色成员
        boolean roleModifyDataLock = RoleMemberAssignServiceHelper.isMutexDataLock(RoleServiceHelper.getRoleId(this.getView()),
                "perm_role", "modify");
        // A locked role turns the whole page read-only, going further than the hidden save button
        // set in beforeBindData.
        if (roleModifyDataLock) {
            this.getView().setStatus(OperationStatus.VIEW);
        }
    }

    /**
     * 设定新增默认内容
     *
     * @param permFileIds
     * @param existRange
     * @param roleProperty
     */
    private void setByNew(List<Long> permFileIds, boolean existRange, String roleProperty) {
        // 设定录入默认值
        Date date = new Date();
        // 新增行
        this.getModel().batchCreateNewEntryRow("entryentity", permFileIds.size());
        // 判断是否启用有效期
        boolean enableValidateTime = RoleMemberAssignServiceHelper.enablePermValidateTime();
        // 存入值
        for (int index = 0; index < permFileIds.size(); index++) {
            // Rows follow the order of permFileIds, so row i holds file i and gets the same
            // default dates as every other row.
            this.getModel().setValue("permfile", permFileIds.get(index), index);
            if (enableValidateTime) {
                this.getModel().setValue("validstart", PermRoleUtil.formatStartDate(date), index);
                // 表单未取到结束时间时，加三年
                this.getModel().setValue("validend", PermRoleUtil.formatStartDate(PermRoleUtil.dateIncreaseByMonth(date, 36)), index);
            } else {
                CardEntry control = this.getView().getControl("entryentity");
                control.setChildVisible(false, index, "effectivedaterange");
            }
            // Example: with a data range and role property "1", the row defaults to "0". With a
            // data range and any other property, the value is left as is. With no data range,
            // every row is forced to "1".
            if (existRange && "1".equals(roleProperty)) {
                this.getModel().setValue("dataproperty", "0", index);
            }
            if (!existRange) {
                this.getModel().setValue("dataproperty", "1", index);
                this.getView().setEnable(false, 0, "dataproperty");
            }
        }
        if (!existRange) {
            // Besides the per-row lock on row 0, the whole field is disabled when the role has no
            // data range.
            this.getView().setEnable(false, "dataproperty");
        }
        this.getView().updateView("entryentity");
    }

    /**
     * 保存后触发
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // A failed save keeps the page editable and shows the result message. A successful save
        // becomes read-only before any notification is sent.
        if ("save".equals(operateKey)) {
            OperationResult operationResult = args.getOperationResult();
            if (!operationResult.isSuccess()) {
                this.getView().showErrorNotification(operationResult.getMessage());
            } else {
                //保存成功后，设置为查看状态并提示员工
                this.getView().setStatus(OperationStatus.VIEW);
                this.notifyUser();
            }
        }

    }

    /**
     * 获取角色id
     */
    public String getRoleId() {
        // Returns the raw "roleId" custom parameter, or null when the caller did not pass one.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String roleId = (String) customParams.get("roleId");
        return roleId;
    }

    /**
     *重置授权人、生效时间、维度权限后提示员工
     */
    private void notifyUser(){
        // The user id cached during bind is compared with the user of the current permission file.
        // Any difference sends the notice to the current user at once and skips the date and
        // dimension checks; doNotifyUser sends to the id cached at bind time.
        Long userId = Long.parseLong(this.getPageCache().get("userId"));
        Long newUserId = ((DynamicObject)this.getModel().getValue("permfile")).getLong("user.id");
        //若修改了授权人，提示新增的员工
        if(!userId.equals(newUserId)){
            PermNotifyService.notifyUser(newUserId);
            return;
        }
        //若结束时间早于当天，或自定义维度权限有变化，则提示该员工
        Date endDate = (Date) this.getModel().getValue("validend");
        // When the end date is empty, no notice is sent, even if custom dimension permissions
        // changed.
        if (null!=endDate) {
            // The end date is converted to a local date in the system zone, and isAfter is strict.
            // An assignment ending today does not count as expired, and checkDiff runs only when
            // the end date is not already past.
            LocalDate endLocalDate = ZonedDateTime.ofInstant(endDate.toInstant(), ZoneId.systemDefault()).toLocalDate();
            if(LocalDate.now().isAfter(endLocalDate) || this.checkDiff()){
                this.doNotifyUser();
            }
        }
    }

    /**
     * 检查自定义的维度权限是否变化
     * @return
     */
    private boolean checkDiff(){
        // Only a custom data range ("1") can count as a dimension change; any other value returns
        // false without calling the check service.
        String dataproperty = (String)this.getModel().getValue("dataproperty");
        if (!HRStringUtils.equals("1", dataproperty)) {
            return false;
        }
        // Any non-zero result from the dimension check counts as a change.
        return 0 != DimChangeCheckService.checkDimDiff(this.getView());
    }

    /**
     *提示员工
     */
    private void doNotifyUser(){
        // Parses the "userId" cached at bind time. Without that entry, the parse has no id to work
        // with.
        Long userId = Long.parseLong(this.getPageCache().get("userId"));
        PermNotifyService.notifyUser(userId);
    }
}
