/*
 * Drives a form that assigns one role to one permission-file person, or edits that person's
 * existing assignment. beforeBindData reads the role, permission file, update flag, role property
 * and time-control flag from the form's custom parameters. It fills the card entry and the
 * person's labels, then seeds a page cache with data-permission models, assigned dimensions and an
 * entity-to-BuCa map. Edits made in the data-range containers live in that cache, so it must be
 * seeded before save reads it. On save, beforeDoOperation checks the validity window, builds
 * UserRoleAssignParam objects and hands them to the operation as JSON in operate options;
 * afterDoOperation reports failure or switches to view status.
 */
package kd.hr.hrcs.formplugin.web.perm.role;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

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
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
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
import kd.hr.hrcs.bussiness.service.perm.common.RoleAssignParamBuilder;
import kd.hr.hrcs.bussiness.servicehelper.perm.HRListFieldPermServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.HRRoleFunctionPermHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.NewRoleWizardHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleMemberAssignSaveService;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleMemberAssignServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.dimension.DimensionHelper;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;
import kd.hr.hrcs.bussiness.util.PermRoleUtil;
import kd.hr.hrcs.common.constants.perm.RoleDataPermModel;

/**
 * 用户角色分配编辑表单
 */
public class MemberRoleAssignEditPlugin extends HRDynamicFormBasePlugin {

    /**
     * Shared logger, used only to trace the cached data-permission map while the BuCa mapping is
     * built.
     */
    private static final Log LOGGER = LogFactory.getLog(MemberRoleAssignEditPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering "copy" here is what routes that control's clicks into click(); without it
        // the copy action never reaches this plugin.
        super.addClickListeners("copy");

        //超链接监听
        hyperLinkListener();
    }

    @Override
    @ExcludeFromJacocoGeneratedReport
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // Copy reloads the data and field permission caches from the id held in bosuser, which
        // setByNew and setByUpdate fill with the role id. It then rebuilds the data-range
        // containers from the refreshed cache.
        if ("copy".equals(key)) {
            DynamicObject bosuser = (DynamicObject) getModel().getValue("bosuser");
            String roleId = bosuser.getString("id");
            //加载新增的数据权限列表容器
            loadDimGrp(roleId);
        }
    }

    @Override
    public void pageRelease(EventObject e) {
        // Clears the controls held by the permission page cache when the page is released, so
        // cached control state does not outlive this view.
        new PermPageCacheUtil(getView(), false).clearControl();
    }


    @ExcludeFromJacocoGeneratedReport
    private void hyperLinkListener() {
        EntryGrid entryGrid = this.getControl("entryentity");
        // Only the bosuser2 column reacts. It opens hrcs_modifyrole for the role in this view's
        // roleId custom parameter, not for anything read from the clicked row, captioned with that
        // role's name in a new main tab.
        entryGrid.addHyperClickListener(event -> {
            String key = event.getFieldName();
            if ("bosuser2".equals(key)) {
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("hrcs_modifyrole");
                Map<String, Object> params = new HashMap<>(16);

                String roleId = (String) this.getView().getFormShowParameter().getCustomParam("roleId");
                HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("perm_role");
                // The roleId parameter must name an existing perm_role record, because the result
                // is dereferenced without a null check.
                DynamicObject role = serviceHelper.queryOne(roleId);
                showParameter.setCaption(role.getString("name"));
                params.put("roleId", roleId);
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

                showParameter.setCustomParams(params);
                this.getView().showForm(showParameter);

            }
        });
    }

    @Override
    @ExcludeFromJacocoGeneratedReport
    public void beforeBindData(EventObject e) {
        // 初始化
        super.beforeBindData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String roleId = (String) customParams.get("roleId");

        String isForbidden = (String) customParams.get("isforbidden");

        // isforbidden is compared with the string "true", so an absent value or any other text
        // leaves the form editable. In both branches viewStatus is written to the page cache, as
        // "1" for read-only and "0" otherwise.
        if (HRStringUtils.equals("true", isForbidden)) {
            this.getView().setStatus(OperationStatus.VIEW);
            this.getPageCache().put("viewStatus", "1");
            this.getView().showTipNotification(ResManager.loadKDString("当前用户为禁用状态，按查看状态打开", "MemberRoleAssignEditPlugin_3", "hrmp-hrcs-formplugin"));

        } else {
            this.getPageCache().put("viewStatus", "0");
        }

        // A null isUpdate means a new assignment: the role's own data-permission models go into
        // the cache up front. For an existing assignment, a modify lock on the role is checked
        // before an assign lock on the relation. Either lock hides save, sets viewStatus to "1"
        // and shows its own tip, and the role lock takes precedence.
        if (customParams.get("isUpdate") == null) {//新增时加入缓存
            Map<String, RoleDataPermModel> roleDataPermModels = RoleMemberAssignSaveService.assembleRoleDataPermModelList(roleId, Boolean.TRUE);
            PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(this.getPageCache());
            permPageCacheUtil.addAllDataPerm(roleDataPermModels);
        } else {
            boolean roleModifyDataLock = RoleMemberAssignServiceHelper.isMutexDataLock(RoleServiceHelper.getRoleId(this.getView()), "perm_role", "modify");
            // userRoleRelateId is only converted to text here, but it is later cast to Long, so
            // callers must pass it as a Long.
            boolean roleAssignDataLock = RoleMemberAssignServiceHelper.isMutexDataLock(customParams.get("userRoleRelateId").toString(), "hrcs_role", "assign");
            if (roleModifyDataLock) {
                this.getView().setVisible(false, "save");
                this.getPageCache().put("viewStatus", "1");
                RoleMemberAssignServiceHelper.showRoleEditTips(this.getView());
            } else if (roleAssignDataLock) {
                this.getView().setVisible(false, "save");
                this.getPageCache().put("viewStatus", "1");
                RoleMemberAssignServiceHelper.showRoleAssignEditTips(this.getView(), customParams.get("userRoleRelateId").toString());
            }
        }

        // These casts unbox directly, so permfileId and enableTime must be present in the custom
        // parameters or binding fails with a NullPointerException.
        long permFileId = (Long) customParams.get("permfileId");
        String roleProperty = (String) customParams.get("property");
        boolean enableTime = (Boolean) customParams.get("enableTime");
        // 加载员工
        this.getModel().setValue("permfile", permFileId);
        // 加载员工标签
        this.setLabel(permFileId);

        //2.设置已分配的应用集合
        HRRoleFunctionPermHelper.setAssignedAppEntity(this.getView(), roleId);

        // Both branches ask whether the role has any data range configured. The setters use the
        // answer to force dataproperty to "1" and lock it when the role has none.
        if (customParams.get("isUpdate") != null) {
            long relateId = (Long) customParams.get("userRoleRelateId");
            boolean existRange = RoleMemberAssignServiceHelper.roleExistDataRange(roleId);
            setByUpdate(roleProperty, relateId, enableTime, existRange);
        } else {
            boolean existRange = RoleMemberAssignServiceHelper.roleExistDataRange(roleId);
            setByNew(roleId, roleProperty, enableTime, existRange);
        }

        // This runs after setByUpdate or setByNew because loading a custom relation may already
        // have added data-permission models to the cache. That way the containers and the BuCa map
        // see them. The BuCa map is computed last, from the function permissions now cached.
        PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(this.getPageCache());
        // 所有已分配的维度，缓存
        permPageCacheUtil.setAssignedDimIntoCache(roleId);
        // 加载角色的数据范围容器
        DimensionHelper.loadRoleDimData(this.getView(), roleId, permPageCacheUtil);
        // 所有已分配的实体关联的buCa
        Map<String, Map<String, String>> entityBuCaFuncMap = this.getEntityBuCaFuncMap(permPageCacheUtil);
        // 所有已分配的，所获取的实体，关联的buCa，缓存
        permPageCacheUtil.setEntityBuCaFuncMap(entityBuCaFuncMap);
    }

    /**
    *@description 通过功能权限获取对应的 buca策略，返回的map的key metadekey,value为map-->key appId,value buca策略id
    *@param permPageCacheUtil  缓存
    *@return java.util.Map<java.lang.String,java.util.Map<java.lang.String,java.lang.String>>
    **/
    public Map<String, Map<String, String>> getEntityBuCaFuncMap(PermPageCacheUtil permPageCacheUtil) {
        // Builds a map from app id to entity numbers out of the cached function permissions plus
        // their related permissions, then resolves one BuCa strategy id for every entity and app
        // pair.
        Map<String, RoleDataPermModel> dataPermMap = permPageCacheUtil.getAllDataPerm();
        LOGGER.info("addCloudNode-----dataPermMap----" + dataPermMap);
        Map<String, Map<String, String>> allAppHrBuCaMap = permPageCacheUtil.getAllAppHrBuCaMap();

        Map<String, List<String>> assignedAppEntity = new HashMap<>();
        permPageCacheUtil.getFuncPermDataList().forEach(dataItem -> {
            // Function permissions contribute their appId and entityNumber, and related
            // permissions contribute app.id and entitytypeid.id. A list may hold the same entity
            // twice; the repeat just rewrites the same slot in the result.
            List<String> list = assignedAppEntity.computeIfAbsent(dataItem.get("appId"), k -> new ArrayList<>());
            list.add(dataItem.get("entityNumber"));
        });
        NewRoleWizardHelper.getAllRelatedPerms(permPageCacheUtil.getFuncPermDataList()).forEach(item -> {
            List<String> list = assignedAppEntity.computeIfAbsent(item.getString("app.id"), k -> new ArrayList<>());
            list.add(item.getString("entitytypeid.id"));
        });
        Set<String> entityNewSet = Sets.newHashSetWithExpectedSize(16);
        assignedAppEntity.forEach((appid, entitynums) -> {
            entityNewSet.addAll(entitynums);
        });
        // 最终的  加载已分配的，使用的buCa与所有有效的功能权限的对应关系，
        Map<String, Map<String, String>> entityBuCaFuncMap = Maps.newHashMapWithExpectedSize(16);
        // 记录有写特殊策略的 实体与buca的对应关系，如果功能权限中有此实体，则取特殊策略的对应的这个buca，下面会拿来使用
        Map<String, Long> entitySpecFuncMap = HRRoleFunctionPermHelper.getAllEntitySpecFunc();
        // Empty app lists and blank entity numbers are skipped, so such entities get no entry in
        // the returned map.
        assignedAppEntity.forEach((appid, entitynumlist) -> {
            if (CollectionUtils.isEmpty(entitynumlist)) {
                return;
            }
            entitynumlist.forEach(entitynum -> {
                if (HRStringUtils.isEmpty(entitynum)) {
                    return;
                }
                // Example: entity X with special strategy 500 in app A yields {X={A=500}}. Entity
                // Y in app B, whose entry in allAppHrBuCaMap has buCaFuncId 700, yields
                // {Y={B=700}}. An entity with neither yields the literal fallback "11".
                getBuCaFunc(appid, entitynum, allAppHrBuCaMap, entityBuCaFuncMap, entitySpecFuncMap);
            });
        });
        return entityBuCaFuncMap;
    }

    /**
     * Precedence is a per-entity special strategy first, then the app's configured buCaFuncId,
     * then the literal "11". The result is merged into entityBuCaFuncMap under entityNumber and
     * appKey.
     */
    private void getBuCaFunc(String appKey, String entityNumber, Map<String, Map<String, String>> allAppHrBuCaMap,
                             Map<String, Map<String, String>> entityBuCaFuncMap, Map<String, Long> entitySpecFuncMap) {
        String finalBuCaFuncId = "";
        // The special strategy is looked up by entity alone, so an entity that appears under
        // several apps gets the same id for each of them.
        Long specFuncId = entitySpecFuncMap.get(entityNumber);
        if (Objects.nonNull(specFuncId)) {
            finalBuCaFuncId = specFuncId.toString();
        }
        if (HRStringUtils.isEmpty(finalBuCaFuncId)) {// 如果 buCa为空，再找对应应用有没有配置buCa
            finalBuCaFuncId = getHrBuCaFuncIdByApp(allAppHrBuCaMap, appKey, finalBuCaFuncId);
        }
        // getOrDefault followed by put merges several apps under one entity; a second visit of the
        // same app simply overwrites its value.
        Map<String, String> appBucaMap = entityBuCaFuncMap.getOrDefault(entityNumber, new HashMap<>());
        appBucaMap.put(appKey, finalBuCaFuncId);
        entityBuCaFuncMap.put(entityNumber, appBucaMap);
    }

    /**
     * The incoming finalBuCaFuncId is always replaced, either by the app's non-blank buCaFuncId or
     * by "11", so its passed-in value never reaches the caller.
     */
    private String getHrBuCaFuncIdByApp(Map<String, Map<String, String>> allAppHrBuCaMap, String appKey, String finalBuCaFuncId) {
        Map<String, String> buCaFuncMap = allAppHrBuCaMap.get(appKey);
        boolean find = false;
        if (!CollectionUtils.isEmpty(buCaFuncMap)) {
            String hrBuCaId = buCaFuncMap.get("buCaFuncId");
            if (HRStringUtils.isNotEmpty(hrBuCaId)) {
                finalBuCaFuncId = hrBuCaId;
                find = true;
            }
        }
        if (!find) {// 如果没有，则给默认值
            finalBuCaFuncId = "11";
        }
        return finalBuCaFuncId;
    }


    @Override
    @ExcludeFromJacocoGeneratedReport
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only the save operation is handled. Every path either cancels it or attaches the
        // serialized assignment parameters to its operate options.
        FormOperate formOperate = (FormOperate) args.getSource();
        //点击"保存"按钮
        if ("save".equals(formOperate.getOperateKey())) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            String isUpdate = (String) customParams.get("isUpdate");
            String roleProperty = (String) customParams.get("property");
            boolean enableTime = (Boolean) customParams.get("enableTime");

            String dataProperty = (String) getModel().getValue("dataproperty");
            DynamicObject bosUser = (DynamicObject) this.getModel().getValue("bosuser");
            String roleId = bosUser.getString("id");
            // permfile is read back from the model as text and parsed, so the model must hold a
            // numeric string at this point.
            Long permFileId = Long.valueOf((String) getModel().getValue("permfile"));
            Date validStart = (Date) getModel().getValue("validstart");
            Date validEnd = (Date) getModel().getValue("validend");

            // The window is only checked when time control is on, and then a start after the end
            // cancels the save. If either date is missing, both are replaced: for example, a save
            // made today gets today as start and the same day 36 months later as end. With time
            // control off, the model's dates are passed through unchanged.
            if (enableTime) {//如果控制了时间权限
                if (validStart != null && validEnd != null) {//如果时间都传了，校验时间是否合理
                    if (validStart.compareTo(validEnd) > 0) {
                        this.getView().showErrorNotification(ResManager.loadKDString("开始时间不能晚于结束时间。", "MemberRoleAssignEditPlugin_0", "hrmp-hrcs-formplugin"));
                        args.setCancel(true);
                        return;
                    }
                } else {//如果时间没传，设置默认值并保存是数据有效
                    validStart = new Date();
                    validEnd = PermRoleUtil.dateIncreaseByMonth(validStart, 36);
                }
            }

            PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(this.getPageCache());
            // Copies the cached data-permission models, including any edited in the containers,
            // into a list for validation and parameter building.
            List<RoleDataPermModel> permDataList = new ArrayList<>(permPageCacheUtil.getAllDataPerm().values());

            // Only role property "1" combined with data property "1" carries cached data
            // permissions and field permissions into the parameters. Every other combination sends
            // just role, person and validity window.
            if ("1".equals(roleProperty) && HRStringUtils.equals("1", dataProperty)) {//如果赋予了用户组角色，且数据属性为自定义数据，则进行数据范围保存校验
                StringBuilder processInfo = new StringBuilder();
                // A true result means the check failed. The message is shown only when one was
                // collected, but the save is always cancelled.
                if (RoleMemberAssignSaveService.checkSaveRoleMember(this.getView(), processInfo, permDataList)) {
                    if (HRStringUtils.isNotEmpty(processInfo.toString())) {
                        this.getView().showErrorNotification(processInfo.toString());
                    }
                    args.setCancel(true);
                    return;
                }
                // Modify passes the stored relation id with "userRoleModify"; add passes 0L with
                // "userRoleAdd". Both target hrcs_userassignrole.
                if (isUpdate != null) {
                    long relateId = (Long) customParams.get("userRoleRelateId");

                    PermPageCacheUtil pageCacheUtil = new PermPageCacheUtil(this.getView().getPageCache());
                    Map<String, UserRoleFieldPermInfo> fieldPermInfo = pageCacheUtil.getFieldPermData();

                    List<UserRoleAssignParam> assignParams = RoleAssignParamBuilder.buildAssignParamCustomSingle(roleId, permFileId, validStart, validEnd, permDataList, fieldPermInfo, "userRoleModify", relateId, "hrcs_userassignrole");
                    OperateOption operateOption = formOperate.getOption();
                    // All four branches set the same three variables: mainObjectId as the
                    // permission-file id text, tag_of_view as "true", and roleUserAssignParams as
                    // a JSON list.
                    operateOption.setVariableValue("mainObjectId", permFileId + "");
                    operateOption.setVariableValue("tag_of_view", "true");
                    operateOption.setVariableValue("roleUserAssignParams", SerializationUtils.toJsonString(assignParams));
                } else {//非单人修改的保存，则为新增

                    PermPageCacheUtil pageCacheUtil = new PermPageCacheUtil(this.getView().getPageCache());
                    Map<String, UserRoleFieldPermInfo> fieldPermInfo = pageCacheUtil.getFieldPermData();

                    List<UserRoleAssignParam> assignParams = RoleAssignParamBuilder.buildAssignParamCustomSingle(roleId, permFileId, validStart, validEnd, permDataList, fieldPermInfo, "userRoleAdd", 0L, "hrcs_userassignrole");
                    OperateOption operateOption = formOperate.getOption();
                    operateOption.setVariableValue("mainObjectId", permFileId + "");
                    operateOption.setVariableValue("tag_of_view", "true");
                    operateOption.setVariableValue("roleUserAssignParams", SerializationUtils.toJsonString(assignParams));
                }
            } else {//其余情况可以直接保存
                if (isUpdate != null) {//单人修改
                    long relateId = (Long) customParams.get("userRoleRelateId");
                    UserRoleAssignParam assignParam = RoleAssignParamBuilder.buildUpdateAssignParamSingle(roleId, permFileId, validStart, validEnd, "userRoleModify", relateId, "hrcs_userassignrole");
                    OperateOption operateOption = formOperate.getOption();
                    operateOption.setVariableValue("mainObjectId", permFileId + "");
                    operateOption.setVariableValue("tag_of_view", "true");
                    // The single modify parameter is wrapped in a list so roleUserAssignParams
                    // always has the same JSON list shape.
                    operateOption.setVariableValue("roleUserAssignParams", SerializationUtils.toJsonString(Lists.newArrayList(assignParam)));
                } else {//插件的保存，这里为新增
                    // A new plain assignment goes through the batch builder with a one-element
                    // person list.
                    List<UserRoleAssignParam> assignParams = RoleAssignParamBuilder.buildNewAssignParamBatch(roleId, Lists.newArrayList(permFileId), validStart, validEnd, "userRoleAdd", "hrcs_userassignrole");
                    OperateOption operateOption = formOperate.getOption();
                    operateOption.setVariableValue("mainObjectId", permFileId + "");
                    operateOption.setVariableValue("tag_of_view", "true");
                    operateOption.setVariableValue("roleUserAssignParams", SerializationUtils.toJsonString(assignParams));
                }
            }
        }
    }

    @ExcludeFromJacocoGeneratedReport
    private void setByUpdate(String roleProperty, long relationId, boolean enableTime, boolean existRange) {
        // If the relation no longer exists, an error is shown and the model is left unfilled.
        // beforeBindData still goes on to load the caches afterwards.
        DynamicObject relation = RoleMemberAssignServiceHelper.getRelationInfoById(relationId);
        if (ObjectUtils.isEmpty(relation)) {
            this.getView().showErrorNotification(ResManager.loadKDString("数据已删除。", "MemberRoleAssignEditPlugin_1", "hrmp-hrcs-formplugin"));
            return;
        }
        String roleId = relation.getString("role.id");

        // Role fields are written inside model initialisation; both bosuser and hrrole receive the
        // role id read from the relation.
        this.getModel().beginInit();
        this.getModel().setValue("bosuser", roleId);
        this.getModel().setValue("hrrole", roleId);
        CardEntry control = (CardEntry) this.getView().getControl("entryentity");
        //设置实体信息
        this.setBosuser2(roleId, control);

        // Stored dates are normalised through formatStartDate, end date included. A missing start
        // becomes today, and a missing end becomes today plus 36 months, always in card row 0.
        if (enableTime) {//如果控制了时间
            Date date = new Date();
            if (Objects.nonNull(relation.getDate("validstart"))) {
                this.getModel().setValue("validstart", PermRoleUtil.formatStartDate(relation.getDate("validstart")), 0);
            } else {
                this.getModel().setValue("validstart", PermRoleUtil.formatStartDate(date), 0);
            }
            if (Objects.nonNull(relation.getDate("validend"))) {
                this.getModel().setValue("validend", PermRoleUtil.formatStartDate(relation.getDate("validend")), 0);
            } else {
                this.getModel().setValue("validend", PermRoleUtil.formatStartDate(PermRoleUtil.dateIncreaseByMonth(date, 36)), 0);
            }
        } else {
            control.setChildVisible(false, 0, "effectivedaterange");
        }
        // customenable must be non-null because equals is called on it. The value "1" loads the
        // relation's own saved data-permission models rather than the role defaults.
        this.getModel().setValue("dataproperty", relation.getString("customenable"), 0);
        if (relation.getString("customenable").equals("1")) {
            loadDimGrp(relationId);

        }

        this.getView().setEnable(Boolean.FALSE, "bosuser");

        this.getModel().endInit();
        this.getView().updateView("entryentity");

        // Status is decided here from the role modify lock alone: VIEW when locked, otherwise
        // EDIT.
        boolean roleModifyDataLock = RoleMemberAssignServiceHelper.isMutexDataLock(RoleServiceHelper.getRoleId(this.getView()), "perm_role", "modify");
        if (roleModifyDataLock) {
            this.getView().setStatus(OperationStatus.VIEW);
        } else {
            this.getView().setStatus(OperationStatus.EDIT);
        }
        // Same rule as setDataProperty: a user-group role without any data range is forced to
        // custom data and locked.
        if ("1".equals(roleProperty) && !existRange) {
            this.getModel().setValue("dataproperty", "1");
            this.getView().setEnable(Boolean.FALSE, 0, "dataproperty");
        }
    }

    private void setByNew(String roleId, String roleProperty, boolean enableTime, boolean existRange) {
        // New assignments prefill role fields, a 36-month window starting today when time control
        // is on, the role label and the data-property default.
        this.getModel().setValue("bosuser", roleId);

        this.getModel().setValue("hrrole", roleId);
        CardEntry control = (CardEntry) this.getView().getControl("entryentity");
        if (enableTime) {//如果控制了时间权限，设置默认值
            Date date = new Date();
            this.getModel().setValue("validstart", PermRoleUtil.formatStartDate(date));
            this.getModel().setValue("validend", PermRoleUtil.formatStartDate(PermRoleUtil.dateIncreaseByMonth(date, 36)));

        } else {
            control.setChildVisible(false, 0, "effectivedaterange");
        }
        //设置实体信息
        this.setBosuser2(roleId, control);

        setDataProperty(roleProperty, existRange);
    }

    /**
     * Shows the role as number and name joined by an underscore, for example R01 and Admin become
     * "R01_Admin". It also hides the editable bosuser field in row 0. The role must exist, since
     * it is dereferenced directly.
     */
    private void setBosuser2(String roleId, CardEntry control) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("perm_role");
        DynamicObject role = serviceHelper.queryOne(roleId);
        this.getModel().setValue("bosuser2", role.getString("number") + "_" + role.getString("name"));
        control.setChildVisible(false, 0, "bosuser");
    }

    @ExcludeFromJacocoGeneratedReport
    private void setDataProperty(String roleProperty, boolean existRange) {
        // Any roleProperty other than "0" takes the else branch. Example: property "1" with no
        // data range ends with dataproperty "1", disabled.
        if ("0".equals(roleProperty)) {//如果赋予的功能角色，控制数据属性不可见
            CardEntry control = (CardEntry) this.getView().getControl("entryentity");
            control.setChildVisible(false, 0, "dataproperty");
            control.setChildVisible(false, 0, "copy");
        } else {//如果赋予了用户组角色，数据属性默认设置为全部数据，这时候需要判断分配的角色是否有数据范围配置，如果没有，则数据属性不可点
            this.getModel().setValue("dataproperty", "0");
            if (!existRange) {
                this.getModel().setValue("dataproperty", "1");
                this.getView().setEnable(Boolean.FALSE, 0, "dataproperty");
            }
        }
    }

    /**
     * 加载新增的数据权限列表容器
     *
     * @param roleId 角色ID
     */
    @ExcludeFromJacocoGeneratedReport
    private void loadDimGrp(String roleId) {
        //1.获取当前选择的角色分配的数据权限信息
        Map<String, RoleDataPermModel> roleDataPermModels = RoleMemberAssignSaveService.assembleRoleDataPermModelList(roleId, Boolean.FALSE);

        // Field permissions are read for the role and cached as JSON under fieldPermCache.
        // Assigned dimensions and data models are cached before the containers reload, so the
        // reload sees the new state.
        Map<String, UserRoleFieldPermInfo> roleFieldPermInfoFromDatabase = HRListFieldPermServiceHelper.getRoleFieldPermInfoFromDatabase(null, null, roleId);
        //2.加入到缓存
        PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(this.getPageCache());
        // 所有已分配的维度，缓存
        permPageCacheUtil.setAssignedDimIntoCache(roleId);
        permPageCacheUtil.addAllDataPerm(roleDataPermModels);
        permPageCacheUtil.put("fieldPermCache", SerializationUtils.toJsonString(roleFieldPermInfoFromDatabase));

        //3.重新加载角色的数据范围容器列表
        RoleServiceHelper.reloadDataPermContainer(this.getView());
    }


    @ExcludeFromJacocoGeneratedReport
    private void loadDimGrp(long relationId) {
        // Loads the relation's saved custom models and keys them by their HrBuCaFunc id as text;
        // two models sharing an id collapse to the last one. Unlike the role overload, this one
        // caches no dimensions or field permissions.
        List<RoleDataPermModel> roleDataPermModelList = RoleMemberAssignSaveService.getRoleMemberInfoCustom(relationId);

        Map<String, RoleDataPermModel> roleDataPermModelMap = Maps.newHashMapWithExpectedSize(roleDataPermModelList.size());
        roleDataPermModelList.forEach(roleDataPermModel -> {
            roleDataPermModelMap.put(String.valueOf(roleDataPermModel.getHrBuCaFunc()), roleDataPermModel);
        });
        PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(this.getPageCache());

        permPageCacheUtil.addAllDataPerm(roleDataPermModelMap);

        //3.重新加载角色的数据范围容器列表
        RoleServiceHelper.reloadDataPermContainer(this.getView());
    }


    private void setLabel(long permFileId) {
        // The permission file must exist, because its user photo, name and number are read without
        // a null check.
        DynamicObject permFile = RoleMemberAssignServiceHelper.getPermFileById(permFileId);

        this.getModel().setValue("picturefield", permFile.get("user.picturefield"));

        Label lblName = (Label) this.getView().getControl("lblname");
        lblName.setText(permFile.getString("user.name"));

        Label lblNumber = (Label) this.getView().getControl("lblnumber");
        lblNumber.setText(permFile.getString("user.number"));

        DynamicObject group = RoleMemberAssignServiceHelper.getGrpByPermFile(permFileId);
        // With a permission-file group its id is shown; without one the flexgroup and labelap2
        // controls are hidden. hrbu and maindep are then filled from the file's organisation and
        // the user's main department.
        if (Objects.nonNull(group)) {
            this.getModel().setValue("permfilegrp", group.getLong("permfilegrp.id"));
        } else {
            this.getView().setVisible(Boolean.FALSE, "flexgroup", "labelap2");
        }

        this.getModel().setValue("hrbu", permFile.get("org.id"));
        this.getModel().setValue("maindep", RoleMemberAssignServiceHelper.getMainDepIdByUser(permFile.getLong("user.id")));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();


        if ("save".equals(operateKey)) {
            OperationResult operationResult = args.getOperationResult();
            // A failed save keeps the form editable and shows the operation's message; a
            // successful one switches to view status.
            if (!operationResult.isSuccess()) {
                // 提示错误信息
                this.getView().showErrorNotification(operationResult.getMessage());
            } else {
                this.getView().setStatus(OperationStatus.VIEW);
            }
        }
    }

}
