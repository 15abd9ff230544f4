/*
 * Drives the form that sets, for one rule parameter, how its value is fetched in each scene (the
 * assign side) and, optionally, from the single cancel data source. beforeBindData loads the saved
 * records into the form and into two page-cache JSON strings. CACHE_ASSIGN_INFO holds a map from
 * scene id to a serialized RuleParamDataSource. CACHE_ASSIGN_INFO_CANCEL holds one serialized
 * RuleParamDataSource for the cancel panel. Row clicks, scene additions and the save operation
 * first write the visible panel back into the cache through getCurConfigInfo, then refill the
 * panel with fillDSInfo. On a successful save, afterDoOperation writes the cache into
 * hrcs_dynadatasource parameter entries inside one transaction.
 */
package kd.hr.hrcs.formplugin.web.perm.dyna;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hrcs.bussiness.service.perm.dyna.RuleParamApplyServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.dyna.DynaDataSourceServiceHelper;
import kd.hr.hrcs.common.constants.perm.HRPermCommonUtil;
import kd.hr.hrcs.common.model.perm.dyna.RuleParamDataSource;

import org.apache.commons.collections.MapUtils;

/**
 * 规则参数取数配置明细页面插件
 */
@ExcludeFromJacocoGeneratedReport
public class RuleParamApplyDetailPlugin extends HRDynamicFormBasePlugin
        implements RowClickEventListener, ClickListener, BeforeF7SelectListener {
    private static final Log LOGGER = LogFactory.getLog(RuleParamApplyDetailPlugin.class);
    //查询方式
    private static final String FIELD_QUERY_TYPE = "querytype";
    //数据来源
    private static final String FIELD_DATASOURCE_TYPE = "datasourcetype";
    //取数来源
    private static final String FIELD_QUERY_SOURCE = "querysource";
    //取数字段名称
    private static final String FIELD_SOURCE_FIELD_NAME = "sourcefieldname";
    //取数字段编码
    private static final String FIELD_SOURCE_FIELD_KEY = "sourcefieldkey";
    //取数公式
    public static final String FORMULA_FLEX = "formulaflex";
    //取消-查询方式
    private static final String FIELD_QUERY_TYPE_CANCEL = "querytype_cancel";
    //取消-取数来源
    private static final String FIELD_QUERY_SOURCE_CANCEL = "querysource_cancel";
    //取消-取数字段名称
    private static final String FIELD_SOURCE_FIELD_NAME_CANCEL = "sourcefieldname_cancel";
    //取消-取数字段编码
    private static final String FIELD_SOURCE_FIELD_KEY_CANCEL = "sourcefieldkey_cancel";
    //取消-取数公式
    public static final String FORMULA_FLEX_CANCEL = "formulaflex_cancel";
    public static final String CONFIG_FLEX_CANCEL = "configflex_cancel";
    /**
     * Page-cache key for the one serialized RuleParamDataSource of the cancel panel. setCancelFlex
     * and savePreCancelConfig write it; validate, saveCancelConfig and queryCancelTypeChanged read
     * it through getCancelDsInfo.
     */
    private static final String CACHE_ASSIGN_INFO_CANCEL = "assignDsInfocancel";
    private static final String FIELD_SCENE = "scene";
    private static final String FIELD_PARAM_ENTITY_PUBLISHERDS = "paramentity_publisherds";
    private static final String FIELD_ENTITY_FIELD_NAME = "entityfieldname";
    private static final String FIELD_ENTITY_FIELD_KEY = "entityfieldkey";
    /**
     * Scene entry. Each row holds one scene, and the configuration panel shows the settings of
     * whichever row is current.
     */
    private static final String KEY_ASSIGN_ENTRY = "assignentryentity";
    /**
     * Entity data-source entry, used when the data source type is not "2". It has one row per
     * event data source of the scene's publisher, each with an entity field key and name.
     */
    private static final String KEY_PUBLISHER_ENTRY = "publisherentry";
    /**
     * Page-cache key for the JSON map from scene id to serialized RuleParamDataSource. Every
     * change must be serialized back under this key, because getAssignDsInfo parses a new map on
     * each call.
     */
    private static final String CACHE_ASSIGN_INFO = "assignDsInfo";
    /**
     * Page-cache key for the index of the scene row whose settings the panel currently shows.
     * entryRowClick uses it to find the scene to capture before switching, and beforeF7Select uses
     * it to find the scene's publisher.
     */
    private static final String CACHE_ENTRY_ROW_INDEX = "preEntryRowIndex";
    /**
     * Carries the scene id chosen for deletion from beforeDoOperation to resolveDeleteScene, which
     * runs in afterDoOperation once the delete operation has gone through.
     */
    public static final String KEY_DELETE_SCENE = "toDeleteScene";
    private static final String FIELD_USE_ASSIGN = "useforassign";
    private static final String FIELD_USE_CANCEL = "useforcancel";
    public static final String QUERY_SOURCE_ENTRY = "querysourceentry";
    public static final String QUERY_SOURCE_FLEX = "querysourceflex";
    public static final String RULE_PARAM = "ruleparam";
    public static final String CONFIG_FLEX = "configflex";
    // 取消取数面板
    public static final String CANCEL_FLEX = "cancelfelx";
    public static final String ASSIGN_FLEX = "assignflex";
    /**
     * Holds the newly chosen value while a YesNo confirm box is open. confirmCallBack receives
     * only the callback id and the result, so it reads the value back from here.
     */
    public static final String KEY_NEW_VALUE = "key_new_value";
    // 取数方式 1关联事件 ，2 自定义
    public static final String FETCH_MODE = "fetchmode";
    public static final String DELETE_ASSIGN_ENTRY = "deleteassignentry";
    public static final String PARAM_ENTRY = "paramentry";
    /**
     * Separator that joins an entity field key and its name into one string. For example, key "x"
     * and name "y" become "x#y". When both parts are empty strings the value is just "#", and
     * validate rejects that.
     */
    public static final String REGEX = "#";
    public static final String CHANGE_QUERY_TYPE_CANCEL = "changequerytypecancel";
    public static final String CHANGE_DATA_SOURCE_TYPE = "changedatasourcetype";
    public static final String CHANGE_QUERY_TYPE = "changequerytype";
    //取数场景当前行标识
    private static final String CACHE_SCENE_ROW_CURRENT = "entryCurrentRowIndex";
    /**
     * Set in beforeBindData once scenes are loaded. entryRowClick removes it at the first click it
     * sees and returns early, so the selection made in afterBindData does not capture over the
     * freshly filled panel.
     */
    public static final String FIRST_INIT = "firstInit";
    //保存失败
    public static final String SAVE_RULE_PARAM_DATA_SOURCE_FAIL = "saveruleParamDataSourceFail";
    /**
     * Container whose click opens the scene picker. If the current scene uses a custom query,
     * click saves its formula first.
     */
    public static final String CARD_ENTRY_FIX_ROW_PANEL_AP = "cardentryfixrowpanelap";

    /**
     * Wires up the events this plugin handles. Row clicks on the scene entry switch the panel.
     * Clicks on the three field-name text boxes open field pickers. A click on the fixed-row
     * container opens the scene picker. Both query-source base-data fields get a list filter
     * before their F7 opens.
     */
    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        EntryGrid assignSceneEntry = this.getView().getControl(KEY_ASSIGN_ENTRY);
        assignSceneEntry.addRowClickListener(this);
        addClickListeners(FIELD_SOURCE_FIELD_NAME, FIELD_SOURCE_FIELD_NAME_CANCEL, FIELD_ENTITY_FIELD_NAME);
        Container control = this.getView().getControl(CARD_ENTRY_FIX_ROW_PANEL_AP);
        control.addClickListener(this);
        BasedataEdit querySource = this.getView().getControl(FIELD_QUERY_SOURCE);
        querySource.addBeforeF7SelectListener(this);
        BasedataEdit querySourceCancel = this.getView().getControl(FIELD_QUERY_SOURCE_CANCEL);
        querySourceCancel.addBeforeF7SelectListener(this);
    }

    /**
     * Loads the saved configuration before the form renders. The rule parameter id is cast
     * straight from the ruleParamId custom parameter, so the caller must always pass it. The
     * cancel panel, the scene rows and the scene cache are filled in turn. The panel is then shown
     * in the state of the first scene, and setVisibleButton decides whether the two use switches
     * can be toggled.
     */
    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        // 获取当前规则参数
        long ruleParamId = (long) this.getView().getFormShowParameter().getCustomParam("ruleParamId");
        // Storing the id in the ruleparam field lets getRuleParamId read it back from the data
        // entity for the rest of the page's life.
        this.getModel().setValue(RULE_PARAM, ruleParamId);
        // 取消取数逻辑预初始化
        DynamicObject cancelDy = RuleParamApplyServiceHelper.queryCancelSource();
        // A null result means no cancel data source exists at all, so the cancel panel and its use
        // switch are both hidden, and setVisibleButton later receives null.
        if (cancelDy == null) {
            this.getView().setVisible(Boolean.FALSE, CANCEL_FLEX, FIELD_USE_CANCEL);
        }
        // Only the first cancel data source returned for this rule parameter is loaded into the
        // panel. When there is none, the cancel switch is cleared and its panel is hidden, so
        // getCancelDsInfo stays null.
        DynamicObject[] cancelDyns = RuleParamApplyServiceHelper.queryCancelDataSourceByRuleParam(ruleParamId);
        if (cancelDyns.length > 0) {
            DynamicObject dataSource = cancelDyns[0];
            setCancelFlex(ruleParamId, dataSource);
        } else {
            this.getView().getModel().setValue(FIELD_USE_CANCEL, false);
            this.getView().setVisible(Boolean.FALSE, CANCEL_FLEX);
        }
        //数据预初始化
        Map<Long, DynamicObject> sceneDsMap = RuleParamApplyServiceHelper.querySceneByRuleParam(ruleParamId);
        if (MapUtils.isEmpty(sceneDsMap)) {
            this.getView().getModel().setValue(FIELD_USE_ASSIGN, false);
            this.getView().setVisible(Boolean.FALSE, ASSIGN_FLEX);
        } else {
            this.getView().getModel().setValue(FIELD_USE_ASSIGN, true);
        }
        // Starts as an empty map, so the cache and setVisibleButton always get a map even when no
        // scene is configured.
        Map<Long, String> assignDsInfo = Maps.newHashMapWithExpectedSize(sceneDsMap.size());
        if (MapUtils.isNotEmpty(sceneDsMap)) {
            // convertToFill returns a map from scene id to serialized RuleParamDataSource. Each
            // entry becomes one scene row in map iteration order, and its key is what
            // entryRowClick and beforeDoOperation later use to look up the row's value.
            assignDsInfo = RuleParamApplyServiceHelper.convertToFill(ruleParamId, sceneDsMap);
            String firstEntryRowConfigStr = null;
            for (Map.Entry<Long, String> assignDsEntry : assignDsInfo.entrySet()) {
                Long sceneId = assignDsEntry.getKey();
                if (HRStringUtils.isEmpty(firstEntryRowConfigStr)) {
                    // 获取第一条数据配置
                    firstEntryRowConfigStr = assignDsEntry.getValue();
                }
                int rowIndex = this.getModel().createNewEntryRow(KEY_ASSIGN_ENTRY);
                this.getModel().setValue(FIELD_SCENE, sceneId, rowIndex);
                if (HRStringUtils.isNotEmpty(assignDsEntry.getValue())) {
                    RuleParamDataSource ruleParamDataSource = JSONArray.parseObject(assignDsEntry.getValue(), RuleParamDataSource.class);
                    // Rows whose cached value is system-preset have their card panel disabled, so
                    // they are shown but cannot be edited; all other parsed rows are enabled.
                    if (ruleParamDataSource.getSysPreset()) {
                        this.getView().setEnable(Boolean.FALSE, rowIndex, "cardentryflexpanelap1");
                    } else {
                        this.getView().setEnable(Boolean.TRUE, rowIndex, "cardentryflexpanelap1");
                    }
                }
            }
            // 该属性用于判断第一次加载的数据
            getPageCache().put(FIRST_INIT, "true");
            // The first non-empty value fills the panel, and row 0 is recorded as the current row.
            // The first later click can then capture the panel, and beforeF7Select can find a
            // scene.
            if (HRStringUtils.isNotEmpty(firstEntryRowConfigStr)) {
                RuleParamDataSource ruleParamDataSource = JSONArray.parseObject(firstEntryRowConfigStr, RuleParamDataSource.class);
                fillDSInfo(ruleParamDataSource);
                getPageCache().put(CACHE_ENTRY_ROW_INDEX, "0");
            }
        }
        // 缓存数据
        this.getPageCache().put(CACHE_ASSIGN_INFO, JSONArray.toJSONString(assignDsInfo));
        // 逻辑预初始化
        String queryType = (String) this.getModel().getValue(FIELD_QUERY_TYPE);
        // The query type here is whatever fillDSInfo wrote, or the form default when no scene was
        // filled. A custom query hides the data-source controls and shows the formula panel;
        // otherwise the data source type decides which source panel is visible.
        boolean isCustomQuery = isCustomQuery(queryType);
        if (isCustomQuery) {
            this.getView().setVisible(false, FIELD_DATASOURCE_TYPE, QUERY_SOURCE_FLEX, QUERY_SOURCE_ENTRY);
        }
        this.getView().setVisible(isCustomQuery, FORMULA_FLEX);
        String dataSourceType = (String) this.getModel().getValue(FIELD_DATASOURCE_TYPE);
        if (!isCustomQuery) {
            dataSourceTypeChanged(dataSourceType);
        }

        // The config panel is hidden when no scene row exists, so an empty form shows only the
        // switches.
        setConfigFlexVisible();
        setVisibleButton(cancelDy, assignDsInfo);
    }

    // 设置启用按钮可点击否
    private void setVisibleButton(DynamicObject cancelDataSource, Map<Long, String> assignDsInfo) {
        // Starts true, so with no configured scenes the reference check never disables the
        // use-for-assign switch. The switch is enabled only when that check passes for every
        // scene and no cached scene value is system-preset. For example, two scenes where one
        // parses with sysPreset true leave the switch disabled.
        boolean assignRuleParamReference = true;
        for (Long id : assignDsInfo.keySet()) {
            assignRuleParamReference = assignRuleParamReference
                    && RuleParamApplyServiceHelper.getAssignRuleParamReference(getRuleParamId(), id);
        }
        boolean isSys = false;
        if (!MapUtils.isEmpty(assignDsInfo)) {
            for (Map.Entry<Long, String> entry : assignDsInfo.entrySet()) {
                RuleParamDataSource ruleParamDataSource = JSONArray.parseObject(entry.getValue(), RuleParamDataSource.class);
                if (ruleParamDataSource.getSysPreset()) {
                    isSys = true;
                    break;
                }
            }
        }
        if (assignRuleParamReference && !isSys) {
            this.getView().setEnable(Boolean.TRUE, FIELD_USE_ASSIGN);
        } else {
            this.getView().setEnable(Boolean.FALSE, FIELD_USE_ASSIGN);
        }
        // 判断当前规则参数是否被取消取数引用
        boolean cancelRuleParamReference = RuleParamApplyServiceHelper.getCancelRuleParamReference(getRuleParamId());
        // The cancel switch is disabled when a cancel data source exists and the reference check
        // returns false, or when this rule parameter's row in it has checkboxfield set. When no
        // cancel data source exists, the switch is always enabled.
        boolean sysPresetCancel = false;
        if (cancelDataSource != null) {
            long ruleParamId = (long) this.getView().getFormShowParameter().getCustomParam("ruleParamId");
            DynamicObjectCollection paramEntry = cancelDataSource.getDynamicObjectCollection(PARAM_ENTRY);
            DynamicObject entryRow = paramEntry.stream().filter(it -> it.getLong("ruleparam.id") == ruleParamId).findFirst().orElse(null);
            if (entryRow != null) {
                sysPresetCancel = entryRow.getBoolean("checkboxfield");
            }
        }
        if ((!cancelRuleParamReference && cancelDataSource != null) || sysPresetCancel) {
            this.getView().setEnable(Boolean.FALSE, FIELD_USE_CANCEL);
        } else {
            this.getView().setEnable(Boolean.TRUE, FIELD_USE_CANCEL);
        }

    }

    /**
     * Copies this rule parameter's row from the cancel data source into the cancel panel and
     * caches it under CACHE_ASSIGN_INFO_CANCEL. If the data source has no row for the rule
     * parameter, nothing is shown or cached. Fetch mode "1" fills the source, field key and name.
     * Any other mode records the formula id and opens the saved formula in the cancel formula
     * panel.
     */
    private void setCancelFlex(long ruleParamId, DynamicObject dataSource) {
        // 获取当前取数引用的事件源
        long msgPublisherId = dataSource.getLong("msgpublisher.id");
        // 获取当前取数条目
        DynamicObjectCollection paramEntry = dataSource.getDynamicObjectCollection(PARAM_ENTRY);
        DynamicObject entryRow = paramEntry.stream().filter(it -> it.getLong("ruleparam.id") == ruleParamId).findFirst().orElse(null);
        if (entryRow != null) {
            //查询方式
            String fetchMode = entryRow.getString(FETCH_MODE);
            // 将数据传到页面
            this.getModel().setValue(FIELD_QUERY_TYPE_CANCEL, fetchMode);
            // 查询方式发生变化
            boolean isCustomQuery = isCustomQuery(fetchMode);
            this.getView().setVisible(!isCustomQuery, CONFIG_FLEX_CANCEL);
            this.getView().setVisible(isCustomQuery, FORMULA_FLEX_CANCEL);
            RuleParamDataSource ruleParamDataSource = new RuleParamDataSource(fetchMode);
            ruleParamDataSource.setPublisherId(msgPublisherId);
            ruleParamDataSource.setSysPreset(entryRow.getBoolean("checkboxfield"));
            // flex456 is disabled for rows marked preset through checkboxfield, so preset cancel
            // settings stay display-only.
            if (entryRow.getBoolean("checkboxfield")) {
                this.getView().setEnable(Boolean.FALSE, "flex456");
            } else {
                this.getView().setEnable(Boolean.TRUE, "flex456");
            }
            if (HRStringUtils.equals("1", fetchMode)) {
                // 取数来源
                long publisherSourceId = entryRow.getLong("publisherds.id");
                // 取数字段编码
                String propKey = entryRow.getString("param_propkey");
                // 取数字段名称
                String propName = entryRow.getString("param_propname");
                // 给实体赋值
                ruleParamDataSource.setQuerySource(publisherSourceId);
                ruleParamDataSource.setSourceFieldKey(propKey);
                ruleParamDataSource.setSourceFieldName(propName);
                // 将数据传到页面
                this.getModel().setValue(FIELD_QUERY_SOURCE_CANCEL, publisherSourceId);
                this.getModel().setValue(FIELD_SOURCE_FIELD_KEY_CANCEL, propKey);
                this.getModel().setValue(FIELD_SOURCE_FIELD_NAME_CANCEL, propName);
            } else {
                // The formula id is kept in the cache so a later save can choose between
                // confirmchangenoaudit (formula already exists) and save (new formula).
                long formulaId = entryRow.getLong("dynaformula.id");
                ruleParamDataSource.setDynaFormulaId(formulaId);
                // 显示取消公式面板
                this.getView().setVisible(Boolean.TRUE, FORMULA_FLEX_CANCEL);
                // 打开公式界面
                RuleParamApplyServiceHelper.openCancelDynaFormulaPage(formulaId, ruleParamId, FORMULA_FLEX_CANCEL, this.getView());
            }
            getPageCache().put(CACHE_ASSIGN_INFO_CANCEL, JSONArray.toJSONString(ruleParamDataSource));
        }
    }

    /**
     * Selects the first scene row whenever any scene is cached. The row click this raises is the
     * one that FIRST_INIT suppresses.
     */
    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        if (getAssignDsInfo().size() > 0) {
            ((EntryGrid) this.getControl(KEY_ASSIGN_ENTRY)).selectRows(0);
        }
    }

    /**
     * Checks and stages data before an operation runs; cancelling the args stops the operation.
     * For save, it checks the function permission, captures the current scene panel into the
     * cache, stages the cancel settings when that switch is on, then runs validate. For
     * deleteassignentry, it blocks preset and referenced scenes; otherwise it records the scene id
     * for afterDoOperation.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        if (HRStringUtils.equals("save", operateKey)) {
            // The permission is checked on hrcs_dynaruleparam for the app number resolved from the
            // show parameter, with "hrcs" passed in. Without it, an error notification is shown
            // and the save is cancelled before any data is touched.
            boolean hasRight = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
                    HRPermCommonUtil.getAppNumberFormShowParam(this.getView().getFormShowParameter(), "hrcs"),
                    "hrcs_dynaruleparam", "4492/M29N1V/");
            if (!hasRight) {
                this.getView().showErrorNotification(ResManager.loadKDString("您没有规则参数项“设置适用场景”操作的功能权限。",
                        "RuleParamApplyDetailPlugin_5", "hrmp-hrcs-formplugin"));
                args.setCancel(true);
                return;
            }
            // 获取当前选中的行
            DynamicObjectCollection coll = this.getModel().getEntryEntity(KEY_ASSIGN_ENTRY);
            // The visible panel belongs to the current scene row. It must be captured into the
            // cache before validate and saveConfig read the cache, or the last edits on that scene
            // would not be checked or saved.
            if (null != coll && coll.size() > 0) {
                int index = this.getModel().getEntryCurrentRowIndex(KEY_ASSIGN_ENTRY);
                DynamicObject scene = coll.get(index).getDynamicObject(FIELD_SCENE);
                // 取数场景
                long sceneId = scene.getLong("id");
                // 获取当前数据中心
                long msgPublisherId = scene.getLong("msgpublisher.id");
                // 规则参数配置信息对象:将当前的配置信息存入缓存
                try {
                    // getCurConfigInfo throws KDBizException when saving a custom formula fails.
                    // The save is then cancelled, so no incomplete formula id reaches the
                    // database.
                    RuleParamDataSource ruleParamDataSource = getCurConfigInfo(msgPublisherId, sceneId);
                    Map<Long, String> assignDsInfo = getAssignDsInfo();
                    assignDsInfo.put(sceneId, JSONArray.toJSONString(ruleParamDataSource));
                    // 缓存数据
                    this.getPageCache().put(CACHE_ASSIGN_INFO, JSONArray.toJSONString(assignDsInfo));
                } catch (KDBizException kdBizException) {
                    args.setCancel(true);
                    return;
                }
            }

            // 取消取数需要校验空数据，同时保存数据
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            // savePreCancelConfig runs only when the cancel switch is on. Its result replaces the
            // cancel cache that validate checks next and that saveCancelConfig writes after the
            // save.
            boolean useCancel = dataEntity.getBoolean(FIELD_USE_CANCEL);
            if (useCancel) {
                try {
                    savePreCancelConfig();
                } catch (KDBizException kdBizException) {
                    args.setCancel(true);
                    return;
                }
            }

            // 界面校验
            if (!validate()) {
                args.setCancel(true);
            }
        } else if (HRStringUtils.equals(DELETE_ASSIGN_ENTRY, operateKey)) {
            // The row index and scene are taken from the current row, so the row to delete must be
            // the selected one. The same row is removed later in afterDoOperation.
            int index = this.getModel().getEntryCurrentRowIndex(KEY_ASSIGN_ENTRY);
            // 获取选中数据的场景ID
            long sceneId = this.getModel().getEntryEntity(KEY_ASSIGN_ENTRY).get(index).getLong("scene.id");
            Map<Long, String> assignDsInfo = getAssignDsInfo();
            String assignDsStr = assignDsInfo.get(sceneId);
            if (HRStringUtils.isNotEmpty(assignDsStr)) {
                RuleParamDataSource curRuleDs = JSONArray.parseObject(assignDsStr, RuleParamDataSource.class);
                if (curRuleDs.getSysPreset()) {
                    this.getView().showMessage(ResManager.loadKDString("预置数据不允许删除。",
                            "RuleParamApplyDetailPlugin_6", "hrmp-hrcs-formplugin"));
                    args.setCancel(true);
                    return;
                }
            }
            // 判断场景是否被动态授权方案引用
            boolean assignRuleParamReference = RuleParamApplyServiceHelper.getAssignRuleParamReference(getRuleParamId(), sceneId);
            // A false result from the reference check blocks deletion with a message. Only when it
            // passes is the scene id recorded for resolveDeleteScene.
            if (!assignRuleParamReference) {
                this.getView().showMessage(ResManager.loadKDString("当前场景已被动态授权方案引用，不允许删除。",
                        "RuleParamApplyDetailPlugin_2", "hrmp-hrcs-formplugin"));
                args.setCancel(true);
            } else {
                // 记录待删除的场景
                getPageCache().put(KEY_DELETE_SCENE, String.valueOf(sceneId));
            }
        }
    }

    // 检查取数信息是否被填写完整
    private boolean validate() {
        // Every cached scene value must be complete. A custom query needs a non-zero formula id.
        // Data source type "2" needs a query source plus both field key and name. Any other type
        // fails if an entity row's joined value is just "#". The custom query is tested first,
        // because getCurConfigInfo stores no data source type for it.
        String assignDsInfoStr = getPageCache().get(CACHE_ASSIGN_INFO);
        Map<Long, String> assignDsInfo = Maps.newHashMapWithExpectedSize(0);
        if (HRStringUtils.isNotEmpty(assignDsInfoStr)) {
            assignDsInfo = JSONArray.parseObject(assignDsInfoStr, Map.class);
        }
        for (String value : assignDsInfo.values()) {
            RuleParamDataSource curRuleDs = JSONArray.parseObject(value, RuleParamDataSource.class);
            String dataSourceType = curRuleDs.getDataSourceType();
            Long dynaFormulaId = curRuleDs.getDynaFormulaId();
            String queryType = curRuleDs.getQueryType();
            String sourceFieldKey = curRuleDs.getSourceFieldKey();
            String sourceFieldName = curRuleDs.getSourceFieldName();
            Long querySource = curRuleDs.getQuerySource();
            Map<Long, String> entityDsInfos = curRuleDs.getEntityDsInfos();
            if (isCustomQuery(queryType)) {
                if (dynaFormulaId == null || dynaFormulaId == 0L) {
                    this.getView().showMessage(ResManager.loadKDString("存在未录入的数据，请完善“分配数据来源”。",
                            "RuleParamApplyDetailPlugin_0", "hrmp-hrcs-formplugin"));
                    return false;
                }
                continue;
            }
            if (isSubEvent(dataSourceType)) {
                if (querySource == null || querySource == 0L || HRStringUtils.isEmpty(sourceFieldKey)
                        || HRStringUtils.isEmpty(sourceFieldName)) {
                    this.getView().showMessage(ResManager.loadKDString("存在未录入的数据，请完善“分配数据来源”。",
                            "RuleParamApplyDetailPlugin_0", "hrmp-hrcs-formplugin"));
                    return false;
                }
                continue;
            }
            // getCurConfigInfo always sets this map for the entity branch, possibly empty, and an
            // empty map passes the check.
            if (entityDsInfos.size() > 0 && entityDsInfos.containsValue(REGEX)) {
                this.getView().showMessage(ResManager.loadKDString("存在未录入的数据，请完善“分配数据来源”。",
                        "RuleParamApplyDetailPlugin_0", "hrmp-hrcs-formplugin"));
                return false;
            }
        }
        //取消取数界面校验
        String cancelDsInfo = getCancelDsInfo();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        boolean useCancel = dataEntity.getBoolean(FIELD_USE_CANCEL);
        // The cancel side is checked only when the cancel switch is on. A missing cancel cache
        // value then fails outright. Otherwise a custom query needs a non-zero formula id, and any
        // other query type needs the source, field key and field name.
        if (!useCancel) {
            return true;
        }
        if (HRStringUtils.isNotEmpty(cancelDsInfo)) {
            RuleParamDataSource curRuleDs = JSONArray.parseObject(cancelDsInfo, RuleParamDataSource.class);
            Long dynaFormulaId = curRuleDs.getDynaFormulaId();
            String queryType = curRuleDs.getQueryType();
            String sourceFieldKey = curRuleDs.getSourceFieldKey();
            String sourceFieldName = curRuleDs.getSourceFieldName();
            Long querySource = curRuleDs.getQuerySource();
            if (isCustomQuery(queryType)) {
                if (dynaFormulaId == null || dynaFormulaId == 0L) {
                    this.getView().showMessage(ResManager.loadKDString("存在未录入的数据，请完善“取消数据来源”。",
                            "RuleParamApplyDetailPlugin_1", "hrmp-hrcs-formplugin"));
                }
                return dynaFormulaId != null && dynaFormulaId != 0L;
            } else {
                if (querySource == null || querySource == 0L || HRStringUtils.isEmpty(sourceFieldKey)
                        || HRStringUtils.isEmpty(sourceFieldName)) {
                    this.getView().showMessage(ResManager.loadKDString("存在未录入的数据，请完善“取消数据来源”。",
                            "RuleParamApplyDetailPlugin_1", "hrmp-hrcs-formplugin"));
                }
                return !(querySource == null || querySource == 0L || HRStringUtils.isEmpty(sourceFieldKey)
                        || HRStringUtils.isEmpty(sourceFieldName));
            }
        } else {
            this.getView().showMessage(ResManager.loadKDString("存在未录入的数据，请完善“取消数据来源”。",
                    "RuleParamApplyDetailPlugin_1", "hrmp-hrcs-formplugin"));
            return false;
        }
    }

    /**
     * Runs after the platform operation. For deletion, resolveDeleteScene removes the cached scene
     * before the row is removed and row 0 is selected again. After a successful save, assign and
     * cancel settings are written inside one required transaction. Any exception marks the
     * transaction for rollback, is logged and is shown to the user as an error, so neither part
     * is left half-written.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operateKey = evt.getOperateKey();
        OperationResult operationResult = evt.getOperationResult();
        if (HRStringUtils.equals(DELETE_ASSIGN_ENTRY, operateKey)) {
            // The row index is read first, because resolveDeleteScene clears CACHE_ENTRY_ROW_INDEX
            // and the row must still be found to delete it.
            int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex(KEY_ASSIGN_ENTRY);
            resolveDeleteScene();
            this.getModel().deleteEntryRow(KEY_ASSIGN_ENTRY, entryCurrentRowIndex);
            ((EntryGrid) this.getControl(KEY_ASSIGN_ENTRY)).selectRows(0);
            // 处理配置信息的可用性
            setConfigFlexVisible();

        } else if (HRStringUtils.equals("save", operateKey) && operationResult.isSuccess()) {

            // TX.required joins a surrounding transaction or opens a new one. The handle is closed
            // by try-with-resources, which commits the transaction unless markRollback was called.
            try (TXHandle txHandle = TX.required()) {
                // 保存取数信息
                try {
                    saveConfig();

                    // 取消取数配置
                    saveCancelConfig();
                } catch (Exception ex) {
                    txHandle.markRollback();
                    LOGGER.error("kd.hr.hrcs.formplugin.web.perm.dyna.RuleParamApplyDetailPlugin.saveConfig fail", ex);
                    this.getView().showErrorNotification(ResManager.loadKDString("保存失败。",
                            "RuleParamApplyDetailPlugin_7", "hrmp-hrcs-formplugin"));
                }
            }
        }
    }

    /**
     * Builds the cancel RuleParamDataSource from the cancel panel and stores it under
     * CACHE_ASSIGN_INFO_CANCEL; with no cancel data source, nothing is stored. The preset flag is
     * copied from this rule parameter's row. For a custom query, the embedded cancel formula page
     * is saved first. A failed or empty result throws KDBizException, which beforeDoOperation
     * turns into a cancelled save.
     */
    private void savePreCancelConfig() {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObject dataSource = RuleParamApplyServiceHelper.queryCancelSource();
        String queryTypeCancel = dataEntity.getString(FIELD_QUERY_TYPE_CANCEL);
        Long querySourceCancel = dataEntity.getLong(FIELD_QUERY_SOURCE_CANCEL + ".id");
        String queryNameCancel = dataEntity.getString(FIELD_SOURCE_FIELD_NAME_CANCEL);
        String queryKeyCancel = dataEntity.getString(FIELD_SOURCE_FIELD_KEY_CANCEL);
        if (dataSource != null) {
            RuleParamDataSource ruleParamDataSource = new RuleParamDataSource(queryTypeCancel);
            ruleParamDataSource.setPublisherId(querySourceCancel);
            // 系统预置数据，标识出来
            long ruleParamId = (long) this.getView().getFormShowParameter().getCustomParam("ruleParamId");
            DynamicObjectCollection paramEntry = dataSource.getDynamicObjectCollection(PARAM_ENTRY);
            DynamicObject entryRow = paramEntry.stream().filter(it -> it.getLong("ruleparam.id") == ruleParamId).findFirst().orElse(null);
            if (entryRow != null) {
                ruleParamDataSource.setSysPreset(entryRow.getBoolean("checkboxfield"));
            }
            if (isCustomQuery(queryTypeCancel)) {
                // The embedded cancel formula view is reached through the page id stored in the
                // view's page cache under formulaPageId_cancel. The operation invoked on it is
                // chosen from the formula id cached for the cancel panel.
                String formulaPageIdCancel = this.getView().getPageCache().get("formulaPageId_cancel");
                // 校验表达式是否完整，如果不完整则不能保存
                String cancelDsInfo = getCancelDsInfo();
                OperationResult operationResult;
                if (HRStringUtils.isNotEmpty(cancelDsInfo)) {
                    RuleParamDataSource curRuleDs = JSONArray.parseObject(cancelDsInfo, RuleParamDataSource.class);
                    if (curRuleDs.getDynaFormulaId() != null && curRuleDs.getDynaFormulaId() != 0L) {
                        operationResult = this.getView().getView(formulaPageIdCancel).invokeOperation("confirmchangenoaudit");
                    } else {
                        operationResult = this.getView().getView(formulaPageIdCancel).invokeOperation("save");
                    }
                } else {
                    operationResult = this.getView().getView(formulaPageIdCancel).invokeOperation("save");
                }
                List<Object> successPkIds = operationResult.getSuccessPkIds();
                if (!operationResult.isSuccess() || !CollectionUtils.isNotEmpty(successPkIds)) {
                    throw new KDBizException(operationResult.getMessage());
                }
                // The saved formula's boid, not its primary key, is stored as the formula id. For
                // example, if successPkIds starts with 10, hrcs_dynaformula row 10 is loaded and
                // its boid is cached. If that row is not found, the formula id stays unset.
                HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hrcs_dynaformula");
                DynamicObject dynamicObject = hrBaseServiceHelper.queryOne(successPkIds.get(0));
                if (dynamicObject != null) {
                    ruleParamDataSource.setDynaFormulaId(dynamicObject.getLong("boid"));

                }
            } else {
                ruleParamDataSource.setQuerySource(querySourceCancel);
                ruleParamDataSource.setSourceFieldKey(queryKeyCancel);
                ruleParamDataSource.setSourceFieldName(queryNameCancel);
            }
            getPageCache().put(CACHE_ASSIGN_INFO_CANCEL, JSONArray.toJSONString(ruleParamDataSource));
        }
    }

    /**
     * Writes the cancel cache into the cancel data source's parameter entry, then updates that
     * data source. If this rule parameter already has a row: with the switch on, fetch mode,
     * fetchsource "2", source, field and formula id are overwritten; with it off, the row is
     * removed. If it has no row, a new row is added holding either the source fields or the
     * formula id. Nothing happens without a cancel data source or a cached cancel value.
     */
    private void saveCancelConfig() {
        long ruleParamId = getRuleParamId();
        DynamicObject dataSource = RuleParamApplyServiceHelper.queryCancelSource();
        String cancelDsInfo = getCancelDsInfo();
        if (dataSource != null && HRStringUtils.isNotEmpty(cancelDsInfo)) {
            HRBaseServiceHelper dsHelper = new HRBaseServiceHelper("hrcs_dynadatasource");
            DynamicObjectCollection paramEntry = dataSource.getDynamicObjectCollection(PARAM_ENTRY);
            List<Long> ruleParamIds = paramEntry.stream().map(dyn -> dyn.getLong("ruleparam.id")).collect(Collectors.toList());
            RuleParamDataSource curRuleDs = JSONArray.parseObject(cancelDsInfo, RuleParamDataSource.class);
            // 是否选择使用
            if (ruleParamIds.contains(ruleParamId)) {
                DynamicObject dataEntity = this.getModel().getDataEntity(true);
                boolean useCancel = dataEntity.getBoolean(FIELD_USE_CANCEL);
                if (useCancel) {
                    for (DynamicObject entryRowCancel : paramEntry) {
                        if (entryRowCancel.getLong("ruleparam.id") == ruleParamId) {
                            entryRowCancel.set(FETCH_MODE, curRuleDs.getQueryType());
                            entryRowCancel.set("fetchsource", "2");
                            entryRowCancel.set("publisherds", curRuleDs.getQuerySource());
                            entryRowCancel.set("param_propkey", curRuleDs.getSourceFieldKey());
                            entryRowCancel.set("param_propname", curRuleDs.getSourceFieldName());
                            entryRowCancel.set("dynaformula", curRuleDs.getDynaFormulaId());
                            break;
                        }
                    }
                } else {
                    paramEntry.removeIf(it -> it.getLong("ruleparam.id") == ruleParamId);
                }
            } else {
                // A new row gets an id generated for hrcs_dynadatasource.paramentry and is linked
                // to this rule parameter before its fetch settings are filled.
                long entryId = ORM.create().genLongId("hrcs_dynadatasource.paramentry");
                DynamicObject entryRowCancel = paramEntry.addNew();
                entryRowCancel.set("id", entryId);
                entryRowCancel.set("ruleparam", ruleParamId);
                entryRowCancel.set(FETCH_MODE, curRuleDs.getQueryType());
                if (!isCustomQuery(curRuleDs.getQueryType())) {
                    entryRowCancel.set("fetchsource", "2");
                    entryRowCancel.set("publisherds", curRuleDs.getQuerySource());
                    entryRowCancel.set("param_propkey", curRuleDs.getSourceFieldKey());
                    entryRowCancel.set("param_propname", curRuleDs.getSourceFieldName());
                } else {
                    entryRowCancel.set("dynaformula", curRuleDs.getDynaFormulaId());
                }
            }
            dsHelper.updateOne(dataSource);
        }
    }

    /**
     * Reacts to field edits. Changes that would discard entered data ask first: the new value is
     * parked under KEY_NEW_VALUE, a YesNo confirm is shown, and confirmCallBack either applies it
     * or restores the previous value. The use switches only show or hide their panels. Only the
     * first entry of the change set is read.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs evt) {
        String property = evt.getProperty().getName();
        ChangeData changeData = evt.getChangeSet()[0];
        // 新值
        Object newValue = changeData.getNewValue();
        // 查询方式发生变化
        if (HRStringUtils.equals(FIELD_QUERY_TYPE, property)) {
            // 切换成自定义时，如果存在已有数据，弹框提示用户是否清空
            if (isCustomQuery((String) newValue)) {
                // Switching the query type to custom asks first only when a query source or field
                // name is filled; otherwise it is applied at once. Switching away from custom is
                // applied without asking.
                Object querySource = this.getModel().getValue(FIELD_QUERY_SOURCE);
                String sourceFieldName = (String) this.getModel().getValue(FIELD_SOURCE_FIELD_NAME);
                if (querySource != null || HRStringUtils.isNotEmpty(sourceFieldName)) {
                    this.getView().getPageCache().put(KEY_NEW_VALUE, newValue.toString());
                    String tip = ResManager.loadKDString("将清空已配置的数据，是否继续？",
                            "RuleParamApplyDetailPlugin_3", "hrmp-hrcs-formplugin");
                    this.getView().showConfirm(tip, MessageBoxOptions.YesNo, new ConfirmCallBackListener(CHANGE_QUERY_TYPE, this));
                } else {
                    queryTypeChanged((String) newValue);
                }
            } else {
                queryTypeChanged((String) newValue);
            }
        } else if (HRStringUtils.equals(FIELD_DATASOURCE_TYPE, property)) {
            // 选择第三方数据源，同样弹框提示：
            if (!isSubEvent((String) newValue)) {
                // Switching the data source type to anything other than "2" asks only when the
                // query source or field name is filled. Switching to "2" always asks, in the
                // branch below.
                Object querySource = this.getModel().getValue(FIELD_QUERY_SOURCE);
                String sourceFieldName = (String) this.getModel().getValue(FIELD_SOURCE_FIELD_NAME);
                if (querySource != null || HRStringUtils.isNotEmpty(sourceFieldName)) {
                    this.getView().getPageCache().put(KEY_NEW_VALUE, newValue.toString());
                    String tip = ResManager.loadKDString("将清空已配置的数据，是否继续？",
                            "RuleParamApplyDetailPlugin_3", "hrmp-hrcs-formplugin");
                    this.getView().showConfirm(tip, MessageBoxOptions.YesNo, new ConfirmCallBackListener(CHANGE_DATA_SOURCE_TYPE, this));
                } else {
                    resetQuerySource((String) newValue);
                }
            } else {
                // This branch runs for the value "2" and always shows the confirm, even when
                // nothing has been entered.
                this.getView().getPageCache().put(KEY_NEW_VALUE, newValue.toString());
                String tip = ResManager.loadKDString("将清空已配置的数据，是否继续？",
                        "RuleParamApplyDetailPlugin_3", "hrmp-hrcs-formplugin");
                this.getView().showConfirm(tip, MessageBoxOptions.YesNo, new ConfirmCallBackListener(CHANGE_DATA_SOURCE_TYPE, this));
            }
        } else if (HRStringUtils.equals(FIELD_QUERY_TYPE_CANCEL, property)) {
            // Same pattern for the cancel query type: a switch to custom asks only when the cancel
            // source or field name is filled, and any other switch always asks.
            if (isCustomQuery((String) newValue)) {
                Object querySource = this.getModel().getValue(FIELD_QUERY_SOURCE_CANCEL);
                String sourceFieldName = (String) this.getModel().getValue(FIELD_SOURCE_FIELD_NAME_CANCEL);
                if (querySource != null || HRStringUtils.isNotEmpty(sourceFieldName)) {
                    this.getView().getPageCache().put(KEY_NEW_VALUE, newValue.toString());
                    String tip = ResManager.loadKDString("将清空已配置的数据，是否继续？",
                            "RuleParamApplyDetailPlugin_3", "hrmp-hrcs-formplugin");
                    this.getView().showConfirm(tip, MessageBoxOptions.YesNo, new ConfirmCallBackListener(CHANGE_QUERY_TYPE_CANCEL, this));
                } else {
                    resetCancelQueryType((String) newValue);
                }
            } else {
                this.getView().getPageCache().put(KEY_NEW_VALUE, newValue.toString());
                String tip = ResManager.loadKDString("将清空已配置的数据，是否继续？",
                        "RuleParamApplyDetailPlugin_3", "hrmp-hrcs-formplugin");
                this.getView().showConfirm(tip, MessageBoxOptions.YesNo, new ConfirmCallBackListener(CHANGE_QUERY_TYPE_CANCEL, this));
            }
        } else if (HRStringUtils.equals(FIELD_USE_ASSIGN, property)) {
            // The use switches only toggle their panels. What is saved is read from the switch
            // values in beforeDoOperation and saveConfig.
            if (Boolean.TRUE.equals(newValue)) {
                this.getView().setVisible(Boolean.TRUE, ASSIGN_FLEX);
            } else {
                this.getView().setVisible(Boolean.FALSE, ASSIGN_FLEX);
            }
        } else if (HRStringUtils.equals(FIELD_USE_CANCEL, property)) {
            if (Boolean.TRUE.equals(newValue)) {
                this.getView().setVisible(Boolean.TRUE, CANCEL_FLEX);
            } else {
                this.getView().setVisible(Boolean.FALSE, CANCEL_FLEX);
            }
        }
    }

    /**
     * Finishes a confirmed change. On Yes, the parked value is applied. On No, the field is set
     * back to the other option inside beginInit/endInit, so the reset raises no propertyChanged
     * and no second confirm. For example, refusing a switch to "2" writes "1" back.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        String value = getPageCache().get(KEY_NEW_VALUE);
        if (event.getCallBackId().equals(CHANGE_QUERY_TYPE)) {
            if (event.getResult() == MessageBoxResult.Yes) {
                if (isCustomQuery(value)) {
                    this.getModel().setValue(FIELD_QUERY_SOURCE, null);
                    this.getModel().setValue(FIELD_SOURCE_FIELD_KEY, "");
                    this.getModel().setValue(FIELD_SOURCE_FIELD_NAME, "");
                }
                queryTypeChanged(value);
            } else {
                this.getModel().beginInit();
                // The restored value is the opposite of the refused one, which assumes the field
                // has only the options "1" and "2".
                this.getModel().setValue(FIELD_QUERY_TYPE, isCustomQuery(value) ? "1" : "2");
                this.getView().updateView(FIELD_QUERY_TYPE);
                this.getModel().endInit();
            }
        } else if (event.getCallBackId().equals(CHANGE_DATA_SOURCE_TYPE)) {
            if (event.getResult() == MessageBoxResult.Yes) {
                resetQuerySource(value);
            } else {
                this.getModel().beginInit();
                this.getModel().setValue(FIELD_DATASOURCE_TYPE, isSubEvent(value) ? "1" : "2");
                this.getView().updateView(FIELD_DATASOURCE_TYPE);
                this.getModel().endInit();
            }
        } else if (event.getCallBackId().equals(CHANGE_QUERY_TYPE_CANCEL)) {
            if (event.getResult() == MessageBoxResult.Yes) {
                resetCancelQueryType(value);
            } else {
                this.getModel().beginInit();
                this.getModel().setValue(FIELD_QUERY_TYPE_CANCEL, isCustomQuery(value) ? "1" : "2");
                this.getView().updateView(FIELD_QUERY_TYPE_CANCEL);
                this.getModel().endInit();
            }
        }
    }

    //重置取消取数面板
    private void resetCancelQueryType(String value) {
        // The cancel source and field values are cleared only when moving to a custom query. Panel
        // visibility and the cancel formula page then follow the new type.
        if (isCustomQuery(value)) {
            this.getModel().setValue(FIELD_QUERY_SOURCE_CANCEL, null);
            this.getModel().setValue(FIELD_SOURCE_FIELD_KEY_CANCEL, "");
            this.getModel().setValue(FIELD_SOURCE_FIELD_NAME_CANCEL, "");
        }
        queryCancelTypeChanged(value);
    }

    // 重置数据源信息
    private void resetQuerySource(String value) {
        // Visibility is switched first. Type "2" clears the single query source, key and name; any
        // other type rebuilds the entity rows through resetEntry.
        dataSourceTypeChanged(value);
        if (isSubEvent(value)) {
            this.getModel().setValue(FIELD_QUERY_SOURCE, null);
            this.getModel().setValue(FIELD_SOURCE_FIELD_KEY, "");
            this.getModel().setValue(FIELD_SOURCE_FIELD_NAME, "");
        } else {
            resetEntry();
        }
    }

    /**
     * Rebuilds the entity rows for the scene id cached under CACHE_SCENE_ROW_CURRENT. Existing
     * rows are removed, then one row is added per type-"1" event data source of the scene's
     * publisher. The publisher comes from the cached value, or from the hrcs_dynascene record when
     * none was recorded. With no such sources, the data source type and entry are hidden.
     */
    private void resetEntry() {
        this.getModel().deleteEntryData(KEY_PUBLISHER_ENTRY);
        String scene = getPageCache().get(CACHE_SCENE_ROW_CURRENT);
        Map<Long, String> assignDsInfo = getAssignDsInfo();
        // Needs both a non-empty scene cache and a current scene id. Before any row click has
        // stored a scene id, the entity entry simply stays empty.
        if (assignDsInfo.size() > 0 && HRStringUtils.isNotEmpty(scene)) {
            String assignDsStr = assignDsInfo.get(Long.parseLong(scene));
            RuleParamDataSource curRuleDs = JSONArray.parseObject(assignDsStr, RuleParamDataSource.class);

            long publisherId;
            // 未记录事件源时按场景查询
            if (curRuleDs.getPublisherId() == null) {
                HRBaseServiceHelper sceneHelper = new HRBaseServiceHelper("hrcs_dynascene");
                DynamicObject sceneDyn = sceneHelper.queryOne("id,name,msgpublisher", Long.parseLong(scene));
                publisherId = sceneDyn.getLong("msgpublisher.id");
            } else {
                publisherId = curRuleDs.getPublisherId();
            }

            ArrayList<DynamicObject> publishEventDataSource = DynaDataSourceServiceHelper
                    .getPublishEventDataSource(publisherId, "1");
            if (!CollectionUtils.isEmpty(publishEventDataSource)) {
                this.getModel().batchCreateNewEntryRow(KEY_PUBLISHER_ENTRY,
                        publishEventDataSource.size());
                for (int i = 0; i < publishEventDataSource.size(); i++) {
                    DynamicObject dynamicObject = publishEventDataSource.get(i);
                    this.getModel().setValue(FIELD_PARAM_ENTITY_PUBLISHERDS, dynamicObject, i);
                }
                this.getView().updateView(KEY_PUBLISHER_ENTRY);
            } else {
                this.getView().setVisible(Boolean.FALSE, FIELD_DATASOURCE_TYPE, QUERY_SOURCE_ENTRY);
            }
        }
        // The entity field name and key are cleared on the current entity row only when rows were
        // created, so that no stale pick appears next to a new publisher data source.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection coll = dataEntity.getDynamicObjectCollection(KEY_PUBLISHER_ENTRY);
        if (CollectionUtils.isNotEmpty(coll)) {
            this.getModel().setValue(FIELD_ENTITY_FIELD_NAME, "");
            this.getModel().setValue(FIELD_ENTITY_FIELD_KEY, "");
        }
    }

    /**
     * Switches the panel between scenes. The previous row index is read from CACHE_ENTRY_ROW_INDEX
     * and replaced by the clicked row before anything else. The previous scene's panel is captured
     * and cached, then the panel is reset and refilled from the clicked scene's cached value. If
     * capturing fails, the last row is selected and SAVE_RULE_PARAM_DATA_SOURCE_FAIL is set, so
     * the click raised by that selection returns at once, and the previous row index and scene are
     * put back.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        String entryKey = ((EntryGrid) evt.getSource()).getEntryKey();
        int row = evt.getRow();
        if (HRStringUtils.equals(KEY_ASSIGN_ENTRY, entryKey)) {
            //如果保存失败,点击某一行会触发rowClick事件，需要在这个里面做一下处理
            if (getPageCache().get(SAVE_RULE_PARAM_DATA_SOURCE_FAIL) != null) {
                // The flag is removed here so that only the one click caused by the
                // failure-handling reselection is skipped.
                getPageCache().remove(SAVE_RULE_PARAM_DATA_SOURCE_FAIL);
                return;
            }

            Map<Long, String> assignDsInfo = getAssignDsInfo();
            // With no cached scenes there is nothing to capture or fill, and the cached row index
            // is not updated either.
            if (assignDsInfo.size() == 0) {
                return;
            }
            IPageCache pageCache = this.getPageCache();
            String preEntryRowIndexStr = pageCache.get(CACHE_ENTRY_ROW_INDEX);
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObjectCollection assignEntry = dataEntity.getDynamicObjectCollection(KEY_ASSIGN_ENTRY);
            // 上一次记录的索引
            long preSceneId = 0L;
            if (HRStringUtils.isNotEmpty(preEntryRowIndexStr)) {
                int preIndex = Integer.parseInt(preEntryRowIndexStr);
                // An index beyond the current row count leaves preSceneId at 0. The clicked scene
                // then stands in for it, so the current panel is captured under the clicked
                // scene's id.
                if (preIndex < assignEntry.size()) {
                    preSceneId = assignEntry.get(preIndex).getLong("scene.id");
                }
            }
            // The index is stored before the early return below, so even a skipped click records
            // the row that the next click will capture.
            pageCache.put(CACHE_ENTRY_ROW_INDEX, String.valueOf(row));
            // 获取当前行的场景ID
            DynamicObject scene = assignEntry.get(row).getDynamicObject(FIELD_SCENE);
            long curSceneId = scene.getLong("id");
            // 缓存当前的场景ID
            getPageCache().put(CACHE_SCENE_ROW_CURRENT, String.valueOf(curSceneId));
            if (preSceneId == 0L) {
                // 没有上一行时取当前行
                preSceneId = curSceneId;
            }
            //增加逻辑处理第一次加载界面会触发这个事件的问题
            if (getPageCache().get(FIRST_INIT) != null) {
                // The row index and scene id were already cached above, so the next real click
                // captures this row's panel correctly.
                getPageCache().remove(FIRST_INIT);
                return;
            }
            // Capture happens only when a previous row was recorded. Clicking the same row again
            // gives preSceneId equal to curSceneId and simply stores the panel under the same
            // scene again.
            if (HRStringUtils.isNotEmpty(preEntryRowIndexStr)) {
                // 将上一场景的配置信息暂存到缓存中
                HRBaseServiceHelper sceneHelper = new HRBaseServiceHelper("hrcs_dynascene");
                DynamicObject sceneDyn = sceneHelper.queryOriginalOne("id,name,msgpublisher",
                        new QFilter[]{new QFilter("id", "=", preSceneId)});
                try {
                    RuleParamDataSource ruleParamDataSource = getCurConfigInfo(sceneDyn.getLong("msgpublisher"),
                            preSceneId);
                    assignDsInfo.put(preSceneId, JSONArray.toJSONString(ruleParamDataSource));
                    pageCache.put(CACHE_ASSIGN_INFO, JSONArray.toJSONString(assignDsInfo));
                } catch (KDBizException kdBizException) {
                    // Capture failures come from the formula save inside getCurConfigInfo. The
                    // switch is abandoned so the panel keeps the unsaved formula instead of being
                    // overwritten by another scene, and the cached row and scene are the previous
                    // ones again, so the next click captures the panel under its own scene.
                    LOGGER.error("saveruleParamDataSource", kdBizException);
                    ((EntryGrid) getControl(KEY_ASSIGN_ENTRY)).selectRows(this.getModel().getEntryRowCount(KEY_ASSIGN_ENTRY) - 1);
                    getPageCache().put(SAVE_RULE_PARAM_DATA_SOURCE_FAIL, "true");
                    pageCache.put(CACHE_ENTRY_ROW_INDEX, preEntryRowIndexStr);
                    getPageCache().put(CACHE_SCENE_ROW_CURRENT, String.valueOf(preSceneId));
                    return;
                }
            }
            // The panel is reset to the defaults before filling, so values from the previous scene
            // never carry over. A scene without a cached value keeps query type "1" and data
            // source type "2".
            resetConfigFlex();
            if (assignDsInfo.containsKey(curSceneId)) {
                String assignDsStr = assignDsInfo.get(curSceneId);
                RuleParamDataSource curRuleDs = JSONArray.parseObject(assignDsStr, RuleParamDataSource.class);
                fillDSInfo(curRuleDs);
            }
        }
    }

    /**
     * 获取当前配置信息
     *
     * @param msgPublisherId msgPublisherId
     * @param sceneId        sceneId
     */
    private RuleParamDataSource getCurConfigInfo(long msgPublisherId, long sceneId) {
        // Reads the panel rather than the cache for a non-custom query. Type "2" stores the query
        // source, field key and name. Any other type stores one "key#name" string per entity row,
        // keyed by its publisher data source id, so two rows for the same publisher keep only the
        // later one. For a custom query, the embedded formula page is saved and the formula's boid
        // is stored; a failure throws KDBizException.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        String queryType = dataEntity.getString(FIELD_QUERY_TYPE);
        RuleParamDataSource ruleParamDataSource = new RuleParamDataSource(queryType);
        ruleParamDataSource.setPublisherId(msgPublisherId);
        // 增加系统是否是预置数据取数
        DynamicObject dataSource = RuleParamApplyServiceHelper.queryDsByPublisher(msgPublisherId);
        if (dataSource != null) {
            // 系统预置数据，标识出来
            long ruleParamId = (long) this.getView().getFormShowParameter().getCustomParam("ruleParamId");
            DynamicObjectCollection paramEntry = dataSource.getDynamicObjectCollection(PARAM_ENTRY);
            DynamicObject entryRow = paramEntry.stream().filter(it -> it.getLong("ruleparam.id") == ruleParamId).findFirst().orElse(null);
            if (entryRow != null) {
                ruleParamDataSource.setSysPreset(entryRow.getBoolean("checkboxfield"));
            }
        }
        if (!isCustomQuery(queryType)) {
            String dsType = dataEntity.getString(FIELD_DATASOURCE_TYPE);
            ruleParamDataSource.setDataSourceType(dsType);
            // Only the single-source type "2" fills query source and field values; the entity
            // branch leaves them unset, and fillDSInfo then shows the entity entry.
            if (HRStringUtils.equals("2", dsType)) {
                Long querySource = dataEntity.getLong(FIELD_QUERY_SOURCE + ".id");
                String sourceFieldName = dataEntity.getString(FIELD_SOURCE_FIELD_NAME);
                String sourceFieldKey = dataEntity.getString(FIELD_SOURCE_FIELD_KEY);
                ruleParamDataSource.setQuerySource(querySource);
                ruleParamDataSource.setSourceFieldKey(sourceFieldKey);
                ruleParamDataSource.setSourceFieldName(sourceFieldName);
            } else {
                DynamicObjectCollection coll = dataEntity.getDynamicObjectCollection(KEY_PUBLISHER_ENTRY);
                Map<Long, String> entityDsInfos = Maps.newHashMapWithExpectedSize(coll.size());
                for (DynamicObject entryRow : coll) {
                    long publisherId = entryRow.getLong("paramentity_publisherds.id");
                    // For example, field key "x" and name "y" give "x#y". saveConfig and
                    // fillDSInfo split it back only when the split yields exactly two parts.
                    String fieldKey = entryRow.getString(FIELD_ENTITY_FIELD_KEY) + REGEX + entryRow
                            .getString(FIELD_ENTITY_FIELD_NAME);
                    entityDsInfos.put(publisherId, fieldKey);
                }
                ruleParamDataSource.setEntityDsInfos(entityDsInfos);
            }
        } else {
            Map<Long, String> assignDsInfo = getAssignDsInfo();
            String assignDsStr = assignDsInfo.get(sceneId);
            String formulaPageId = this.getView().getPageCache().get("formulaPageId");
            OperationResult operationResult;
            if (HRStringUtils.isNotEmpty(assignDsStr)) {
                RuleParamDataSource curRuleDs = JSONArray.parseObject(assignDsStr, RuleParamDataSource.class);
                // An existing formula, recognised by a non-zero cached formula id, is confirmed
                // with confirmchangenoaudit; a scene without one is saved with save so a new
                // formula record is created.
                if (curRuleDs.getDynaFormulaId() != null && curRuleDs.getDynaFormulaId() != 0L) {
                    operationResult = this.getView().getView(formulaPageId).invokeOperation("confirmchangenoaudit");
                } else {
                    operationResult = this.getView().getView(formulaPageId).invokeOperation("save");
                }
            } else {
                operationResult = this.getView().getView(formulaPageId).invokeOperation("save");
            }
            LOGGER.info("saveformulaPageId：{}", operationResult.toString());
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            if (!operationResult.isSuccess() || !CollectionUtils.isNotEmpty(successPkIds)) {
                throw new KDBizException(operationResult.getMessage());
            }
            HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hrcs_dynaformula");
            DynamicObject dynamicObject = hrBaseServiceHelper.queryOne(successPkIds.get(0));
            if (dynamicObject != null) {
                ruleParamDataSource.setDynaFormulaId(dynamicObject.getLong("boid"));

            }
        }
        return ruleParamDataSource;
    }

    /**
     * Handles two kinds of click. A click on the fixed-row container opens the scene picker, but
     * when the current scene uses a custom query it first saves the embedded formula and caches
     * its boid. Clicks on the field-name text boxes open a field picker. Its fields come from the
     * chosen query source's API output or from the current entity row's entity type, after
     * checking that a source has been picked.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (evt.getSource() instanceof Container) {
            Container container = (Container) evt.getSource();
            if (HRStringUtils.equals(CARD_ENTRY_FIX_ROW_PANEL_AP, container.getKey())) {
                DynamicObjectCollection coll = this.getModel().getDataEntity(true)
                        .getDynamicObjectCollection(KEY_ASSIGN_ENTRY);
                // With no scenes yet there is no formula to save, so the picker opens directly.
                // Later clicks read the current row to find the scene.
                if (coll.size() == 0) {
                    showSceneF7();
                    return;
                }
                int index = this.getModel().getEntryCurrentRowIndex(KEY_ASSIGN_ENTRY);
                DynamicObject entryRow = coll.get(index);
                if (null == entryRow) {
                    showSceneF7();
                    return;
                }
                DynamicObject scene = entryRow.getDynamicObject("scene");
                long sceneId = scene.getLong("id");
                // 查询方式
                String queryType = (String) this.getModel().getValue(FIELD_QUERY_TYPE);
                // 取数公式需要先进行保存
                if (isCustomQuery(queryType)) {
                    Map<Long, String> assignDsInfo = getAssignDsInfo();
                    String assignDsStr = assignDsInfo.get(sceneId);
                    // Every scene row created by beforeBindData or the addScene callback has a
                    // cache entry keyed by its scene id, and the formula id read from it selects
                    // between confirmchangenoaudit and save.
                    RuleParamDataSource curRuleDs = JSONArray.parseObject(assignDsStr, RuleParamDataSource.class);
                    String formulaPageId = this.getView().getPageCache().get("formulaPageId");
                    OperationResult operationResult;
                    if (curRuleDs.getDynaFormulaId() != null && curRuleDs.getDynaFormulaId() != 0L) {
                        operationResult = this.getView().getView(formulaPageId).invokeOperation("confirmchangenoaudit");
                    } else {
                        operationResult = this.getView().getView(formulaPageId).invokeOperation("save");
                    }
                    LOGGER.info("saveformulaPageId：{}", operationResult.toString());
                    List<Object> successPkIds = operationResult.getSuccessPkIds();
                    // If the formula save fails or returns no ids, the click ends here and the
                    // scene picker is not opened, so the formula can be fixed first.
                    if (!operationResult.isSuccess() || !CollectionUtils.isNotEmpty(successPkIds)) {
                        return;
                    }
                    HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hrcs_dynaformula");
                    DynamicObject dynamicObject = hrBaseServiceHelper.queryOne(successPkIds.get(0));
                    if (dynamicObject != null) {
                        curRuleDs.setDynaFormulaId(dynamicObject.getLong("boid"));
                    }

                    assignDsInfo.put(sceneId, JSONArray.toJSONString(curRuleDs));
                    getPageCache().put(CACHE_ASSIGN_INFO, JSONArray.toJSONString(assignDsInfo));
                }
                // 弹出f7卡片
                showSceneF7();
            }
        } else if (evt.getSource() instanceof TextEdit) {
            TextEdit source = (TextEdit) evt.getSource();
            String fieldKey = source.getFieldKey();
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            if (HRStringUtils.equals(FIELD_SOURCE_FIELD_NAME, fieldKey)) {
                DynamicObject modelVal = dataEntity.getDynamicObject(FIELD_QUERY_SOURCE);
                if (modelVal == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择取数来源。",
                            "RuleParamApplyDetailPlugin_4", "hrmp-hrcs-formplugin"));
                    return;
                }
                // The chosen source's apisource.id selects which API output fields are offered.
                // The picker reports back to closedCallBack with this field's key as the action
                // id.
                Object apiSourceId = modelVal.get("apisource.id");
                ArrayList<Map<String, Object>> apiOutFieldParam = DynaDataSourceServiceHelper.getApiOutFieldParam(apiSourceId);
                RuleParamApplyServiceHelper.showFieldForm(apiOutFieldParam, new CloseCallBack(this, FIELD_SOURCE_FIELD_NAME), this.getView());
            } else if (HRStringUtils.equals(FIELD_ENTITY_FIELD_NAME, fieldKey)) {
                int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex(KEY_PUBLISHER_ENTRY);
                DynamicObject publisher = (DynamicObject) this.getModel().getValue(FIELD_PARAM_ENTITY_PUBLISHERDS, entryCurrentRowIndex);
                if (publisher == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择取数来源。",
                            "RuleParamApplyDetailPlugin_4", "hrmp-hrcs-formplugin"));
                    return;
                }
                // The entitytype.number of the current entity row's publisher data source selects
                // the entity whose fields are listed. The pick is written back to that same row.
                String number = publisher.getString("entitytype.number");
                ArrayList<Map<String, Object>> param = RuleParamApplyServiceHelper.getEntityFieldMap(number);
                RuleParamApplyServiceHelper.showFieldForm(param, new CloseCallBack(this, FIELD_ENTITY_FIELD_NAME), this.getView());
            } else if (HRStringUtils.equals(source.getFieldKey(), FIELD_SOURCE_FIELD_NAME_CANCEL)) {
                DynamicObject modelVal = dataEntity.getDynamicObject(FIELD_QUERY_SOURCE_CANCEL);
                if (modelVal == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择取数来源。",
                            "RuleParamApplyDetailPlugin_4", "hrmp-hrcs-formplugin"));
                    return;
                }
                Object apiSourceId = modelVal.get("apisource.id");
                ArrayList<Map<String, Object>> apiOutFieldParam = DynaDataSourceServiceHelper.getApiOutFieldParam(apiSourceId);
                RuleParamApplyServiceHelper.showFieldForm(apiOutFieldParam,
                        new CloseCallBack(this, FIELD_SOURCE_FIELD_NAME_CANCEL), this.getView());
            }
        }
    }

    /**
     * Applies the results of the pickers. For addScene, a row is appended for the first selected
     * scene, its cache entry is seeded with query type "1" and data source type "2", and it is
     * marked preset when its data source has a preset row for this rule parameter. The new last
     * row is then selected. Field pickers return "key|name" primary keys; for example, "code|Code"
     * sets key "code" and name "Code".
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();

        if (HRStringUtils.equals("addScene", actionId)) {
            if (null == returnData) {
                return;
            }
            ListSelectedRowCollection sceneColl = (ListSelectedRowCollection) returnData;
            // 取数场景信息
            Object sceneId = sceneColl.getPrimaryKeyValues()[0];
            // Only the first selected key is used, and the row is appended at the end, which is
            // why the last row is selected afterwards.
            int index = this.getModel().createNewEntryRow(KEY_ASSIGN_ENTRY);
            this.getModel().setValue(FIELD_SCENE, sceneId, index);
            Map<Long, String> assignDsInfo = getAssignDsInfo();
            RuleParamDataSource ruleParamDataSource = new RuleParamDataSource("1");
            ruleParamDataSource.setDataSourceType("2");
            // 增加系统是否是预置数据取数
            DynamicObject dataSource = RuleParamApplyServiceHelper.queryDsBySceneId((Long) sceneId);
            // When the scene has no data source at all, the card's enable state is left as it is.
            // When the data source has no row for this rule parameter, the card stays editable.
            if (dataSource != null) {
                DynamicObjectCollection paramEntry = dataSource.getDynamicObjectCollection(PARAM_ENTRY);
                // 系统预置数据，标识出来
                long ruleParamId = (long) this.getView().getFormShowParameter().getCustomParam("ruleParamId");
                DynamicObject entryRow = paramEntry.stream().filter(it -> it.getLong("ruleparam.id") == ruleParamId).findFirst().orElse(null);
                if (entryRow != null) {
                    ruleParamDataSource.setSysPreset(entryRow.getBoolean("checkboxfield"));
                    if (entryRow.getBoolean("checkboxfield")) {
                        this.getView().setEnable(Boolean.FALSE, index, "cardentryflexpanelap1");
                    } else {
                        this.getView().setEnable(Boolean.TRUE, index, "cardentryflexpanelap1");
                    }
                } else {
                    this.getView().setEnable(Boolean.TRUE, index, "cardentryflexpanelap1");
                }
            }
            // Seeding the cache here means later lookups by scene id, such as in click or
            // validate, always find a value for the new row.
            assignDsInfo.put((Long) sceneId, JSONArray.toJSONString(ruleParamDataSource));
            this.getPageCache().put(CACHE_ASSIGN_INFO, JSONArray.toJSONString(assignDsInfo));
            ((EntryGrid) this.getControl(KEY_ASSIGN_ENTRY)).selectRows(this.getModel().getEntryRowCount(KEY_ASSIGN_ENTRY) - 1);
            // 处理配置信息的可用性
            setConfigFlexVisible();
            // 取数字段名称
        } else if (HRStringUtils.equals(FIELD_SOURCE_FIELD_NAME, actionId)) {
            if (returnData == null) {
                return;
            }
            ListSelectedRowCollection res = (ListSelectedRowCollection) returnData;
            if (res.size() <= 0) {
                return;
            }
            ListSelectedRow listSelectedRow = res.get(0);
            String id2Name = (listSelectedRow.getPrimaryKeyValue()).toString();
            // The split is on a literal pipe. A key without one makes infos hold a single element,
            // so the name cannot be read.
            String[] infos = id2Name.split("\\|");
            // 给取数字段赋值
            this.getModel().setValue(FIELD_SOURCE_FIELD_NAME, infos[1]);
            this.getModel().setValue(FIELD_SOURCE_FIELD_KEY, infos[0]);
        } else if (HRStringUtils.equals(FIELD_ENTITY_FIELD_NAME, actionId)) {
            if (returnData == null) {
                return;
            }
            ListSelectedRowCollection res = (ListSelectedRowCollection) returnData;
            if (res.size() <= 0) {
                return;
            }
            // Entity field picks go to the entity row that is current when the picker closes, not
            // necessarily the row that was current when it opened.
            int rowIndex = this.getModel().getEntryCurrentRowIndex(KEY_PUBLISHER_ENTRY);
            ListSelectedRow listSelectedRow = res.get(0);
            String id2Name = (listSelectedRow.getPrimaryKeyValue()).toString();
            String[] infos = id2Name.split("\\|");
            // 给取数字段赋值
            this.getModel().setValue(FIELD_ENTITY_FIELD_NAME, infos[1], rowIndex);
            this.getModel().setValue(FIELD_ENTITY_FIELD_KEY, infos[0], rowIndex);
        } else if (HRStringUtils.equals(FIELD_SOURCE_FIELD_NAME_CANCEL, actionId)) {
            if (returnData == null) {
                return;
            }
            ListSelectedRowCollection res = (ListSelectedRowCollection) returnData;
            if (res.size() <= 0) {
                return;
            }
            ListSelectedRow listSelectedRow = res.get(0);
            String id2Name = (listSelectedRow.getPrimaryKeyValue()).toString();
            String[] infos = id2Name.split("\\|");
            // 给取数字段赋值
            this.getModel().setValue(FIELD_SOURCE_FIELD_NAME_CANCEL, infos[1]);
            this.getModel().setValue(FIELD_SOURCE_FIELD_KEY_CANCEL, infos[0]);
        }
    }

    //保存取数配置信息
    private void saveConfig() {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // With the assign switch off, this rule parameter's rows are removed from every data
        // source that references it. With it on, cached scene values are grouped by publisher id.
        // Each publisher's data source gets its old row for this rule parameter replaced by one
        // new row, and all touched data sources are updated in one batch. Two scenes under the
        // same publisher collapse to one row, the later one in map order.
        boolean useAssign = dataEntity.getBoolean(FIELD_USE_ASSIGN);
        Map<Long, String> assignDsInfo = getAssignDsInfo();
        List<DynamicObject> dataSourceList = Lists.newArrayListWithExpectedSize(assignDsInfo.size());
        Long ruleParamId = getRuleParamId();
        HRBaseServiceHelper dsHelper = new HRBaseServiceHelper("hrcs_dynadatasource");
        // 如果没有填充数据，则直接删除原有数据
        if (!useAssign) {
            // Each referencing data source is queued for update after its row for this rule
            // parameter is removed. Rows of other rule parameters stay untouched.
            DynamicObject[] dataSources = RuleParamApplyServiceHelper.queryDataSourceByRuleParamId(ruleParamId);
            for (DynamicObject dataSource : dataSources) {
                DynamicObjectCollection paramEntry = dataSource.getDynamicObjectCollection(PARAM_ENTRY);
                paramEntry.removeIf(it -> it.getLong("ruleparam.id") == ruleParamId);
                dataSourceList.add(dataSource);
            }
        } else {
            // 有数据时，先清空原有数据，再将界面数据填充进来
            // 需要将原有数据先进行清空
            Map<Long, RuleParamDataSource> configInfo = Maps.newHashMapWithExpectedSize(assignDsInfo.size());
            DynamicObject[] dataSources = RuleParamApplyServiceHelper.queryDataSourceByRuleParamId(getRuleParamId());
            // configInfo is filled only afterwards, so at this point it is empty. Every data
            // source currently referencing this rule parameter has that row removed and is queued
            // for update.
            for (DynamicObject dataSource : dataSources) {
                long id = dataSource.getLong("msgpublisher.id");
                // 当前填充数据不使用该事件源
                if (!configInfo.containsKey(id)) {
                    DynamicObjectCollection paramEntry = dataSource.getDynamicObjectCollection(PARAM_ENTRY);
                    paramEntry.removeIf(it -> it.getLong("ruleparam.id") == ruleParamId);
                    dataSourceList.add(dataSource);
                }
            }
            // 填充数据，向库中填充数据
            if (!MapUtils.isEmpty(assignDsInfo)) {
                // A later scene with the same publisher id overwrites an earlier one in
                // configInfo, so only one configuration per publisher reaches the database.
                for (Map.Entry<Long, String> entry : assignDsInfo.entrySet()) {
                    RuleParamDataSource ruleParamDataSource = JSONArray.parseObject(entry.getValue(),
                            RuleParamDataSource.class);
                    Long publisherId = ruleParamDataSource.getPublisherId();
                    configInfo.put(publisherId, ruleParamDataSource);
                }
                Map<Long, DynamicObject> publisherDsMap = RuleParamApplyServiceHelper
                        .queryDsByPublisher(configInfo.keySet());
                // One entry id is generated per returned publisher up front. index advances only
                // when a row is actually added, so skipped publishers leave ids unused.
                long[] entryIds = ORM.create().genLongIds("hrcs_dynadatasource.paramentry", publisherDsMap.size());
                int index = 0;
                for (Map.Entry<Long, DynamicObject> pdEntry : publisherDsMap.entrySet()) {
                    Long publisherId = pdEntry.getKey();
                    DynamicObject dataSource = pdEntry.getValue();
                    if (null == dataSource) {
                        continue;
                    }
                    RuleParamDataSource ruleParamDataSource = configInfo.get(publisherId);
                    DynamicObjectCollection paramEntry = dataSource.getDynamicObjectCollection(PARAM_ENTRY);
                    // 没有找到，则删除该条记录
                    if (ruleParamDataSource == null) {
                        paramEntry.removeIf(it -> it.getLong("ruleparam.id") == ruleParamId);
                        dataSourceList.add(dataSource);
                        continue;
                    }
                    // 先移除原有记录
                    paramEntry.removeIf(it -> it.getLong("ruleparam.id") == ruleParamId);
                    // 新增记录
                    DynamicObject entryRow = paramEntry.addNew();
                    String queryType = ruleParamDataSource.getQueryType();
                    // The new row replaces the removed one, so each data source ends with at most
                    // one row for this rule parameter.
                    entryRow.set("id", entryIds[index++]);
                    entryRow.set("ruleparam", ruleParamId);
                    entryRow.set(FETCH_MODE, queryType);
                    if (!isCustomQuery(queryType)) {
                        String dataSourceType = ruleParamDataSource.getDataSourceType();
                        entryRow.set("fetchsource", dataSourceType);
                        if (HRStringUtils.equals("2", dataSourceType)) {
                            entryRow.set("publisherds", ruleParamDataSource.getQuerySource());
                            entryRow.set("param_propkey", ruleParamDataSource.getSourceFieldKey());
                            entryRow.set("param_propname", ruleParamDataSource.getSourceFieldName());
                        } else {
                            DynamicObjectCollection subEntry = entryRow.getDynamicObjectCollection("paramentitysubentry");
                            Map<Long, String> entityDsInfos = ruleParamDataSource.getEntityDsInfos();
                            if (MapUtils.isNotEmpty(entityDsInfos)) {
                                for (Map.Entry<Long, String> entry : entityDsInfos.entrySet()) {
                                    DynamicObject subEntryRow = subEntry.addNew();
                                    Long entryPublisherId = entry.getKey();
                                    String fieldKey = entry.getValue();
                                    // Malformed values store empty strings. For example, "x#"
                                    // splits into one part, so both key and name are saved as "".
                                    String[] entityInfo = {"", ""};
                                    if (!HRStringUtils.isEmpty(fieldKey) &&
                                            fieldKey.split("#").length == 2) {
                                        entityInfo = fieldKey.split("#");
                                    }
                                    subEntryRow.set("paramentity_publisherds", entryPublisherId);
                                    subEntryRow.set("paramentity_propkey", entityInfo[0]);
                                    subEntryRow.set("paramentity_propname", entityInfo[1]);
                                }
                            }
                        }
                    } else {
                        Long formulaId = ruleParamDataSource.getDynaFormulaId();
                        entryRow.set("dynaformula", formulaId);
                    }
                    dataSourceList.add(dataSource);
                }
            }
        }
        if (dataSourceList.size() > 0) {
            // A single batch update writes all queued data sources. When nothing was queued, no
            // update is issued.
            dsHelper.update(dataSourceList.toArray(new DynamicObject[0]));
        }
    }

    //查询方式变化事件处理
    private void queryTypeChanged(String queryType) {
        // For a custom query, the formula page is opened for the current scene with its cached
        // formula id, or 0 when the scene has no cached value. Otherwise the data source type is
        // applied and the entity rows are rebuilt from the current scene's publisher. The type and
        // entry are hidden when that publisher has no type-"1" event data sources.
        boolean isCustomQuery = isCustomQuery(queryType);
        this.getView().setVisible(!isCustomQuery, FIELD_DATASOURCE_TYPE, QUERY_SOURCE_FLEX, QUERY_SOURCE_ENTRY);
        this.getView().setVisible(isCustomQuery, FORMULA_FLEX);
        if (isCustomQuery) {
            // 获取取数场景的数据中心
            DynamicObjectCollection coll = this.getModel().getDataEntity(true)
                    .getDynamicObjectCollection(KEY_ASSIGN_ENTRY);
            int index = this.getModel().getEntryCurrentRowIndex(KEY_ASSIGN_ENTRY);
            DynamicObject entryRow = coll.get(index);
            if (null == entryRow) {
                return;
            }
            DynamicObject scene = entryRow.getDynamicObject(FIELD_SCENE);
            long ruleParamId = getRuleParamId();
            long sceneId = scene.getLong("id");
            long publisherId = scene.getLong("msgpublisher.id");
            Long formulaId = 0L;
            Map<Long, String> assignDsInfo = getAssignDsInfo();
            if (assignDsInfo.containsKey(sceneId)) {
                String assignDsStr = assignDsInfo.get(sceneId);
                RuleParamDataSource curRuleDs = JSONArray.parseObject(assignDsStr, RuleParamDataSource.class);
                formulaId = curRuleDs.getDynaFormulaId();
            }
            RuleParamApplyServiceHelper.openDynaFormulaPage(formulaId, ruleParamId, publisherId, FORMULA_FLEX, this.getView());

        } else {
            String dataSourceType = (String) this.getModel().getValue(FIELD_DATASOURCE_TYPE);
            dataSourceTypeChanged(dataSourceType);
            // 获取取数场景的数据中心
            DynamicObjectCollection coll = this.getModel().getDataEntity(true)
                    .getDynamicObjectCollection(KEY_ASSIGN_ENTRY);
            int index = this.getModel().getEntryCurrentRowIndex(KEY_ASSIGN_ENTRY);
            DynamicObject entryRow = coll.get(index);
            if (null == entryRow) {
                return;
            }
            DynamicObject scene = entryRow.getDynamicObject(FIELD_SCENE);
            long publisherId = scene.getLong("msgpublisher.id");
            ArrayList<DynamicObject> publishEventDataSource = DynaDataSourceServiceHelper.getPublishEventDataSource(publisherId,
                    "1");
            if (!CollectionUtils.isEmpty(publishEventDataSource)) {
                int rowCount = this.getModel().getEntryRowCount(KEY_PUBLISHER_ENTRY);
                if (rowCount > 0) {
                    // Existing entity rows are deleted by index from 0 to n-1 before the new ones
                    // are created, so rows never pile up across switches.
                    this.getModel().deleteEntryRows(KEY_PUBLISHER_ENTRY, getIntArray(rowCount));
                }
                this.getModel().batchCreateNewEntryRow(KEY_PUBLISHER_ENTRY,
                        publishEventDataSource.size());
                for (int i = 0; i < publishEventDataSource.size(); i++) {
                    DynamicObject dynamicObject = publishEventDataSource.get(i);
                    this.getModel().setValue(FIELD_PARAM_ENTITY_PUBLISHERDS, dynamicObject, i);
                }
                this.getView().updateView(KEY_PUBLISHER_ENTRY);
            } else {
                this.getView().setVisible(Boolean.FALSE, FIELD_DATASOURCE_TYPE, QUERY_SOURCE_ENTRY);
            }
        }


    }

    /**
     * Returns the indexes 0 to rowCount-1, used to delete every row. For example, 3 gives {0, 1,
     * 2} and 0 gives an empty array.
     */
    private int[] getIntArray(int rowCount) {
        int[] intArray = new int[rowCount];
        for (int rowI = 0; rowI < intArray.length; rowI++) {
            intArray[rowI] = rowI;
        }
        return intArray;
    }

    /**
     * Cancel-panel counterpart of queryTypeChanged. It toggles the config and formula panels and,
     * for a custom query, opens the cancel formula page with the cached cancel formula id, or 0
     * when nothing is cached.
     */
    private void queryCancelTypeChanged(String queryType) {
        boolean isCustomQuery = isCustomQuery(queryType);
        this.getView().setVisible(!isCustomQuery, CONFIG_FLEX_CANCEL);
        this.getView().setVisible(isCustomQuery, FORMULA_FLEX_CANCEL);
        if (isCustomQuery) {
            long ruleParamId = getRuleParamId();
            Long formulaId = 0L;
            String cancelDsInfo = getCancelDsInfo();
            if (HRStringUtils.isNotEmpty(cancelDsInfo)) {
                RuleParamDataSource curRuleDs = JSONArray.parseObject(cancelDsInfo, RuleParamDataSource.class);
                formulaId = curRuleDs.getDynaFormulaId();
            }
            RuleParamApplyServiceHelper.openCancelDynaFormulaPage(formulaId, ruleParamId, FORMULA_FLEX_CANCEL, this.getView());
        }
    }

    //取数来源变化事件处理
    private void dataSourceTypeChanged(String dataSourceType) {
        // Type "2" shows the single query-source panel and hides the entity entry. Any other
        // value, including null, does the reverse.
        boolean subEvent = HRStringUtils.equals("2", dataSourceType);
        this.getView().setVisible(subEvent, QUERY_SOURCE_FLEX);
        this.getView().setVisible(!subEvent, QUERY_SOURCE_ENTRY);
    }

    //填充取数得信息
    private void fillDSInfo(RuleParamDataSource curRuleDs) {
        // All model writes happen between beginInit and endInit, so filling the panel raises no
        // propertyChanged and therefore no confirm prompts; the view is refreshed once at the end.
        // Entity rows come from the cached "key#name" map when it is present, otherwise from the
        // current scene's publisher data sources. Preset values disable the whole config panel.
        this.getModel().beginInit();
        String queryType = curRuleDs.getQueryType();
        this.getModel().setValue(FIELD_QUERY_TYPE, queryType);
        boolean customQuery = isCustomQuery(queryType);
        if (!customQuery) {
            String dataSourceType = curRuleDs.getDataSourceType();
            this.getModel().setValue(FIELD_DATASOURCE_TYPE, dataSourceType);
            this.getView().setVisible(Boolean.FALSE, FORMULA_FLEX);
            if (HRStringUtils.equals("2", dataSourceType)) {
                this.getModel().setValue(FIELD_QUERY_SOURCE, curRuleDs.getQuerySource());
                this.getModel().setValue(FIELD_SOURCE_FIELD_KEY, curRuleDs.getSourceFieldKey());
                this.getModel().setValue(FIELD_SOURCE_FIELD_NAME, curRuleDs.getSourceFieldName());
                this.getView().setVisible(Boolean.FALSE, QUERY_SOURCE_ENTRY);
                this.getView().setVisible(Boolean.TRUE, QUERY_SOURCE_FLEX);
            } else {
                this.getView().setVisible(Boolean.TRUE, QUERY_SOURCE_ENTRY);
                this.getView().setVisible(Boolean.FALSE, QUERY_SOURCE_FLEX);
            }
            Map<Long, String> entityDsInfos = curRuleDs.getEntityDsInfos();
            if (MapUtils.isNotEmpty(entityDsInfos)) {
                // TableValueSetter builds all entity rows with publisher, key and name in one
                // batch call instead of one setValue per cell.
                TableValueSetter setter = new TableValueSetter(FIELD_PARAM_ENTITY_PUBLISHERDS,
                        FIELD_ENTITY_FIELD_KEY, FIELD_ENTITY_FIELD_NAME);
                for (Map.Entry<Long, String> entry : entityDsInfos.entrySet()) {
                    Long publisherId = entry.getKey();
                    String fieldKey = entry.getValue();
                    String[] entityInfo = {"", ""};
                    if (!HRStringUtils.isEmpty(fieldKey) && fieldKey.split("#").length == 2) {
                        entityInfo = fieldKey.split("#");
                    }
                    setter.addRow(publisherId, entityInfo[0], entityInfo[1]);
                }
                ((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow(KEY_PUBLISHER_ENTRY, setter);
            } else {
                // 获取取数场景的数据中心
                DynamicObjectCollection coll = this.getModel().getDataEntity(true)
                        .getDynamicObjectCollection(KEY_ASSIGN_ENTRY);
                // The current scene row decides which publisher's event data sources fill the
                // entity entry when the cached value has no entity rows yet.
                int index = this.getModel().getEntryCurrentRowIndex(KEY_ASSIGN_ENTRY);
                DynamicObject entryRow = coll.get(index);
                if (null == entryRow) {
                    return;
                }
                DynamicObject scene = entryRow.getDynamicObject(FIELD_SCENE);
                long publisherId = scene.getLong("msgpublisher.id");
                ArrayList<DynamicObject> publishEventDataSource = DynaDataSourceServiceHelper.getPublishEventDataSource(publisherId,
                        "1");
                if (!CollectionUtils.isEmpty(publishEventDataSource)) {
                    this.getModel().batchCreateNewEntryRow(KEY_PUBLISHER_ENTRY,
                            publishEventDataSource.size());
                    for (int i = 0; i < publishEventDataSource.size(); i++) {
                        DynamicObject dynamicObject = publishEventDataSource.get(i);
                        this.getModel().setValue(FIELD_PARAM_ENTITY_PUBLISHERDS, dynamicObject, i);
                    }
                    this.getView().updateView(KEY_PUBLISHER_ENTRY);
                } else {
                    this.getView().setVisible(Boolean.FALSE, FIELD_DATASOURCE_TYPE, QUERY_SOURCE_ENTRY);
                }
            }
        } else {
            this.getView().setVisible(Boolean.TRUE, FORMULA_FLEX);
            Long formulaId = curRuleDs.getDynaFormulaId();
            long ruleParamId = getRuleParamId();
            Long publisherId = curRuleDs.getPublisherId();
            // For a custom query, the formula page opens with the publisher recorded in the cached
            // value, not the one read from the scene row.
            RuleParamApplyServiceHelper.openDynaFormulaPage(formulaId, ruleParamId, publisherId, FORMULA_FLEX, this.getView());
            this.getView().setVisible(false, FIELD_DATASOURCE_TYPE, QUERY_SOURCE_FLEX);
        }
        // 如果是系统预置方案，则不允许编辑，仅展示用
        if (curRuleDs.getSysPreset()) {
            this.getView().setEnable(Boolean.FALSE, CONFIG_FLEX);
        } else {
            this.getView().setEnable(Boolean.TRUE, CONFIG_FLEX);
        }
        // endInit is called only after every field, entity row and enable state has been set, so
        // the refresh below shows the complete scene.
        this.getModel().endInit();
        this.getView().updateView(CONFIG_FLEX);
    }

    //重置取数配置面板
    private void resetConfigFlex() {
        // Restores the defaults used for a scene without stored settings: query type "1", data
        // source type "2", no source and no entity rows. The clicked scene's values are filled in
        // on top afterwards.
        this.getView().setVisible(Boolean.TRUE, FIELD_DATASOURCE_TYPE);
        this.getView().setVisible(Boolean.TRUE, QUERY_SOURCE_FLEX);
        this.getView().setVisible(Boolean.FALSE, QUERY_SOURCE_ENTRY);
        this.getModel().beginInit();
        this.getModel().setValue(FIELD_QUERY_TYPE, "1");
        this.getModel().setValue(FIELD_DATASOURCE_TYPE, "2");
        this.getModel().setValue(FIELD_QUERY_SOURCE, null);
        this.getModel().setValue(FIELD_SOURCE_FIELD_KEY, "");
        this.getModel().setValue(FIELD_SOURCE_FIELD_NAME, "");
        this.getModel().deleteEntryData(KEY_PUBLISHER_ENTRY);
        this.getModel().endInit();
        this.getView().updateView(CONFIG_FLEX);
        setConfigFlexVisible();
    }

    // 设置配置信息的可见性
    private void setConfigFlexVisible() {
        // The config panel applies only to a selected scene, so it is hidden when the scene entry
        // is empty, for example after the last row is deleted.
        int entryRowCount = this.getModel().getEntryRowCount(KEY_ASSIGN_ENTRY);
        this.getView().setVisible(entryRowCount > 0, CONFIG_FLEX);
    }

    // 删除场景
    private void resolveDeleteScene() {
        // Relies on beforeDoOperation having stored the scene id under KEY_DELETE_SCENE. The row
        // index cache is cleared so the next row click does not capture the deleted scene's panel.
        Long sceneId = Long.parseLong(getPageCache().get(KEY_DELETE_SCENE));
        Map<Long, String> assignDsInfo = getAssignDsInfo();
        assignDsInfo.remove(sceneId);
        getPageCache().put(CACHE_ASSIGN_INFO, JSONArray.toJSONString(assignDsInfo));
        getPageCache().remove(CACHE_ENTRY_ROW_INDEX);
    }

    // 弹出取数场景选择界面
    private void showSceneF7() {
        // Offers only enabled scenes whose publisher has an enabled hrcs_dynadatasource, whose
        // authaction contains 1, and which are not already rows in the entry. They are shown in a
        // modal bos_listf7 list, and the choice returns to closedCallBack with action id addScene.
        HRBaseServiceHelper dataSourceHelper = new HRBaseServiceHelper("hrcs_dynadatasource");
        DynamicObject[] dataSourceArr = dataSourceHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("enable", "=", "1")});
        List<Long> msgPublisherIds = Arrays.stream(dataSourceArr).map(dyn -> dyn.getLong("msgpublisher.id")).collect(Collectors.toList());
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(KEY_ASSIGN_ENTRY);
        List<Long> usedSceneIds = entryEntity.stream().map(it -> it.getLong("scene.id")).collect(Collectors.toList());
        QFilter msgFilter = new QFilter("msgpublisher", "in", msgPublisherIds);
        QFilter idFilter = new QFilter("id", "not in", usedSceneIds);
        // 获取取数场景的数据
        ListShowParameter parameter = (ListShowParameter) ShowFormHelper.createShowListForm("hrcs_dynascene",
                false, 0, true);
        // The scene list is opened with setHasRight(true) and restricted only by the filters added
        // below.
        parameter.setHasRight(true);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("bos_listf7"); // F7选择界面;
        // 设置查询过滤条件
        parameter.getListFilterParameter().getQFilters()
                .add(new QFilter("authaction", "like", "%1%"));
        parameter.getListFilterParameter().getQFilters().add(msgFilter);
        parameter.getListFilterParameter().getQFilters().add(idFilter);
        parameter.getListFilterParameter().getQFilters().add(new QFilter("enable", "=", "1"));
        parameter.setCloseCallBack(new CloseCallBack(this, "addScene"));
        this.getView().showForm(parameter);
    }


    /**
     * Query type "2" means custom formula, matching the FETCH_MODE comment. Any other value,
     * including null, is treated as the event-linked mode.
     */
    private boolean isCustomQuery(String queryType) {
        return HRStringUtils.equals("2", queryType);
    }

    /**
     * Applied to the data source type, where "2" is the single query-source case handled by
     * getCurConfigInfo, fillDSInfo and saveConfig.
     */
    private boolean isSubEvent(String dataSourceType) {
        return HRStringUtils.equals("2", dataSourceType);
    }

    // 获取分配的取数的数据
    private Map<Long, String> getAssignDsInfo() {
        // Parses a new map from the cache on every call, so changes persist only after the map is
        // serialized back under CACHE_ASSIGN_INFO. An absent or empty cache gives an empty map.
        String assignDsInfoStr = this.getPageCache().get(CACHE_ASSIGN_INFO);
        Map<Long, String> assignDsInfo = Maps.newHashMapWithExpectedSize(0);
        if (HRStringUtils.isNotEmpty(assignDsInfoStr)) {
            assignDsInfo = JSONArray.parseObject(assignDsInfoStr, Map.class);
        }
        return assignDsInfo;
    }

    // 获取取消的取数
    private String getCancelDsInfo() {
        // Null until setCancelFlex or savePreCancelConfig stores a value. validate treats null as
        // missing cancel settings when the cancel switch is on.
        return this.getPageCache().get(CACHE_ASSIGN_INFO_CANCEL);
    }

    //获取规则参数得ID
    private Long getRuleParamId() {
        // Read from the ruleparam field set in beforeBindData, so it matches the ruleParamId
        // custom parameter that the other methods read directly.
        return this.getModel().getDataEntity().getLong("ruleparam.id");
    }

    /**
     * 取数来源F7过滤
     *
     * @param evt BeforeF7SelectEvent
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // For querysource, the list is limited to the type-"2" event data sources of the publisher
        // of the scene at the cached row index. For querysource_cancel, it is limited to
        // sourceclassify "2".
        String propertyName = evt.getProperty().getName();
        ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
        if ("querysource".equals(propertyName)) {
            String preEntryRowIndexStr = getPageCache().get(CACHE_ENTRY_ROW_INDEX);
            // The row index comes from CACHE_ENTRY_ROW_INDEX, which beforeBindData or
            // entryRowClick must already have set before the querysource picker opens.
            int preIndex = Integer.parseInt(preEntryRowIndexStr);
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObjectCollection assignEntry = dataEntity.getDynamicObjectCollection(KEY_ASSIGN_ENTRY);
            DynamicObject scene = assignEntry.get(preIndex).getDynamicObject(FIELD_SCENE);
            long msgPublisherId = scene.getLong("msgpublisher.id");
            List<DynamicObject> publishEventDataSourceList = DynaDataSourceServiceHelper
                    .getPublishEventDataSource(msgPublisherId, "2");

            List<Object> ids = publishEventDataSourceList.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
            listShowParameter.getListFilterParameter().getQFilters()
                    .add(new QFilter("id", "in", ids));
        } else if ("querysource_cancel".equals(propertyName)) {
            listShowParameter.getListFilterParameter().getQFilters()
                    .add(new QFilter("sourceclassify", "=", "2"));
        }
    }

}
