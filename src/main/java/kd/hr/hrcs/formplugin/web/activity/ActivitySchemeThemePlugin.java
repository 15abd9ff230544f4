/*
 * Edits a subject text that can hold a different value for each language, in a modal form. The
 * user picks a language and builds the text by typing or by inserting entity fields and
 * expressions; confirm returns the text for every language to the parent. afterCreateNewData fills
 * the language and field combos and loads the incoming value into a JSON object keyed by locale,
 * which is held in the page cache. propertyChanged and closedCallBack append insertions to the
 * content field. A locale switch saves the current text under the old locale before showing the
 * new one. The page cache also holds the FROM marker, a field-number-to-caption map and a map of
 * expression samples, and later events read all of these back.
 */
package kd.hr.hrcs.formplugin.web.activity;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.inte.api.EnabledLang;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.workflow.design.util.PluginUtil;
import kd.bos.workflow.engine.enumeration.ConditionalRuleType;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hrcs.common.util.ActivityUtil;

/**
 * @description: 主题
 */
@ExcludeFromJacocoGeneratedReport
public class ActivitySchemeThemePlugin extends HRDynamicFormBasePlugin {
    private static final Log log = LogFactory.getLog(ActivitySchemeThemePlugin.class);

    public static final String INSERT_EXPRESSION = "insertexpression";
    public static final String INSERT_FIELD = "insertfield";
    public static final String CONFIRM = "confirm";
    public static final String CANCEL = "cancel";
    /**
     * Page cache and custom parameter key. When it is set, inserted fields and expressions are
     * appended bare, without a caption prefix or a slash separator.
     */
    public static final String FROM = "FROM";
    /**
     * Page cache key for the JSON map from field number to display caption that setFieldComboItems
     * builds.
     */
    public static final String NUMBER_MAP_NAME = "numberMapName";
    /**
     * 主题
     */
    private static final String CONTENT = "content";
    /**
     * Page cache key for the JSON map from expression text to its sample value, which is returned
     * to the parent on confirm.
     */
    public static final String PAGE_CACHE_SAMPLE_MAP = "sampleMap";
    /**
     * 宇宙表达式
     */
    public static final String COSMIC = "cosmic";
    public static final String CUSTOM = "custom";
    public static final String SAMPLE = "sample";
    public static final String EXPRESSION = "expression";
    public static final String ENTITY_NUMBER_BIG = "entityNumber";
    private static final String DELEGATION_STATE = "delegationstate";
    private static final String LOCALE = "locale";
    /**
     * 多语言数据缓存
     */
    private static final String PAGE_CACHE_KEY = "contentCache";

    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        // Only these three buttons are routed to click; field insertion arrives through
        // propertyChanged instead.
        this.addClickListeners(CONFIRM, CANCEL, INSERT_EXPRESSION);
    }

    @Override
    public void click(EventObject evt) {
        // Keys are lowercased before matching so they compare against the lowercase constants.
        String key = ((Control) evt.getSource()).getKey().toLowerCase();
        switch (key) {
            case CANCEL:
                // Both cancel and confirm clear the FROM marker from the page cache before the
                // view closes.
                this.getPageCache().remove(FROM);
                this.getView().close();
                break;
            case CONFIRM:
                this.getPageCache().remove(FROM);
                //填充返回数据
                Map<String, Object> returnData = new HashMap<>();
                // getJSONObjectCache merges the text now shown under the selected locale into the
                // cached per-language JSON, so unsaved edits in the current language are included.
                // For example, cache {"zh_CN":"A"} with locale en_US showing "B" returns
                // {"zh_CN":"A","en_US":"B"}.
                returnData.put("customSubject", getJSONObjectCache((String) this.getModel().getValue(LOCALE)).toJSONString());
                // The sample map is passed as its cached JSON string, or as null if no expression
                // with a sample was inserted.
                returnData.put(SAMPLE, this.getPageCache().get(PAGE_CACHE_SAMPLE_MAP));
                this.getView().returnDataToParent(returnData);
                this.getView().close();
                break;
            case INSERT_EXPRESSION:
                showExpressionForm();
                break;
            default:
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        // 保存 解析 选择表达式
        if (INSERT_EXPRESSION.equals(key)) {
            // The expression form returns a map with expression and prop, where prop is a JSON
            // string carrying name, fullName and sample.
            Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            if (returnData != null
                    && !ActivityUtil.isNullObject(returnData.get(EXPRESSION))
                    && ActivityUtil.isNotEmptyString(returnData.get("prop"))) {

                String propJsonValue = returnData.get("prop").toString();
                Map<String, String> propMap = SerializationUtils.fromJsonString(propJsonValue, Map.class);
                Object content = this.getModel().getValue(CONTENT);
                content = ActivityUtil.isNotEmptyString(content) ? content : "";
                // Expressions are wrapped in braces, so expression a.b becomes {a.b}.
                String expression = "{" + returnData.get(EXPRESSION) + "}";
                // Without FROM and with a property name, the insertion is labelled. fullName is
                // preferred over name, giving for example Applicant：{a.b}.
                if (ActivityUtil.isEmpty(this.getPageCache().get(FROM)) && ActivityUtil.isNotEmpty(propMap.get("name"))) {
                    String propName = ActivityUtil.isEmpty(propMap.get("fullName")) ? propMap.get("name") : propMap.get("fullName");
                    expression = propName + "：" + expression;
                    if (ActivityUtil.isNotEmptyString(propMap.get(SAMPLE))) {
                        // The sample map is rebuilt from its cached JSON each time, extended with
                        // this expression's sample keyed by the bare expression without braces,
                        // and written back, because the page cache stores only strings.
                        Map<String, String> sampleMap = ActivityUtil.isNotEmpty(this.getPageCache().get(PAGE_CACHE_SAMPLE_MAP))
                                ? (Map<String, String>) SerializationUtils.fromJsonString(this.getPageCache().get(PAGE_CACHE_SAMPLE_MAP), Map.class)
                                : new HashMap<>(16);
                        sampleMap.put(returnData.get(EXPRESSION).toString(), propMap.get(SAMPLE));
                        this.getPageCache().put(PAGE_CACHE_SAMPLE_MAP, SerializationUtils.toJsonString(sampleMap));
                    }
                    // A slash separates a labelled insertion from existing text, so existing X
                    // becomes X/Applicant：{a.b}. An empty subject gets no leading slash.
                    if (ActivityUtil.isNotEmptyString(content)) {
                        expression = "/" + expression;
                    }
                }
                content = content + expression;
                // The subject is capped at 200 characters. Anything past that is cut, including
                // the tail of the new insertion.
                if (content.toString().length() > 200) {
                    content = subSequence(content.toString());
                }
                this.getModel().setValue(CONTENT, content);
            }
        }
    }

    private void showExpressionForm() {
        // The expression form's parameters are taken from this form's own custom parameters, so
        // the caller supplies modelJson and entityNumber.
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String comeFrom = (String) showParameter.getCustomParam(FROM);
        Map<String, Object> content = new HashMap<>();
        content.put("bpmnModel", showParameter.getCustomParam("modelJson"));
        content.put("entityNumber", showParameter.getCustomParam("entityNumber"));
        // Rule type defaults to skip. Only when opened from MSG does it change: to EventConfig
        // with eventnumber for cosmic or custom types, or to sequenceFlow otherwise.
        content.put("ruleType", ConditionalRuleType.skip);
        content.put("fromSubjectModelAndApp", "fromSubjectModelAndApp");
        if (ActivityUtil.isNotEmpty(comeFrom) && "MSG".equals(comeFrom)) {
            String type = (String) showParameter.getCustomParam("type");
            if (COSMIC.equals(type) || CUSTOM.equals(type)) {
                content.put("ruleType", "EventConfig");
                content.put("eventnumber", showParameter.getCustomParam("eventnumber"));
            } else {
                content.put("ruleType", ConditionalRuleType.sequenceFlow);
            }
        }
        showForm(INSERT_EXPRESSION, "hrcs_actschemethemeexp", content);
    }

    @Override
    public void afterCreateNewData(EventObject event) {
        // Fills the language combo first, then selects the current session language in it.
        initLocale();
        //设置初始语言
        String locale = Lang.get().toString();
        this.getModel().setValue(LOCALE, locale);

        FormShowParameter parameter = this.getView().getFormShowParameter();
        String entityNumber = (String) parameter.getCustomParam(ENTITY_NUMBER_BIG);
        // FROM is copied into the page cache so later events can check it without reading the show
        // parameter.
        if (ActivityUtil.isNotEmptyString(parameter.getCustomParam(FROM))) {
            this.getPageCache().put(FROM, (String) parameter.getCustomParam(FROM));
        }
        // Without a type, entityNumber is required; if it is missing, the error is logged and
        // setup ends, leaving the content empty. With a type, the field combo is filled only when
        // entityNumber is present.
        if (ActivityUtil.isEmptyString(parameter.getCustomParam("type"))) {
            if (ActivityUtil.isEmptyString(entityNumber)) {
                log.error(String.format("主题参数出错--参数为空！ %s %s", ActivitySchemeThemePlugin.class.getSimpleName(), ENTITY_NUMBER_BIG));
                return;
            }
            // 获取字段信息
            setFieldComboItems(entityNumber);
        } else {
            if (ActivityUtil.isNotEmptyString(entityNumber)) {
                // 获取字段信息
                setFieldComboItems(entityNumber);
            }
        }
        if (ActivityUtil.isNotEmptyString(parameter.getCustomParam("value"))) {
            String valueStr = (String) parameter.getCustomParam("value");
            // The incoming value is normally a JSON object keyed by locale. The current locale's
            // entry is shown and the whole object is cached.
            try {
                JSONObject jsonObject = JSONObject.parseObject(valueStr);
                this.getModel().setValue(CONTENT, jsonObject.getString(locale));
                this.getPageCache().put(PAGE_CACHE_KEY, valueStr);
            } catch (Exception exception) {
                this.getModel().setValue(CONTENT, valueStr);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put(locale, valueStr);
                this.getPageCache().put(PAGE_CACHE_KEY, jsonObject.toJSONString());
            }
        }
    }

    private void initLocale() {
        // Items are keyed by language name with its number as the value; LinkedHashMap keeps the
        // order the service returns.
        List<EnabledLang> langList = InteServiceHelper.getMultiLangEnabledLang();
        Map<String, Object> items = new LinkedHashMap<>(langList.size());
        for (EnabledLang enabledLang : langList) {
            items.put(enabledLang.getName(), enabledLang.getNumber());
        }
        ComboEdit combo = this.getControl(LOCALE);
        PluginUtil.setComboForControl(items, combo);
    }

    /**
     * 获取字段下拉选项
     *
     * @param entityNumber 实体编码
     */
    private void setFieldComboItems(String entityNumber) {
        // Collects the entity's selectable fields. A field qualifies when it has an alias, is an
        // IFieldHandle, sits on the header (no parent name, or a parent named like the entity) and
        // is not multi-basedata. delegationstate is excluded for wf_hitaskinst.
        Map<String, String> numberMapName = new HashMap<>();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        Iterator<IDataEntityProperty> iter = entityType.getAllFields().values().iterator();
        ArrayList<ComboItem> items = new ArrayList();
        ComboItem item;

        while (iter.hasNext()) {
            item = new ComboItem();
            IDataEntityProperty fieldProp = iter.next();
            if (!ActivityUtil.isEmpty(fieldProp.getAlias())
                    && (!entityNumber.equals("wf_hitaskinst") || !DELEGATION_STATE.equals(fieldProp.getName()))
                    && fieldProp instanceof IFieldHandle) {
                if (!ActivityUtil.isNotEmpty(fieldProp.getParent().getName()) || entityNumber.equals(fieldProp.getParent().getName())) {
                    //子单据体过滤
                    //当fieldProp instanceof MulBasedataProp属性冲突
                    if (!(fieldProp instanceof MulBasedataProp)) {
                        // Only fields that are neither basedata nor attachment enter the dropdown
                        // and the number-to-caption map used to label insertions.
                        if (!(fieldProp instanceof BasedataProp) && !(fieldProp instanceof AttachmentProp)) {
                            item.setValue(fieldProp.getName());
                            item.setCaption(((IFieldHandle) fieldProp).getDisplayName());
                            //多语言表单字段 显示为多语言的
                            numberMapName.put(item.getValue(), item.getCaption().toString());
                            items.add(item);
                        }
                    }
                }
            }
        }
        ComboEdit fieldCombo = this.getControl(INSERT_FIELD);
        // The caption map is cached as JSON so that propertyChanged can label inserted fields.
        this.getPageCache().put(NUMBER_MAP_NAME, SerializationUtils.toJsonString(numberMapName));
        fieldCombo.setComboItems(items);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs event) {
        {
            String propertyName = event.getProperty().getName().toLowerCase();
            //选择要插入的字段
            if (INSERT_FIELD.endsWith(propertyName)) {
                // The selected field number is inserted as {number}. Without FROM it is labelled
                // with its cached caption and slash-separated like expressions, so X becomes
                // X/Name：{name}.
                Object fieldObj = this.getModel().getValue(INSERT_FIELD);
                if (ActivityUtil.isNotEmptyString(fieldObj)) {
                    Object content = this.getModel().getValue(CONTENT);
                    content = ActivityUtil.isNotEmptyString(content) ? content : "";
                    String fieldValue = "{" + fieldObj + "}";
                    if (ActivityUtil.isEmpty(this.getPageCache().get(FROM))) {
                        String numberMapNameStr = this.getPageCache().get(NUMBER_MAP_NAME);
                        // 从单据插入
                        if (ActivityUtil.isNotEmpty(numberMapNameStr)) {
                            Map<String, String> numberMapName = SerializationUtils.fromJsonString(numberMapNameStr, Map.class);
                            String name = numberMapName.get(fieldObj);
                            fieldValue = name + "：" + fieldValue;
                        }
                        if (ActivityUtil.isNotEmptyString(content)) {
                            fieldValue = "/" + fieldValue;
                        }
                    }
                    content = content + fieldValue;
                    // The same 200-character cap applies as for expressions.
                    if (content.toString().length() > 200) {
                        content = subSequence(content.toString()).toString();
                    }
                    this.getModel().setValue(CONTENT, content);
                }
            } else if (LOCALE.equals(propertyName)) {
                // Locale switch: the old and new values come from the first change set entry, and
                // blank or unchanged values are ignored.
                String newLocale = (String) event.getChangeSet()[0].getNewValue();
                String oldLocale = (String) event.getChangeSet()[0].getOldValue();
                if (StringUtils.isNotBlank(oldLocale) && StringUtils.isNotBlank(newLocale) && !newLocale.equals(oldLocale)) {
                    // 清空插入字段
                    this.getModel().setValue(INSERT_FIELD, null);

                    // At this point the displayed text still belongs to the old locale. It is
                    // saved under oldLocale, then the new locale's text replaces it, or null if
                    // there is none yet. For example, switching zh_CN to en_US with cache
                    // {"en_US":"B"} stores the zh_CN text and shows B.
                    JSONObject dataObj = getJSONObjectCache(oldLocale);
                    this.getModel().setValue(CONTENT, dataObj.getString(newLocale));
                    this.getPageCache().put(PAGE_CACHE_KEY, dataObj.toJSONString());
                }
            }
        }
    }


    /**
     * 获取缓存
     *
     * @param oldLocale 旧的语言
     */
    private JSONObject getJSONObjectCache(String oldLocale) {
        // Returns a fresh parse of the cached JSON, or an empty object, with oldLocale set to the
        // current content. It does not write the cache; callers do.
        String contentStr = (String) this.getModel().getValue(CONTENT);
        String contentCache = this.getPageCache().get(PAGE_CACHE_KEY);
        JSONObject dataObj;
        if (StringUtils.isNotBlank(contentCache)) {
            dataObj = JSONObject.parseObject(contentCache);
        } else {
            dataObj = new JSONObject();
        }
        dataObj.put(oldLocale, contentStr);
        return dataObj;
    }

    /**
     * 弹出form表单
     *
     * @param key    回调标识
     * @param formId 表单标识
     * @param params 自定义参数
     */
    public void showForm(String key, String formId, Map<String, Object> params) {
        FormShowParameter parameter = new FormShowParameter();
        // The key becomes the close callback's action id, which closedCallBack matches against
        // INSERT_EXPRESSION.
        parameter.setCloseCallBack(new CloseCallBack(this, key));
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParams(params);
        parameter.setHasRight(true);
        parameter.getCustomParams().put("isIgnoreLicense", Boolean.TRUE);
        this.getView().showForm(parameter);
    }

    /**
     * @param content 主题截取
     * @return java.lang.CharSequence 返回截取后的结果
     * @description 截取数据
     */
    private CharSequence subSequence(String content) {
        // Callers pass only strings longer than 200 characters, so the fixed end index is always
        // in range.
        return content.subSequence(0, 200);
    }

}
