/*
 * Renders a role's data-permission dimension controls inside one dimension-group container page
 * and fills them with the role's saved values. loadCustomControlMetas builds the control layout
 * from data cached in the main page's PageCache and records the generated control metadata there.
 * beforeBindData then works on the parent view, which owns those controls. It merges the group's
 * control keys in the cache, reads the RoleDataPermModel for the current business function, and
 * sets each dimension's "not limit" checkbox, warning icon and value control by its show type.
 * beforeClosed removes the dynamic controls and dimension groups when the page cache flag asks for
 * it.
 */
package kd.hr.hrcs.formplugin.web.perm.role.component;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.LongProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Html;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.extpoint.permission.role.IRoleDimF7CustomFilterPlugin;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.perm.dimension.DimensionHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.dimension.DynamicControlHelper;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;
import kd.hr.hrcs.common.constants.perm.DimGrpModel;
import kd.hr.hrcs.common.constants.perm.DimModel;
import kd.hr.hrcs.common.constants.perm.RoleDataPermModel;

/**
 * 维度组容器的处理插件 负责动态控件的生成、数据绑定
 */
@ExcludeFromJacocoGeneratedReport
public class HRDimGrpContainerPlugin extends CustomCtrlPlugin {

    private static final Log LOGGER = LogFactory.getLog(HRDimGrpContainerPlugin.class);

    /**
     * 动态控件的生成
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs evt) {
        // The super call runs first so the base plugin's own metadata is loaded before this
        // panel's items are added to the event.
        super.loadCustomControlMetas(evt);
        FormShowParameter formShowParameter = (FormShowParameter) evt.getSource();
        // The "dimension" custom parameter holds the numbers of the dimensions assigned to this
        // container; the same list drives value binding later in showDynamicCtrl.
        List<String> assignedDimList = (List<String>) formShowParameter.getCustomParam("dimension");

        LOGGER.info("Got assignedDimList: {}.", assignedDimList);

        String mainPageId = (String) formShowParameter.getCustomParam("mainPageId");
        String currentHRbuCaFunc = (String) formShowParameter.getCustomParams().get("currentHRbuCaFunc");

        LOGGER.info("LoadCustomControlMetas start. Thread id:[{}], currentHrBuFunc:[{}].", Thread.currentThread().getId(), currentHRbuCaFunc);
        // 从缓存获取
        PermPageCacheUtil pageCacheUtil = new PermPageCacheUtil(new PageCache(mainPageId, false));
        Map<String, Map<String, Object>> dimInfoMap = pageCacheUtil.getAssignedDimInfo();
        List<Map<String, String>> funcPermDataList = pageCacheUtil.getFuncPermDataList();
        // Duplicate entity numbers collapse here, since the set keeps each one once.
        Set<String> entityList = funcPermDataList.stream().map(item -> item.get("entityNumber")).collect(Collectors.toSet());
        Map<String, Map<String, String>> assignedEntityBuCaFuncMap = pageCacheUtil.getAssignedEntityBuCaFuncMap();
        RoleDataPermModel roleDataPermModel = pageCacheUtil.getDataPerm(currentHRbuCaFunc);
        Map<String, Set<String>> roleDimRelateDisableMap = roleDataPermModel.getRoleDimRelatDisableMap();


        LOGGER.info("Got create custom control panel params dimInfoMap: {}.", dimInfoMap);
        LOGGER.info("Got create custom control panel params assignedDimList: {}.", assignedDimList);
        LOGGER.info("Got create custom control panel params entityList: {}.", entityList);
        LOGGER.info("Got create custom control panel params assignedEntityBuCaFuncMap: {}.", assignedEntityBuCaFuncMap);
        LOGGER.info("Got create custom control panel params roleDimRelateDisableMap: {}.", roleDimRelateDisableMap);

        FlexPanelAp mainFlexAp = DynamicControlHelper.createCustomControlPanel(dimInfoMap, assignedDimList, evt, entityList, assignedEntityBuCaFuncMap, roleDimRelateDisableMap); // 通过容器panel来渲染控件
        Map<String, Object> flexPanelMeta = new HashMap<>();
        flexPanelMeta.put("id", "flexpanelap");
        // Only the "items" of the generated panel are copied, under the fixed id "flexpanelap", so
        // the built controls become the children of that existing panel.
        flexPanelMeta.put("items", mainFlexAp.createControl().get("items"));
        evt.getItems().add(flexPanelMeta);
        Map<String, Map<String, Object>> controlMap = (Map<String, Map<String, Object>>) formShowParameter.getCustomParams().get("controlMap");
        LOGGER.info("Got control map: {} from custom parameters.", controlMap);
        String cacheKey = "control_" + mainPageId;
        // Control metadata is stored under "control_" plus the main page id, so every container
        // page of the same main page adds to one shared control registry.
        controlMap.forEach((key, value) -> pageCacheUtil.addControl(cacheKey, key, value)); // 先将动态控件放入pageCache中
        LOGGER.info("LoadCustomControlMetas release lock. Thread id:[{}], currentHrBuFunc:[{}].", Thread.currentThread().getId(), currentHRbuCaFunc);
    }

    /**
     * 动态控件数据绑定
     */
    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String currentHRbuCaFunc = (String) customParams.get("currentHRbuCaFunc");
        String viewStatus = (String) customParams.get("viewStatus");
        Boolean isEnable;
        if (null == viewStatus) {
            // viewStatus missing means the page is editable; otherwise it is editable unless
            // viewStatus is "1". For example, "1" gives false and "0" gives true.
            isEnable = Boolean.TRUE;
        } else {
            isEnable = !HRStringUtils.equals("1", viewStatus);
        }
        String groupId = (String) customParams.get("dimensionGroup");
        String mainPageId = (String) customParams.get("mainPageId");

        LOGGER.info("HRDimGrpContainerPlugin.BeforeBindData start. Thread id:[{}], currentHrBuFunc:[{}].", Thread.currentThread().getId(), currentHRbuCaFunc);
        // 渲染具体控件
        showDimGrpDataFromBD(customParams, currentHRbuCaFunc, isEnable, groupId, mainPageId);
        LOGGER.info("HRDimGrpContainerPlugin.BeforeBindData release lock. Thread id:[{}], currentHrBuFunc:[{}].", Thread.currentThread().getId(), currentHRbuCaFunc);
    }

    /**
     * 更新动态控件数据
     */
    private void showDimGrpDataFromBD(Map<String, Object> customParams, String currentHRbuCaFunc, Boolean isEnable, String groupId, String mainPageId) {
        IFormView formView = getView().getView(mainPageId); // 因为动态控件是属于父页面的，所以需要获取父页面的视图加以修改
        PermPageCacheUtil pageCacheUtil = new PermPageCacheUtil(formView, false); // 可以根据formview获取父页面的pageCache
        // These are the controls generated for the current function, passed in through the show
        // parameters.
        Map<String, Map<String, Object>> controlMap = (Map<String, Map<String, Object>>) customParams.get("controlMap"); // 当前产品下的动态控件集合
        String grpControlCacheKey = "grpControl_" + mainPageId; // 对应维度组下的动态控件
        String controlCacheKey = "control_" + mainPageId; // 所有动态控件
        // The group's control list is read before anything else; when it is empty or absent the
        // group has no rendered controls and binding stops here.
        List<String> controlList = pageCacheUtil.getGrpControlList(grpControlCacheKey, groupId); // 动态控件集合放在了缓存中
        if (CollectionUtils.isEmpty(controlList)) {
            return;
        }
        Set<String> controlSet = new HashSet<>(controlList);
        // The group's cached keys and the newly passed control keys are merged, so the group list
        // written back is their union and repeats are dropped.
        controlSet.addAll(controlMap.keySet());
        controlMap.forEach((key, value) -> pageCacheUtil.addControl(controlCacheKey, key, value)); // 存入所有动态控件
        // This is read after the additions above, so it holds every dynamic control of the main
        // page, including the ones just added; showDynamicCtrl looks up control types in this map.
        Map<String, Map<String, Object>> parentControlMap = pageCacheUtil.getAllControl(controlCacheKey); // 获取所有动态控件
        pageCacheUtil.setGrpControlList(grpControlCacheKey, groupId, controlSet);
        Map<String, Map<String, Object>> dimInfoMap = pageCacheUtil.getAssignedDimInfo();

        RoleDataPermModel roleDataPermModel = pageCacheUtil.getDataPerm(currentHRbuCaFunc);
        // Without a data permission model for the function nothing is filled, and the controls
        // keep their built state.
        if (Objects.nonNull(roleDataPermModel)) {
            showDynamicCtrl(formView.getModel(), currentHRbuCaFunc, isEnable, groupId, dimInfoMap, roleDataPermModel, parentControlMap, customParams);  // 显示数据
        }
    }

    // 将获取到的数据显示在控件中
    private void showDynamicCtrl(IDataModel model, String currentHRbuCaFunc, Boolean isEnable, String groupId, Map<String, Map<String, Object>> dimInfoMap, RoleDataPermModel roleDataPermModel, Map<String, Map<String, Object>> controlMap, Map<String, Object> customParams) {
        String isRe = (String) customParams.get("isRe");
        Map<String, DimGrpModel> dimGroupMap;
        // isRe equal to "true" selects the re-dimension group map; any other value, including
        // null, uses the normal dimension group map.
        if (Boolean.TRUE.toString().equals(isRe)){
            dimGroupMap = roleDataPermModel.getReDimGroupMap();
        } else {
            dimGroupMap = roleDataPermModel.getDimGroupMap();
        }
        // hasOrg is true only when the org map exists and has at least one entry; it later decides
        // whether the warning icon is hidden.
        boolean hasOrg = Optional.ofNullable(roleDataPermModel.getOrgMap())
            .map(it -> !it.isEmpty())
            .orElse(Boolean.FALSE);
        LOGGER.info("Show dynamic ctrl. roleDataPermModel: {}, groupId: {}.", roleDataPermModel, groupId);

        // Nothing is shown when the role has no saved entry for this group.
        if (!CollectionUtils.isEmpty(dimGroupMap) && !Objects.isNull(dimGroupMap.get(groupId))) { // 角色绑定的维度组信息
            // Structure projects are queried once per group render and reused by every teamblock
            // dimension in the loop.
            Set<Long> structProjectIds = getAllStructProjectIds();

            DimGrpModel dimGrpModel = dimGroupMap.get(groupId);
            TreeMap<String, DimModel> dimMap = dimGrpModel.getDimMap(); // 维度集合，INFO
            List<String> assignedDimList = (List<String>) this.getView().getFormShowParameter().getCustomParam("dimension");
            LOGGER.info("showDynamicCtrl isEnable: {}, dimMap: {}, assignedDimList: {}.", isEnable, dimMap, assignedDimList);
            if (null != dimMap && !dimMap.isEmpty()) {
                for (Map.Entry<String, DimModel> dimMapEntry: dimMap.entrySet()) {
                    DimModel dimModel =  dimMapEntry.getValue();
                    String dimNumber = dimModel.getDimNumber();
                    Map<String, Map<String, Object>> dimValues = dimModel.getDimValues();
                    String limit = dimModel.getLimit();
                    String dimId = dimModel.getDimId();
                    // Dimensions saved on the role but not assigned to this container are skipped,
                    // so they get no controls.
                    if (!assignedDimList.contains(dimNumber)) {
                        continue;
                    }
                    // Every control of a dimension shares this key. For example, function "F1",
                    // group "G1" and dimension id "100" give "F1#G1#100", and the checkbox key
                    // becomes "cbxnotlimit#F1#G1#100".
                    String controlKey = currentHRbuCaFunc + "#" + groupId + "#" + dimId; // 唯一控件标识
                    String notLimitKey = "cbxnotlimit#" + controlKey;
                    Map<String, Object> dimInfo = dimInfoMap.get(dimId);
                    LOGGER.info("Show dynamic ctrl item. DimInfo: {}, limit: {}, enable: {}, dimModel: {}.", dimInfo, limit, isEnable, dimModel);

                    // A saved dimension with no cached dimension info is skipped, because its show
                    // type and data source are unknown.
                    if (CollectionUtils.isEmpty(dimInfo)) {
                        LOGGER.info("dimension {} is not exist", dimId);
                        continue;
                    }

                    // Limit "1" marks the dimension as unlimited; org-team dimensions are excluded
                    // from this shortcut and go through the normal path below.
                    if (HRStringUtils.equals("1", limit) && !HRStringUtils.equals("orgteam", (String) dimInfo.get("dataSource"))) {
                        // selectAll ticks the not-limit checkbox and clears and locks the value
                        // control before the display is adjusted.
                        selectAll(isEnable, controlMap, limit, notLimitKey, dimInfo, currentHRbuCaFunc);

                        String warnVectorApKey = "cbwarntemppanel" + controlKey;
                        getView().setVisible(false, warnVectorApKey);
                        Map<String, Object> vectorMeta = controlMap.get("customvector#" + controlKey);
                        String controlId = "dynabasedatavector#" + controlKey;
                        // 更新控件面板的背景样式
                        if (vectorMeta != null) {
                            String htmlPanelControlKey = (String) vectorMeta.get("htmlPanelControlKey");
                            Map<String,Object> style = new HashMap<>();
                            style.put("bc","#f5f5f5");
                            getView().updateControlMetadata(htmlPanelControlKey.toLowerCase(), style);
                        } else if (controlMap.containsKey(controlId)) {
                            getView().setVisible(Boolean.FALSE,controlId);
                            // An empty default covers a missing checkbox entry or a missing panel
                            // key, which skips the style update.
                            String htmlPanelControlKey = (String) controlMap.getOrDefault(notLimitKey, new HashMap<>()).getOrDefault("htmlPanelControlKey", "");
                            if (HRStringUtils.isNotEmpty(htmlPanelControlKey)) {
                                Map<String,Object> ctl = ImmutableMap.of("bc","var(--disabled-contain-bg)");
                                getView().updateControlMetadata(htmlPanelControlKey.toLowerCase(Locale.ROOT), ctl);
                            }
                        }

                        String viewVectorKey = "funcdimcustomview#" + controlKey;
                        String viewBaseDataKey = "basedatadimcustomview#" + controlKey;
                        // Unlimited dimensions show no selected-value views, and the loop moves on
                        // without calling showField.
                        getView().setVisible(false, viewVectorKey, viewBaseDataKey);
                        continue;
                    }

                    LOGGER.info("Got not limit params2 notLimitKey: {}, currentHRbuCaFunc:{}, dimInfo: {}, isEnable: {}.", notLimitKey, currentHRbuCaFunc, dimInfo, isEnable);
                    HRPluginProxy<IRoleDimF7CustomFilterPlugin> proxy = new HRPluginProxy<>(null, IRoleDimF7CustomFilterPlugin.class,
                        "kd.hr.hrcs.formplugin.web.perm.role.component.CustomCtrlPlugin#beforeF7Select", null);
                    // Extension plugins can only turn the checkbox off. A non-null false result
                    // from any plugin gives false, and otherwise isEnable stands. For example,
                    // results [true, null, false] give false, and [true] or no results give
                    // isEnable.
                    boolean newEnable = proxy
                        .callReplace(plugin -> plugin.enableNotLimitCheckBox(currentHRbuCaFunc, dimId, isEnable))
                        .stream().filter(Objects::nonNull).filter(it -> !it).findAny().orElse(isEnable);
                    LOGGER.info("Got not limit params2 notLimitKey: {}, currentHRbuCaFunc:{}, dimInfo: {}, newEnable: {}.", notLimitKey, currentHRbuCaFunc, dimInfo, newEnable);
                    this.getView().setEnable(newEnable, notLimitKey);
                    this.getView().updateView(notLimitKey);

                    // Only when the control is not a field editor, or is one with a bound
                    // property, is the checkbox hidden and the value field widened to 100% to take
                    // its place.
                    if (!isEnable) { // 只能查看时不显示无限制
                        Control ctl = this.getView().getControl(notLimitKey);
                        if (!(ctl instanceof FieldEdit) || null != ((FieldEdit) ctl).getProperty()) {
                            getView().setVisible(Boolean.FALSE, notLimitKey);
                            String fieldLimitKey = "dynbasedata#" + controlKey;

                            Map paraMap = Maps.newHashMapWithExpectedSize(1);
                            paraMap.put("w", new LocaleString("100%"));
                            getView().updateControlMetadata(fieldLimitKey, paraMap);
                        }
                    }
                    Object dimTypeObj = dimInfo.get("showType");
                    if (dimTypeObj == null) {
                        LOGGER.info("dimension {0} showType is empty", dimId);
                        continue;
                    }
                    // Warning icon, show-type rendering and value filling for one limited
                    // dimension all happen in showField.
                    showField(model, isEnable, hasOrg, dimValues, controlKey, dimInfo, dimTypeObj, structProjectIds, controlMap);
                }
                // Assigned dimensions that the role's group does not mention still need their
                // checkbox and content controls set to the page's enable state.
                if (!assignedDimList.isEmpty()) {
                    // Maps dimension number to dimension id from the cached info; when two entries
                    // share a number the first one is kept.
                    Map<String, String> dimIdByNumber = dimInfoMap.values().stream().collect(Collectors.toMap(it -> it.get("dimensionNumber").toString(), it -> it.get("dimId").toString(), (oldValue, newValue) -> oldValue));
                    // removeAll changes the list returned by getCustomParam, dropping every entry
                    // equal to a key of dimMap, so the loop visits only the assigned dimensions
                    // without saved values.
                    assignedDimList.removeAll(dimMap.keySet());
                    for (String assignedDim : assignedDimList) {
                        String dimId = dimIdByNumber.get(assignedDim);
                        String controlKey = currentHRbuCaFunc + "#" + groupId + "#" + dimId; // 唯一控件标识
                        String notLimitKey = "cbxnotlimit#" + controlKey;
                        this.getView().setEnable(isEnable, notLimitKey);
                        this.getView().updateView(notLimitKey);

                        // Content controls are found by the function, group and dimension id
                        // recorded in their metadata, not by key pattern.
                        String[] contentKeys = controlMap.entrySet().stream().filter(it -> {
                            Map<String, Object> itemMap = it.getValue();
                            return HRStringUtils.equals(currentHRbuCaFunc, (String) itemMap.get("currentHRbuCaFunc"))
                                && HRStringUtils.equals(groupId, (String) itemMap.get("dimensionGroup"))
                                && HRStringUtils.equals(dimId, (String) itemMap.get("dimId"));
                        }).map(it -> it.getKey()).collect(Collectors.toSet()).toArray(new String[0]);
                        this.getView().setEnable(isEnable, contentKeys);

                    }
                }
            } else {
                boolean custom = false;
                // roleproperty is read only when the parent model's entity has that property; a
                // value of "1" marks the role as custom.
                if (model.getDataEntity().getDynamicObjectType().getProperties().stream().anyMatch(property -> {
                    return HRStringUtils.equals("roleproperty", property.getName());
                })) {
                    custom = HRStringUtils.equals("1", (String) model.getValue("roleproperty"));
                }
                if (!CollectionUtils.isEmpty(assignedDimList)) {
                    HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_dimension");
                    // The group has no saved dimensions, so each assigned dimension is looked up
                    // by number and its warning icon is judged with empty values.
                    for (DynamicObject item : serviceHelper.query(new QFilter[]{new QFilter("number", "in", assignedDimList)})) {
                        String dimId = item.getString("id");
                        String controlKey = currentHRbuCaFunc + "#" + groupId + "#" + dimId;
                        String warnVectorApKey = "cbwarntemppanel" + controlKey;
                        boolean hasControl = null != getControl(warnVectorApKey);
                        if (hasControl) {
                            processWarnVector(warnVectorApKey, isEnable, custom, hasOrg, new HashMap<>());
                        } else {
                            LOGGER.info("Can not find warn vector with dimId: {}, controlKey: {} warnVectorApKey: {}.", dimId, controlKey, warnVectorApKey);
                        }
                    }
                }
            }
        }
    }

    private void showField(IDataModel model, Boolean isEnable, Boolean hasOrg, Map<String, Map<String, Object>> dimValues, String controlKey, Map<String, Object> dimInfo, Object dimTypeObj, Set<Long> structProjectIds, Map<String, Map<String, Object>> controlMap) {
        // Same custom-role check as in showDynamicCtrl, reading roleproperty from the parent model
        // passed in.
        boolean custom = false;
        if (model.getDataEntity().getDynamicObjectType().getProperties().stream().anyMatch(property -> {
            return HRStringUtils.equals("roleproperty", property.getName());
        })) {
            custom = HRStringUtils.equals("1", (String) model.getValue("roleproperty"));
        }
        String warnVectorApKey = "cbwarntemppanel" + controlKey;
        boolean hasControl = null != getControl(warnVectorApKey);
        // The warning icon is processed only when its control exists on this view.
        if (hasControl) {
            processWarnVector(warnVectorApKey, isEnable, custom, hasOrg, dimValues);
        }
        LOGGER.info("Got warn vector info. HasControl: [{}], isEnable: [{}], custom: [{}], hasOrg: [{}], dimValues: [{}].", hasControl, isEnable, custom, hasOrg, dimValues);

        String showType = dimTypeObj.toString();
        String controlId;
        switch (showType) {
            case "tree":
                //树
                controlId = "customhtml#" + controlKey;
                String vectorKey = "customvector#" + controlKey;
                String viewVectorKey = "basedatadimcustomview#" + controlKey;
                // For tree dimensions the view control prefix depends on the data source: "hrbu"
                // uses the function-dimension view and all others use the base-data view.
                if (HRStringUtils.equals("hrbu", (String) dimInfo.get("dataSource"))) {
                    viewVectorKey = "funcdimcustomview#" + controlKey;
                }
                writeHtmlControl(controlId, vectorKey, viewVectorKey, dimValues, isEnable);
                getView().setEnable(isEnable, controlId);
                getView().updateView(controlId);
                break;
            case "teamblock":
                // Values without a structProject are dropped. The rest are grouped by project id,
                // which may be a numeric string or a map holding "id". For example, a:{"10"},
                // b:{id:10}, c:{"20"} give {10:[a,b], 20:[c]}. A non-numeric id throws
                // NumberFormatException.
                Map<Long, List<Map<String, Object>>> valuesByStructProject = dimValues.values().stream().filter(dimValue -> null != dimValue.get("structProject")).collect(Collectors.groupingBy(dimValue -> {
                    Object structProject = dimValue.get("structProject");
                    if (structProject instanceof String) {
                        return Long.parseLong(structProject.toString());
                    } else {
                        return Long.parseLong(((Map<String, Object>) dimValue.get("structProject")).get("id").toString());
                    }
                }));
                List<Long> usedStructProjectIds = new ArrayList<>(valuesByStructProject.size());
                for (Map.Entry<Long, List<Map<String, Object>>> entry : valuesByStructProject.entrySet()) {
                    usedStructProjectIds.add(entry.getKey());
                    String tempControlId = "customhtmlteamblock#" + controlKey + "#" + entry.getKey();
                    String tempVectorKey = "customteamblock#" + controlKey + "#" + entry.getKey();
                    String tempViewKey = "customview#" + controlKey + "#" + entry.getKey();
                    // Values inside one project are keyed by their "id", and the first wins on a
                    // repeat.
                    Map<String, Map<String, Object>> dataMap = entry.getValue().stream().collect(Collectors.toMap(it -> it.get("id").toString(), it -> it, (oldValue, newValue) -> oldValue));
                    writeHtmlControl(tempControlId, tempVectorKey, tempViewKey, dataMap, isEnable);
                    getView().setEnable(isEnable, tempControlId);
                    getView().updateView(tempControlId);
                }
                // Projects with no saved values still get their block written with an empty map,
                // so every structure project's control is reset.
                List<Long> allStructProjectIds = new ArrayList<>(structProjectIds);
                allStructProjectIds.removeAll(usedStructProjectIds);
                allStructProjectIds.forEach(classifyId -> {
                    String tempControlId = "customhtmlteamblock#" + controlKey + "#" + classifyId;
                    String tempVectorKey = "customteamblock#" + controlKey + "#" + classifyId;
                    String tempViewKey = "customview#" + controlKey + "#" + classifyId;
                    writeHtmlControl(tempControlId, tempVectorKey, tempViewKey, new HashMap<>(), isEnable);
                    getView().setEnable(isEnable, tempControlId);
                    getView().updateView(tempControlId);
                });
                break;
            case "list":
                //多选
                // 基础数据
                controlId = "dynabasedatavector#" + controlKey;
                String htmlKey = "dynabasedatahtml#" + controlKey;
                String viewKey = "dynabasedataview#" + controlKey;
                // A list dimension with a vector control is written as HTML. Otherwise it is a
                // base-data multi-select field, and it is filled only when there are values.
                if (controlMap.containsKey(controlId)) {
                    writeHtmlControl(htmlKey, controlId, viewKey, dimValues, isEnable);
                } else {//基础数据多选维度
                    Set<Object> valueIds = Sets.newHashSetWithExpectedSize(16);
                    controlId = "dynbasedata#" + controlKey; // 基础数据多选
                    if (!CollectionUtils.isEmpty(dimValues)) {
                        fillBasedataCtrl(dimValues, controlId, valueIds);
                    }
                }
                // controlId is the vector key or the field key, depending on the branch taken, so
                // the enable state reaches the control actually used.
                this.getView().setEnable(isEnable, controlId);
                this.getView().updateView(controlId);
                break;
            case "checkbox":
                //多选
                //多个复选框
                controlId = "dynacheckboxvector#" + controlKey;
                htmlKey = "dynacheckboxhtml#" + controlKey;
                viewKey = "dynacheckboxview#" + controlKey;
                // 判断是否有表格
                if(controlMap.containsKey(controlId)){
                    // 有表格的写自定义控件
                    writeHtmlControl(htmlKey, controlId, viewKey, dimValues, isEnable);
                } else {
                    // enumList and enumIdList are read as parallel lists, index for index. A
                    // checkbox is ticked when dimValues has a non-empty entry keyed by the enum
                    // value, and only checkboxes present in controlMap are touched.
                    List<String> enumList = (List<String>) dimInfo.get("enumList");
                    List<Long> enumIdList = (List<Long>) dimInfo.get("enumIdList");
                    for (int i = 0; i < enumList.size(); i++) {
                        String enumVal = enumList.get(i);
                        long enumId = enumIdList.get(i);
                        Map<String, Object> result = dimValues.get(enumVal);
                        String checkBoxId = "cbx" + enumId + "#" + controlKey;
                        boolean notEmpty = !CollectionUtils.isEmpty(result);
                        boolean hasCheckBoxControl = controlMap.containsKey(checkBoxId);
                        if (hasCheckBoxControl){
                            // The checkbox value is set on this plugin's own model, while
                            // roleproperty above is read from the parent model passed in.
                            this.getModel().setValue(checkBoxId, notEmpty);
                            getView().setEnable(isEnable, checkBoxId);
                            getView().updateView(checkBoxId);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    // 处理warn图标
    private void processWarnVector(String warnVectorApKey, boolean isEnable, boolean custom, boolean hasOrg, Map<String, Map<String, Object>> dimValues) {
        // The icon is always hidden while editable. In read-only view it stays visible only when
        // there are no values, except for a custom role without orgs, where it is hidden anyway.
        // For example, read-only, not custom, empty values leaves it shown.
        if (isEnable) {
            getView().setVisible(false, warnVectorApKey);
        } else {
            if (custom) {
                if (hasOrg) {
                    if (!CollectionUtils.isEmpty(dimValues)) {
                        getView().setVisible(false, warnVectorApKey);
                    }
                } else {
                    getView().setVisible(false, warnVectorApKey);
                }
            } else if (!CollectionUtils.isEmpty(dimValues)) {
                getView().setVisible(false, warnVectorApKey);
            }
        }
    }

    private Set<Long> getAllStructProjectIds() {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_structproject");
        // An empty filter array queries every structure project, and only their ids are returned
        // as a set.
        return Arrays.stream(serviceHelper.query(new QFilter[0])).map(it -> it.getLong("id")).collect(Collectors.toSet());
    }

    private void selectAll(Boolean isEnable, Map<String, Map<String, Object>> controlMap, String limit, String notLimitKey, Map<String, Object> dimInfo, String currentHRbuCaFunc) {
        // 设置动态控件的值
        getModel().setValue(notLimitKey, HRStringUtils.equals("1", limit) ? Boolean.TRUE : Boolean.FALSE);
        // 提前判断控件类型
        String controlType = (String) dimInfo.get("showType");
        // controlMap is expected to hold the checkbox's metadata, whose "fieldControl" names the
        // value control and "htmlControl" the HTML control.
        Map<String, Object> notLimit = controlMap.get(notLimitKey);
        String fieldControlKey = (String) notLimit.get("fieldControl"); // 存储动态控件的key值，每种类型各不同
        switch (controlType) {
            case "tree":// 当树无穷尽时，设置控件为不可编辑
                // 更新树
                String htmlCtrlKey = (String) notLimit.get("htmlControl");
                Html htmlCtrl = getView().getControl(htmlCtrlKey);
                // The HTML control gets a readonly container with an empty title and body, and the
                // tree field is disabled and hidden.
                String htmlContent = String.format(
                    "<div class=\"hrcs_datapermcontainer readonly\" title=\"%s\">%s</div>",
                    "", "");
                htmlCtrl.setConent(htmlContent); // 将模型注入到自定义控件中
                getView().setEnable(Boolean.FALSE, fieldControlKey);
                getView().setVisible(Boolean.FALSE, fieldControlKey);
                break;
            case "list":// 多选基础数据无穷尽时置为空并且不可操作
                // The base-data field is cleared to null and disabled, so no specific values stay
                // selected next to "not limit".
                this.getModel().setValue(fieldControlKey,null);
                getView().setEnable(Boolean.FALSE,fieldControlKey);
                break;
            case "checkbox": //多选复选框无穷尽时逐个设为false
                // A checkbox vector gets a readonly HTML container. In the other case fieldControl
                // holds a JSON array of checkbox keys, each unticked and disabled.
                if(fieldControlKey.startsWith("dynacheckboxvector")) {
                    htmlCtrlKey = (String) notLimit.get("htmlControl");
                    htmlCtrl = getView().getControl(htmlCtrlKey);
                    htmlContent = String.format(
                        "<div class=\"hrcs_datapermcontainer readonly\" title=\"%s\">%s</div>",
                        "", "");
                    htmlCtrl.setConent(htmlContent); // 将模型注入到自定义控件中
                    getView().setEnable(Boolean.FALSE, fieldControlKey);
                } else {
                    List<String> keyList = SerializationUtils.fromJsonString(fieldControlKey, List.class);
                    keyList.forEach(key -> {
                        this.getModel().setValue(key, Boolean.FALSE);
                        getView().setEnable(Boolean.FALSE, key);
                    });
                }
                break;
            default:
                break;
        }
        String dimId=(String) dimInfo.getOrDefault("dimId","");
        LOGGER.info("Got not limit params notLimitKey: {}, currentHRbuCaFunc:{}, dimInfo: {}, isEnable: {}.", notLimitKey, currentHRbuCaFunc, dimInfo, isEnable);
        // The same extension hook as in showDynamicCtrl decides the checkbox's enable state, and
        // any plugin returning false disables it.
        HRPluginProxy<IRoleDimF7CustomFilterPlugin> proxy = new HRPluginProxy<>(null, IRoleDimF7CustomFilterPlugin.class,
            "kd.hr.hrcs.formplugin.web.perm.role.component.CustomCtrlPlugin#beforeF7Select", null);
        boolean newEnable = proxy
            .callReplace(plugin -> plugin.enableNotLimitCheckBox(currentHRbuCaFunc, dimId, isEnable))
            .stream().filter(Objects::nonNull).filter(it -> !it).findAny().orElse(isEnable);
        LOGGER.info("Got not limit params notLimitKey: {}, currentHRbuCaFunc:{}, dimInfo: {}, newEnable: {}.", notLimitKey, currentHRbuCaFunc, dimInfo, newEnable);
        this.getView().setEnable(newEnable, notLimitKey);
        this.getView().updateView(notLimitKey);
    }

    private void fillBasedataCtrl(Map<String, Map<String, Object>> dimValues, String controlId, Set<Object> valueIds) {
        // The field's primary key type decides whether ids are stored as Long or String, so the
        // value matches the referenced entity's key.
        ISimpleProperty primaryKey = ((DynamicObjectCollection) getModel().getValue(controlId)).getDynamicObjectType().getPrimaryKey();
        if(primaryKey instanceof LongProp){
            for (Map.Entry<String, Map<String, Object>> valueEntry : dimValues.entrySet()) {
                Map<String, Object> valueInfo = valueEntry.getValue();
                String valId = (String) valueInfo.get("id");
                // Values without an id are skipped; in the Long branch an id that does not parse
                // is logged and skipped too.
                if (HRStringUtils.isEmpty(valId)) {
                    continue;
                }
                try {
                    valueIds.add(Long.valueOf(valId));
                } catch (Exception e) {
                    LOGGER.error(e);
                }
            }
            // When no id was collected the field is left untouched, so it keeps whatever value it
            // had.
            if (CollectionUtils.isEmpty(valueIds)) {
                return;
            }
            getModel().setValue(controlId, valueIds.toArray(new Long[0]));
        }else{
            for (Map.Entry<String, Map<String, Object>> valueEntry : dimValues.entrySet()) {
                Map<String, Object> valueInfo = valueEntry.getValue();
                String valId = (String) valueInfo.get("id");
                if (HRStringUtils.isEmpty(valId)) {
                    continue;
                }
                valueIds.add(valId);
            }
            if (CollectionUtils.isEmpty(valueIds)) {
                return;
            }
            getModel().setValue(controlId, valueIds.toArray(new String[0]));

        }
    }

    @Override
    public void onGetControl(OnGetControlArgs evt) {
        String evtKey = evt.getKey();
        // Events without a key return before the base handler runs.
        if (HRStringUtils.isEmpty(evtKey)) {
            return;
        }
        super.onGetControl(evt);
        // Any key containing "label" gets a new Label control bound to this view, with this plugin
        // as its click listener.
        if (evtKey.contains("label")) {
            Label label = new Label();
            label.setKey(evtKey);
            label.setView(this.getView());
            label.addClickListener(this);
            evt.setControl(label);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent evt) {
        super.beforeClosed(evt);
        IPageCache pageCache = this.getPageCache();
        // Dynamic controls and dimension groups are deleted only when the page cache holds
        // "clearData" equal to "1"; otherwise they stay for later reuse.
        if (HRStringUtils.equals("1", pageCache.get("clearData"))) {
            DynamicControlHelper.deleteControl(this.getView());
            DimensionHelper.deleteDimGrp(this.getView());
        }
    }

}
