/*
 * Drives the dialog that configures the task of one activity node. On open, initProperty fills
 * defaults from the built-in activity and the designer's scheme variable, and afterCreateNewData
 * then overrides them with a saved configuration if there is one. That saved configuration arrives
 * as a JSON map or as the id of a row in the node configuration table. Clicking OK serialises
 * every field, inserts or updates that row, and returns a display text plus a small JSON holding
 * the row id to the parent. The page cache carries the row id, its node number, the raw theme
 * string and a changed flag between these events; selecting a task bill refills the PC and mobile
 * page combos.
 */
package kd.hr.hrcs.formplugin.web.activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.designer.DesignerMetaDao;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.design.graph.model.GraphModel;
import kd.bos.workflow.design.plugin.AbstractWorkflowDesignerPlugin;
import kd.bos.workflow.design.util.DesignerModelUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hrcs.bussiness.servicehelper.activity.ActivitySchemeServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 活动节点
 */
public class ActivityNodeConfigPlugin extends HRDynamicFormBasePlugin {
    private static final Log LOGGER = LogFactory.getLog(ActivityNodeConfigPlugin.class);

    // 资源项目
    private static final String HRCS_FORMPLUGIN = "hrmp-hrcs-formplugin";
    // 回调key
    private static final String KEY_CALL_BACK = "hractivityconfigValue";
    /**
     * Close-callback action id for the theme picker opened by showTheme; closedCallBack acts only
     * on this id.
     */
    private static final String ACTION_ID_THEME = "themeActionId";
    /**
     * Callback id of the cancel confirmation box; confirmCallBack closes the dialog only for this
     * id.
     */
    private static final String CALL_BACK_ID_IS_CHANGED = "isChangedCallBack";
    // 变化
    private static final String KEY_IS_CHANGED = "isChanged";
    // 按钮key
    private static final String KEY_BTN_OK = "btnok";
    private static final String KEY_BTN_CANCEL = "btncancel";
    // 控件key
    private static final String KEY_TASK_VALUE = "taskvalue";
    private static final String KEY_TASK_BILL = "taskbill";
    private static final String KEY_THEME = "theme";
    private static final String KEY_TERMINAL = "terminal";
    private static final String KEY_PC_PAGE = "pcpage";
    private static final String KEY_MOBILE_PAGE = "mobilepage";
    private static final String KEY_CHANNEL = "channel";
    private static final String KEY_SSC_BILL = "sscbill";
    private static final String KEY_TASK_LEVEL = "tasklevel";
    private static final String KEY_CIRCULATE = "circulatewhenmatch";
    // 临时节点表
    private static final String TABLE_NODE_CONF = "t_hrcs_activitynodeconf";
    // 节点表id缓存key
    private static final String TABLE_NODE_CONF_ID = "t_hrcs_activitynodeconf_id";
    // 节点表item缓存key
    private static final String TABLE_NODE_CONF_ITEM = "t_hrcs_activitynodeconf_item";
    /**
     * Key in the map returned on OK; its value is "true" only when the task value is "3".
     */
    private static final String IS_HR_SSC = "isHRSSC";
    /**
     * Key under which the returned map carries the configuration row id; afterCreateNewData looks
     * for the same key to reload that row.
     */
    private static final String NODE_CONF_ID = "nodeConfId";
    // 缓存方案key
    private static final String THEME_CACHE_KEY = "schemeCache";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The theme text field is registered as a click source, so clicking it opens the theme
        // picker in click.
        this.addClickListeners(KEY_BTN_OK, KEY_BTN_CANCEL, KEY_THEME);
    }

    @Override
    public void click(EventObject evt) {
        // Dispatches on the event source: the OK and cancel buttons, or the theme TextEdit. Every
        // exception is logged and the user is told that saving failed; the dialog stays open.
        super.click(evt);
        try {
            if (evt.getSource() instanceof Button) {
                String operationKey = ((Button) evt.getSource()).getKey();
                if (HRStringUtils.equals(KEY_BTN_OK, operationKey)) {
                    // 任务内容取值
                    String taskValue = (String) this.getModel().getValue(KEY_TASK_VALUE);
                    // 回显值
                    String showValue = "";
                    // Only "2" and "3" have display texts; any other value leaves showValue as the
                    // empty string.
                    switch (taskValue) {
                        case "2":
                            // 生成任务待办
                            showValue = ResManager.loadKDString("生成任务待办", "ActivityNodeConfigPlugin_2",
                                    HRCS_FORMPLUGIN, new Object[0]);
                            break;
                        case "3":
                            // 生成共享工单
                            showValue = ResManager.loadKDString("生成共享工单", "ActivityNodeConfigPlugin_3", HRCS_FORMPLUGIN,
                                    new Object[0]);
                            break;
                        default:
                            break;
                    }
                    // 保存值
                    Map<String, Object> saveValue = new HashMap<>(16);
                    // 任务内容
                    saveValue.put(KEY_TASK_VALUE, this.getModel().getValue(KEY_TASK_VALUE));
                    // 任务待办
                    saveValue.put(KEY_TASK_BILL, Optional.ofNullable((DynamicObject) this.getModel().getValue(KEY_TASK_BILL))
                            .map(DataEntityBase::getPkValue).orElse(null));
                    // 主题
                    saveValue.put(KEY_THEME, this.getPageCache().get(THEME_CACHE_KEY));
                    // 展示终端
                    saveValue.put(KEY_TERMINAL, this.getModel().getValue(KEY_TERMINAL));
                    // PC页面
                    saveValue.put(KEY_PC_PAGE, this.getModel().getValue(KEY_PC_PAGE));
                    // 移动页面
                    saveValue.put(KEY_MOBILE_PAGE, this.getModel().getValue(KEY_MOBILE_PAGE));
                    // 渠道
                    saveValue.put(KEY_CHANNEL, this.getModel().getValue(KEY_CHANNEL));
                    // 共享单据集
                    saveValue.put(KEY_SSC_BILL, Optional.ofNullable((DynamicObject) this.getModel().getValue(KEY_SSC_BILL))
                            .map(DataEntityBase::getPkValue).orElse(null));
                    // 任务层级
                    saveValue.put(KEY_TASK_LEVEL, this.getModel().getValue(KEY_TASK_LEVEL));
                    // 当匹配到多个流转路径时是否走多线流转
                    saveValue.put(KEY_CIRCULATE, this.getModel().getValue(KEY_CIRCULATE));

                    // 获取缓存节点表id
                    String confId = this.getPageCache().get(TABLE_NODE_CONF_ID);
                    // The node id comes from the show parameter. When it is absent it becomes "",
                    // so the comparison below still works and an insert stores "" as the node
                    // number.
                    Object itemId = this.getView().getFormShowParameter().getCustomParam("itemId");
                    if (itemId == null) {
                        itemId = "";
                        // 节点id值为空
                        LOGGER.info("ActivityNodeConfigPlugin_itemId is null");
                    }

                    // Ends up holding the row id as a string in both branches; it is returned as
                    // nodeConfId.
                    String savedConfId;

                    // 修改
                    if (StringUtils.isNotBlank(confId) && itemId.equals(this.getPageCache().get(TABLE_NODE_CONF_ITEM))) {
                        // The row is updated only when one was loaded on open and it belongs to
                        // this same node. Example: the cache holds item "A" but itemId is "B", so
                        // a new row is inserted and the row of node A is left unchanged.
                        savedConfId = confId;
                        // The full field map is stored as JSON in fsetting. confId is only cached
                        // as a digit string, so Long.parseLong receives an integer.
                        DB.update(new DBRoute("hmp"),
                                "update " + TABLE_NODE_CONF + " set fsetting = ? where fid = ?",
                                new Object[]{ SerializationUtils.toJsonString(saveValue), Long.parseLong(confId)});
                    } else {
                        // 新增
                        long id = DB.genLongId(TABLE_NODE_CONF);
                        // A new key is generated for the table before the insert, and the node
                        // number is stored with the settings.
                        DB.execute(new DBRoute("hmp"), "insert into " + TABLE_NODE_CONF + "(fid,fnodenumber,fsetting) values(?,?,?)"
                                , new Object[]{id, itemId.toString(), SerializationUtils.toJsonString(saveValue)});
                        savedConfId = String.valueOf(id);
                    }


                    // 保存值
                    Map<String, String> saveValueMap = new HashMap<>(16);
                    // Only the row id travels back to the parent, not the settings themselves.
                    saveValueMap.put(NODE_CONF_ID, savedConfId);
                    // 是否共享
                    saveValueMap.put(IS_HR_SSC, "3".equals(this.getModel().getValue(KEY_TASK_VALUE)) ? "true" : "false");

                    // afterCreateNewData reads this saveValue back from
                    // extAttrValue.taskconfig.saveValue. There it finds nodeConfId and reloads the
                    // row.
                    Map<String, String> returnData = new HashMap<>(16);
                    returnData.put("showValue", showValue);
                    returnData.put("saveValue", SerializationUtils.toJsonString(saveValueMap));

                    this.getView().returnDataToParent(returnData);
                    // The dialog closes right after handing its data to the parent.
                    this.getView().close();
                } else if (HRStringUtils.equals(operationKey, KEY_BTN_CANCEL)) {
                    // propertyChanged sets "1" on any field change, so the confirmation box
                    // appears only after an edit; otherwise cancel closes at once.
                    if (HRStringUtils.equals("1", this.getPageCache().get(KEY_IS_CHANGED))) {
                        this.getView().showConfirm(ResManager.loadKDString("信息发生变化，确认是否取消？", "ActivityNodeConfigPlugin_4",
                                        HRCS_FORMPLUGIN, new Object[0]),
                                MessageBoxOptions.OKCancel,
                                new ConfirmCallBackListener(CALL_BACK_ID_IS_CHANGED, this));
                    } else {
                        this.getView().close();
                    }
                }
            } else if (evt.getSource() instanceof TextEdit) {
                String operationKey = ((TextEdit) evt.getSource()).getKey();
                // Of the text fields, only the theme field reacts to clicks.
                if (!HRStringUtils.equals(KEY_THEME, operationKey)) {
                    return;
                }
                // 获取任务待办
                DynamicObject taskBill = (DynamicObject) this.getModel().getValue(KEY_TASK_BILL);
                // The picker needs the task bill's primary key as its entity number, so a click
                // does nothing until a task bill is chosen. The cast requires that key to be a
                // String.
                if (null != taskBill) {
                    showTheme(this.getPageCache().get(THEME_CACHE_KEY), (String) taskBill.getPkValue());
                }
            }
        } catch (Exception exception) {
            LOGGER.error("error:", exception);
            this.getView().showErrorNotification(ResManager.loadKDString("保存失败。", "ActivityNodeConfigPlugin_5",
                    HRCS_FORMPLUGIN, new Object[0]));
        }
    }

    @Override
    public void afterCreateNewData(EventObject evt) {
        // Runs initProperty first and the saved configuration afterwards, so saved values win over
        // the built-in defaults.
        super.afterCreateNewData(evt);

        try {
            this.initProperty();

            JSONObject jsonObject = (JSONObject) this.getView().getFormShowParameter().getCustomParam(KEY_CALL_BACK);
            // Without a callback object, or without extAttrValue, only the defaults from
            // initProperty remain.
            if (null == jsonObject) {
                return;
            }

            JSONObject extAttrValue = jsonObject.getJSONObject("extAttrValue");
            if (null == extAttrValue) {
                return;
            }

            JSONObject taskConfig = extAttrValue.getJSONObject("taskconfig");
            String saveValue = taskConfig.getString("saveValue");

            // An empty saved value also keeps the defaults.
            if (!HRStringUtils.isNotEmpty(saveValue)) {
                return;
            }

            LOGGER.info("ActivityNodeConfigPlugin.afterCreateNewData_customParam:{}",this.getView().getFormShowParameter().getCustomParams());

            // 判断是数字还是json
            if (Pattern.compile("[0-9]+").matcher(saveValue).matches()) {
                // 从临时表获取key值再dynamic
                DataSet dataSet = DB.queryDataSet("ActivityNodeConfigPlugin_t_hrcs_activitynodeconf_query",
                        new DBRoute("hmp"), "select fsetting,fnodenumber from " + TABLE_NODE_CONF + " where fid = ?",
                        new Object[]{Long.parseLong(saveValue)});

                // fid is the table key, so at most one row matches. Caching the id and the node
                // number lets a later OK update this row instead of inserting a new one.
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    // 存在id
                    this.getPageCache().put(TABLE_NODE_CONF_ID, saveValue);
                    // 存在节点
                    this.getPageCache().put(TABLE_NODE_CONF_ITEM, row.getString(1));
                    // Column 0 is fsetting, so the digit string is replaced by the stored JSON
                    // settings.
                    saveValue = row.getString(0);
                }
                dataSet.close();
            }

            // 转化数据
            // 1 任务内容 2 任务待办 3 主题 4 展示终端 5 pc页面 6 移动页面 7 渠道 8 共享单据集 9 任务层级 10 当匹配到多个流转路径时是否走多线流转
            Map<String, String> saveValueMap = SerializationUtils.fromJsonString(saveValue, Map.class);

            // The parsed map is either the full settings map or the small map returned on OK. In
            // the second case it holds nodeConfId and only points to the row.
            if (!saveValueMap.isEmpty()) {

                if (saveValueMap.containsKey(NODE_CONF_ID)) {
                    String id = saveValueMap.get(NODE_CONF_ID);
                    // 从临时表获取key值再dynamic
                    DataSet dataSet = DB.queryDataSet("ActivityNodeConfigPlugin_t_hrcs_activitynodeconf_query",
                            new DBRoute("hmp"), "select fsetting,fnodenumber from " + TABLE_NODE_CONF + " where fid = ?",
                            new Object[]{Long.parseLong(id)});

                    while (dataSet.hasNext()) {
                        Row row = dataSet.next();
                        // 存在id
                        this.getPageCache().put(TABLE_NODE_CONF_ID, id);
                        // 存在节点
                        this.getPageCache().put(TABLE_NODE_CONF_ITEM, row.getString(1));
                        saveValue = row.getString(0);
                    }
                    dataSet.close();

                    // Re-parses the fetched fsetting so that saveValueMap now holds the full
                    // settings.
                    saveValueMap = SerializationUtils.fromJsonString(saveValue, Map.class);
                }

                HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("bos_entityobject");
                // Looks up the task bill's form id so the page combos are filled before their
                // saved values are set. When no row is found the value is "0", which is not empty,
                // so updatePage queries with "0" instead of clearing the combos.
                String entityId = Optional.ofNullable(serviceHelper.queryOne("dentityid", new QFilter[]{
                        new QFilter("id", "=", saveValueMap.get(KEY_TASK_BILL))
                })).map(it -> it.getString("dentityid")).orElse("0");
                // beginInit puts the model in init mode for the restore, so updatePage and these
                // setValue calls do not run propertyChanged. That keeps isChanged unset and keeps
                // the task bill handler from overwriting the restored pages.
                this.getModel().beginInit();
                this.updatePage(entityId);

                // 任务内容
                this.getModel().setValue(KEY_TASK_VALUE, saveValueMap.get(KEY_TASK_VALUE));
                // 任务待办
                this.getModel().setValue(KEY_TASK_BILL, saveValueMap.get(KEY_TASK_BILL));
                // 主题
                String schemeStr = saveValueMap.get(KEY_THEME);
                try {
                    // A theme is either JSON keyed by language code or plain text. The field shows
                    // the entry for the current language, and the cache keeps the whole string so
                    // OK saves it unchanged.
                    JSONObject schemeJson = JSONObject.parseObject(schemeStr);
                    // If the JSON lacks the current language, getString yields null and the field
                    // stays blank.
                    this.getModel().setValue(KEY_THEME, schemeJson.getString(Lang.get().toString()));
                    this.getPageCache().put(THEME_CACHE_KEY, schemeStr);
                }  catch (Exception exception) {
                    // Text that does not parse as JSON is shown and cached as it is.
                    this.getModel().setValue(KEY_THEME, saveValueMap.get(KEY_THEME));
                    this.getPageCache().put(THEME_CACHE_KEY, saveValueMap.get(KEY_THEME));
                }
                // 展示终端
                this.getModel().setValue(KEY_TERMINAL, saveValueMap.get(KEY_TERMINAL));
                // pc页面
                this.getModel().setValue(KEY_PC_PAGE, saveValueMap.get(KEY_PC_PAGE));
                // 移动页面
                this.getModel().setValue(KEY_MOBILE_PAGE, saveValueMap.get(KEY_MOBILE_PAGE));
                // 渠道
                this.getModel().setValue(KEY_CHANNEL, saveValueMap.get(KEY_CHANNEL));
                // 共享单据集
                this.getModel().setValue(KEY_SSC_BILL, saveValueMap.get(KEY_SSC_BILL));
                // 任务层级
                this.getModel().setValue(KEY_TASK_LEVEL, saveValueMap.get(KEY_TASK_LEVEL));
                // 当匹配到多个流转路径时是否走多线流转
                this.getModel().setValue(KEY_CIRCULATE, saveValueMap.get(KEY_CIRCULATE));
                // Ends init mode; changes made after this point fire propertyChanged again.
                this.getModel().endInit();
            }

        } catch (Exception exception) {
            LOGGER.error("error:", exception);
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        // Any change sets the flag, including changes made by setValue outside init mode, such as
        // those in initProperty or updatePage.
        this.getPageCache().put(KEY_IS_CHANGED, "1");
        // 属性名字
        String propertyName = args.getProperty().getName();
        // A new task bill refills both page combos from its form id; clearing the bill clears
        // them.
        if (HRStringUtils.equals(KEY_TASK_BILL, propertyName)) {
            DynamicObject taskBill = (DynamicObject) this.getModel().getValue(KEY_TASK_BILL);
            if (null != taskBill) {
                // 任务对应表单id,就共享单据集
                String entityId = taskBill.getString("dentityid");
                this.updatePage(entityId);
            } else {
                this.updatePage(null);
            }

        } else if (HRStringUtils.equals(KEY_THEME, propertyName)) {
            // Only an emptied theme clears the cached JSON. A chosen theme reaches the cache
            // through closedCallBack instead.
            ChangeData changeData = args.getChangeSet()[0];
            String newValue = (String) changeData.getNewValue();
            if (HRStringUtils.isEmpty(newValue)) {
                this.getPageCache().put(THEME_CACHE_KEY, "");
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (HRStringUtils.equals(ACTION_ID_THEME, actionId)) {
            // A picker closed without choosing returns null or an empty map, which leaves the
            // theme unchanged.
            Map<String, String> returnData = (Map<String, String>) closedCallBackEvent.getReturnData();
            if (null == returnData || returnData.isEmpty()) {
                return;
            }
            // The picker returns the theme under customSubject, either as language-keyed JSON or
            // as plain text.
            String theme = returnData.get("customSubject");
            try {
                JSONObject schemeJson = JSONObject.parseObject(theme);
                this.getModel().setValue(KEY_THEME, schemeJson.getString(Lang.get().toString()));
            }  catch (Exception exception) {
                this.getModel().setValue(KEY_THEME, theme);
            }
            // Whether or not it parsed, the raw theme is cached, and click saves it under the
            // theme key.
            this.getPageCache().put(THEME_CACHE_KEY, theme);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Only a Yes result closes the dialog; any other result keeps it open with the edits
        // intact.
        if (HRStringUtils.equals(CALL_BACK_ID_IS_CHANGED, callBackId) && messageBoxClosedEvent.getResult() ==
                MessageBoxResult.Yes) {
            // Clears the changed flag before closing.
            this.getPageCache().put(KEY_IS_CHANGED, "0");
            this.getView().close();
        }
    }

    /**
     * 显示主题模板
     *
     * @param value 值
     * @param entityNumber 实体编码
     */
    private void showTheme(String value, String entityNumber) {
        // Opens the theme template form modally, passing the current theme and the entity number.
        // Its result comes back through closedCallBack under ACTION_ID_THEME.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCloseCallBack(new CloseCallBack(this, ACTION_ID_THEME));
        parameter.setFormId("hrcs_actschemetheme");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setHasRight(true);
        parameter.getCustomParams().put("entityNumber", entityNumber);
        parameter.getCustomParams().put("FROM", "MSG");
        parameter.getCustomParams().put("value", value);
        parameter.getCustomParams().put("isIgnoreLicense", Boolean.TRUE);
        this.getView().showForm(parameter);
    }

    private void initProperty() {
        // Fills defaults for a node that has no saved configuration yet, using the activity list
        // passed in customParams.
        JSONArray params = (JSONArray) this.getView().getFormShowParameter().getCustomParam("customParams");
        JSONObject callbackData = (JSONObject) this.getView().getFormShowParameter().getCustomParam(KEY_CALL_BACK);
        LOGGER.info("Got custom params: {} and callbackData: {}.", params, callbackData);
        if (null != params && !params.isEmpty()) {
            // Defaults are set only when the callback object is missing, empty or has no
            // extAttrValue, that is, when nothing has been saved.
            if (null == callbackData || callbackData.isEmpty() || null == callbackData.getJSONObject("extAttrValue")) {
                // Takes the id of any entry flagged builtIn, skipping nulls, or 0 when there is
                // none; 0 skips everything below.
                long activityId = params.stream().filter(Objects::nonNull).<JSONObject>map(it -> (JSONObject) it)
                        .filter(it -> it.getBooleanValue("builtIn")).map(it -> it.getLongValue("id")).findAny()
                        .orElse(0L);
                LOGGER.info("Got activity id: {}.", activityId);
                if (0L != activityId) {
                    HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_activity");
                    // Only the bizobj field is loaded; a missing activity ends initialisation with
                    // just a log line.
                    DynamicObject item = serviceHelper.queryOne("bizobj", activityId);
                    if (null == item) {
                        LOGGER.info("Can not got hrcs_activity by id: {}.", activityId);
                        return;
                    }
                    DynamicObject bizObj = item.getDynamicObject("bizobj");
                    String entityId = bizObj.getString("dentityid");
                    // The activity's business object becomes the default for both the task bill
                    // and the shared bill set, and its form id fills the page combos.
                    this.getModel().setValue(KEY_TASK_BILL, bizObj);
                    this.getModel().setValue(KEY_SSC_BILL, bizObj);
                    this.updatePage(entityId);

                    // Climbs three parent views to reach the workflow designer, so this depends on
                    // the dialog being opened at that depth.
                    IFormView ideFormView = this.getView().getParentView().getParentView().getParentView();
                    AbstractWorkflowDesignerPlugin idePlugin = DesignerModelUtil.getWorkflowDesignerPlugin(ideFormView);
                    GraphModel graphModel = idePlugin.getGraphModel();
                    // Reads the process-level properties of cell node_1 and takes the variables
                    // from its variableGroup.
                    JSONObject processProperties = (JSONObject) JSON.toJSON(graphModel.getCellProperties("node_1"));
                    LOGGER.info("Got process properties: {}.", processProperties);
                    JSONArray variables = processProperties.getJSONObject("variableGroup").getJSONArray("variables");
                    // Uses the default value of the hr_scheme variable, or "" when that variable
                    // is absent.
                    String activitySchemeStr = variables.stream()
                            .filter(it -> HRStringUtils.equals(((JSONObject) it).getString("name"), "hr_scheme"))
                            .<String>map(it -> ((JSONObject) it).getString("defaultvalue")).findAny()
                            .orElse("");
                    // The value is split on "$$" into scheme number and version. Example: "A$$B"
                    // gives ["A","B"]; "" or a value without exactly one separator gives a length
                    // other than 2, and no theme is set.
                    String[] activitySchemeArray = activitySchemeStr.split("\\$\\$");
                    if (activitySchemeArray.length == 2) {
                        LOGGER.info("Got activity scheme number: {} and version: {} and activity id: {}." ,activitySchemeArray[0], activitySchemeArray[1], activityId);
                        DynamicObject activitySchemeItem = ActivitySchemeServiceHelper
                                .getByNumberAndVersionAndActivityId("actschemeentry.tasktheme",
                                        activitySchemeArray[0], activitySchemeArray[1], activityId);
                        // Only the first scheme entry and its first actinfo row supply the theme.
                        if (null != activitySchemeItem && !activitySchemeItem.getDynamicObjectCollection("actschemeentry").isEmpty()) {
                            DynamicObject actSchemeEntry = activitySchemeItem.getDynamicObjectCollection("actschemeentry").get(0);
                            DynamicObjectCollection actInfos = actSchemeEntry.getDynamicObjectCollection("actinfo");
                            if (!actInfos.isEmpty()) {
                                String taskTheme = actInfos.get(0).getString("tasktheme");
                                try {
                                    // Same theme handling as on restore: the current-language text
                                    // is shown and the raw string is cached.
                                    JSONObject schemeJson = JSONObject.parseObject(taskTheme);
                                    this.getModel().setValue(KEY_THEME,
                                            schemeJson.getString(Lang.get().toString()));
                                } catch (Exception exception) {
                                    this.getModel().setValue(KEY_THEME, taskTheme);
                                }
                                this.getPageCache().put(THEME_CACHE_KEY, taskTheme);
                                LOGGER.info("Got theme: {}.", taskTheme);
                            } else {
                                LOGGER.info("Can not got act info.");
                            }
                        } else {
                            LOGGER.info("Can not got theme.");
                        }
                    }
                }
            }
        }
    }

    private void updatePage(String entityId) {
        // An empty id clears both combos and their values, so no page from a previous bill stays
        // selected.
        if (HRStringUtils.isEmpty(entityId)) {
            ((ComboEdit) this.getControl(KEY_PC_PAGE)).setComboItems(new ArrayList<>());
            this.getModel().setValue(KEY_PC_PAGE, null);
            ((ComboEdit) this.getControl(KEY_MOBILE_PAGE)).setComboItems(new ArrayList<>());
            this.getModel().setValue(KEY_MOBILE_PAGE, null);
        } else {
            // Loads the form designs bound to this entity, excluding print models.
            QFilter[] filters = new QFilter[]{
                    new QFilter("basedatafield", "=", entityId),
                    new QFilter("modeltype", "!=", "PrintModel")
            };
            DesignerMetaDao designerMetaDao = new DesignerMetaDao();
            DynamicObject[] items = designerMetaDao.getFormDesignMeta("id,name,number,modeltype", filters);

            // Designs whose modeltype does not start with "Mob" become PC page options, labelled
            // by name with the design id as value.
            List<ComboItem> pcPages = Arrays.stream(items)
                    .filter(it -> !it.getString("modeltype").startsWith("Mob"))
                    .map(it -> new ComboItem(new LocaleString(it.getString("name")), it.getString("id")))
                    .collect(Collectors.toList());
            ((ComboEdit) this.getControl(KEY_PC_PAGE)).setComboItems(pcPages);
            if (!pcPages.isEmpty()) {
                // The first option is preselected, which replaces any earlier page choice; with no
                // options the value is cleared.
                this.getModel().setValue(KEY_PC_PAGE, pcPages.get(0).getValue());
            } else {
                this.getModel().setValue(KEY_PC_PAGE, null);
            }


            // Designs whose modeltype starts with "Mob" become mobile page options in the same
            // way.
            List<ComboItem> mobilePages = Arrays.stream(items)
                    .filter(it -> it.getString("modeltype").startsWith("Mob"))
                    .map(it -> new ComboItem(new LocaleString(it.getString("name")), it.getString("id")))
                    .collect(Collectors.toList());
            ((ComboEdit) this.getControl(KEY_MOBILE_PAGE)).setComboItems(mobilePages);
            if (!mobilePages.isEmpty()) {
                this.getModel().setValue(KEY_MOBILE_PAGE, mobilePages.get(0).getValue());
            } else {
                this.getModel().setValue(KEY_MOBILE_PAGE, null);
            }
        }
        // Refreshes both controls so the new combo items and values reach the client.
        this.getView().updateView(KEY_PC_PAGE);
        this.getView().updateView(KEY_MOBILE_PAGE);
    }

}
