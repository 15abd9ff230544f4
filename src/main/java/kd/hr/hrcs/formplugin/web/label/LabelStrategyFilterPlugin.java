/*
 * Builds a filter dialog at run time from the field list passed in the custom parameter filterMap.
 * Each entry becomes one row: a title with a red asterisk, an "unlimited" checkbox keyed
 * hasfilterN and a generated input control. Three JSON maps are also recorded in the custom
 * parameters: initial values, base entity numbers and each row's control keys.
 * loadCustomControlMetas and beforeBindData both run the generator, the first to send control
 * metadata to the client and the second to build runtime controls and apply the initial values.
 * getEntityType adds model properties for those keys, and propertyChanged disables and clears, or
 * re-enables, a row's input when its checkbox changes.
 */
package kd.hr.hrcs.formplugin.web.label;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.ParseException;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hrcs.bussiness.service.label.LabelService;
import kd.hr.hrcs.bussiness.util.GenFieldUtil;
import kd.hr.hrcs.common.constants.label.LabelConstants;

public class LabelStrategyFilterPlugin extends AbstractFormPlugin implements LabelConstants {
    private static final Log LOGGER = LogFactory.getLog(LabelStrategyFilterPlugin.class);
    private final LabelService labelService = new LabelService();
    /**
     * Key prefix for each row panel. The two names below are custom parameters holding JSON that
     * generateFilterFlex writes and the event handlers read back.
     */
    private static final String KEY_FILTER_FLEX = "filterFlexKey";
    private static final String KEY_VALUE_FILTER = "filterValueMap";
    private static final String KEY_BASE_ENTITY_FILTER = "filterBaseEntityMap";

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        // The event source is the show parameter, so generateFilterFlex also fills its custom
        // parameters here.
        FormShowParameter showParameter = (FormShowParameter) e.getSource();

        List<FlexPanelAp> headApList = generateFilterFlex(showParameter);
        List<Map<String, Object>> items = Lists.newArrayListWithExpectedSize(headApList.size());
        headApList.forEach(ha -> {
            items.add(ha.createControl());
        });

        // 加载设置映射flexpanelap控件
        Map<String, Object> mapHead = Maps.newHashMapWithExpectedSize(2);
        mapHead.put("id", "flexpanelap");
        mapHead.put("items", items);
        e.getItems().add(mapHead);
    }

    @Override
    public void beforeBindData(EventObject e) {
        //传过来的filterMap对象获取过滤项配置
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        // The rows are generated again from the same filterMap, so the runtime controls get the
        // same keys as the metadata sent in loadCustomControlMetas. Indexing them afterwards lets
        // the view find them by key.
        List<FlexPanelAp> flexPanelApList = generateFilterFlex(formShowParameter);
        Container filterPanel = this.getView().getControl("flexpanelap");
        flexPanelApList.forEach(fpa -> {
            filterPanel.getItems().add(fpa.buildRuntimeControl());
        });

        this.getView().createControlIndex(filterPanel.getItems());

        //传过来的filterValueMap对象获取动态控件值
        String filterValueMapStr = (String) formShowParameter.getCustomParam(KEY_VALUE_FILTER);
        Map<String, Object> filterValueMap = SerializationUtils.fromJsonString(filterValueMapStr, Map.class);
        Set<String> noFilterKeySet = Sets.newHashSetWithExpectedSize(filterValueMap.size());
        for (Map.Entry<String, Object> entry : filterValueMap.entrySet()) {
            // A JSON round trip turns the arrays stored by getValue into lists, so they are
            // converted back to arrays before being set.
            Object value = entry.getValue() instanceof List ? ((List<?>) entry.getValue()).toArray() : entry.getValue();
            this.getModel().setValue(entry.getKey(), value);
            //不限字段默认，以及设置值后需禁用控件
            if (entry.getKey().contains("hasfilter") && (boolean) value) {
                noFilterKeySet.add(entry.getKey());
            }
        }

        if (!noFilterKeySet.isEmpty()) {

            // filterPropMap maps each filter field key to its row's control keys, that is, the
            // hasfilterN checkbox and the generated input.
            String customParam = (String) formShowParameter.getCustomParam("filterPropMap");
            Map<String, List<String>> filterPropMap = SerializationUtils.fromJsonString(customParam, Map.class);

            for (Map.Entry<String, List<String>> entry : filterPropMap.entrySet()) {
                //找不限控件key（即noFilterKeySet）
                String noFilterKey = null;
                for (String propKey : entry.getValue()) {
                    if (noFilterKeySet.contains(propKey)) {
                        noFilterKey = propKey;
                        break;
                    }
                }
                if (noFilterKey != null) {
                    // Removing the checkbox key leaves only the input controls to disable, so the
                    // checkbox itself stays usable. The map is a freshly deserialized copy, so the
                    // stored parameter keeps its full lists.
                    entry.getValue().remove(noFilterKey);
                    //禁用其他控件
                    for (String propKey : entry.getValue()) {
                        this.getView().setEnable(false, propKey);
                    }
                }
            }
        }

    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        // Control lookup for the generated fields is handed to GenFieldUtil together with the
        // current view.
        GenFieldUtil.onGetControl(e, this.getView());
    }

    /**
     * Properties are added to a clone of the event's original entity type, not to the original
     * itself. A failed clone is rethrown as a KDException carrying the class name and the message.
     */
    public void getEntityType(GetEntityTypeEventArgs e) {
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType;

        try {
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            throw new KDException(exp, new ErrorCode(LabelStrategyFilterPlugin.class.getSimpleName(), exp.getMessage()));
        }

        registerDynamicProps(newMainType);

        e.setNewEntityType(newMainType);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first change in the set is examined.
        ChangeData changeData = e.getChangeSet()[0];

        //不限字段勾选或取消勾选时处理
        if (name.contains("hasfilter")) {
            boolean newValue = (boolean) changeData.getNewValue();

            String customParam = (String) this.getView().getFormShowParameter().getCustomParam("filterPropMap");
            Map<String, List<String>> filterPropMap = SerializationUtils.fromJsonString(customParam, Map.class);

            // Finds the row whose control keys include the changed checkbox and returns after
            // handling it. The removal below works on a deserialized copy and does not change the
            // stored parameter.
            Iterator<Map.Entry<String, List<String>>> iterator = filterPropMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, List<String>> entry = iterator.next();
                if (entry.getValue().contains(name)) {
                    entry.getValue().remove(name);
                    //勾选后禁用字段，取消勾选后恢复
                    if (newValue) {
                        for (String propKey : entry.getValue()) {
                            this.getView().setEnable(false, propKey);
                            //日期区间要特殊处理
                            if (propKey.contains("daterangefield")) {
                                this.getModel().setValue(propKey + "startdate", null);
                                this.getModel().setValue(propKey + "enddate", null);
                                this.getView().updateView(propKey);
                            } else {
                                this.getModel().setValue(propKey, null);
                            }
                        }
                    } else {
                        for (String propKey : entry.getValue()) {
                            this.getView().setEnable(true, propKey);
                        }
                    }
                    return;
                }
            }
        }
    }

    /**
     * Every control key recorded in filterPropMap, checkbox and input alike, gets the properties
     * GenFieldUtil builds for it, with filterBaseEntityMap passed alongside, so that setValue on
     * those keys has a property to hold the value. This relies on generateFilterFlex having
     * already written both maps into the custom parameters.
     */
    private void registerDynamicProps(MainEntityType newMainType) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String filterPropMapStr = (String) formShowParameter.getCustomParam("filterPropMap");
        String filterBaseEntityMapStr = (String) formShowParameter.getCustomParam(KEY_BASE_ENTITY_FILTER);

        Map<String, List<String>> filterPropMap = SerializationUtils.fromJsonString(filterPropMapStr, Map.class);
        Map<String, String> filterBaseEntityMap = SerializationUtils.fromJsonString(filterBaseEntityMapStr, Map.class);

        for (Map.Entry<String, List<String>> entry : filterPropMap.entrySet()) {
            for (String key : entry.getValue()) {
                List<DynamicProperty> fieldPropertyList = GenFieldUtil.getFieldPropertyList(key, key, filterBaseEntityMap, true);
                for (DynamicProperty property : fieldPropertyList) {
                    newMainType.addProperty(property);
                }
            }
        }
    }

    /**
     * Walks filterMap in order, numbering entries from 0, and that index is the suffix of every
     * key in a row; the third field, for example, yields hasfilter2, labelap2 and panel
     * filterFlexKey2. Each entry supplies its title under name and its initial state under
     * hasfilter and value. The collected values, base entity numbers and control keys are stored
     * as JSON in the custom parameters, replacing earlier copies, because beforeBindData,
     * getEntityType and propertyChanged read them from there.
     */
    private List<FlexPanelAp> generateFilterFlex(FormShowParameter showParameter) {
        Map<String, Object> customParams = showParameter.getCustomParams();
        Map<String, Map<String, Object>> filterMap = SerializationUtils.fromJsonString((String) customParams.get("filterMap"), Map.class);
        Map<String, Object> valueMap = Maps.newLinkedHashMapWithExpectedSize(filterMap.size());
        Map<String, String> baseEntityMap = Maps.newLinkedHashMapWithExpectedSize(filterMap.size());
        List<FlexPanelAp> flexPanelApList = Lists.newArrayListWithExpectedSize(filterMap.size());
        Map<String, Set<String>> fieldKeyPropMap = Maps.newLinkedHashMapWithExpectedSize(filterMap.size());

        int i = 0;
        for (Map.Entry<String, Map<String, Object>> entry : filterMap.entrySet()) {
            String fieldKey = entry.getKey();

            // The bound property decides both the kind of input control and how getValue converts
            // the stored value.
            DynamicProperty property = GenFieldUtil.getBindEntityProperty(fieldKey);

            Set<String> propSet = Sets.newHashSetWithExpectedSize(2);
            Map<String, Object> value = entry.getValue();
            FlexPanelAp flexPanelAp = getFlexPanelAp(property, (String) value.get("name"), baseEntityMap, propSet, i);

            //存放每个过滤字段对应的动态控件key
            fieldKeyPropMap.put(fieldKey, propSet);

            flexPanelApList.add(flexPanelAp);

            Map<String, Object> resultMap = getValue(value, property, i);
            valueMap.putAll(resultMap);

            i++;
        }

        customParams.put(KEY_VALUE_FILTER, SerializationUtils.toJsonString(valueMap));
        customParams.put(KEY_BASE_ENTITY_FILTER, SerializationUtils.toJsonString(baseEntityMap));
        customParams.put("filterPropMap", SerializationUtils.toJsonString(fieldKeyPropMap));

        return flexPanelApList;
    }

    private FlexPanelAp getFlexPanelAp(DynamicProperty property, String displayName, Map<String, String> baseEntityMap, Set<String> propSet, int index) {
        //左侧标题
        LabelAp labelAp = new LabelAp();
        labelAp.setKey("labelap" + index);
        labelAp.setName(new LocaleString(displayName));
        labelAp.setFontSize(14);
        //显示*号
        LabelAp labelAp2 = new LabelAp();
        // The separator keeps the key apart from the title keys of other rows: index 2 gives
        // labelap2_1.
        labelAp2.setKey("labelap" + index + "_1");
        labelAp2.setName(new LocaleString("*"));
        labelAp2.setFontSize(14);
        labelAp2.setForeColor("#fb2323");

        //标题flex面板，实现右对齐
        FlexPanelAp flexPanelApLabel = new FlexPanelAp();
        flexPanelApLabel.setKey("labelflexap" + index);
        // The title panel is a fixed 160px and right-justified, so titles of different lengths end
        // against the checkbox column.
        flexPanelApLabel.setJustifyContent("flex-end");
        flexPanelApLabel.setHeight(new LocaleString("16px"));
        flexPanelApLabel.setWidth(new LocaleString("160px"));
        flexPanelApLabel.setWrap(false);
        flexPanelApLabel.setOverflow("visible");
        flexPanelApLabel.getItems().add(labelAp);
        flexPanelApLabel.getItems().add(labelAp2);

        //生成不限字段
        String allId = "hasfilter" + index;

        CheckBoxField field = new CheckBoxField();
        // The checkbox key hasfilterN is what beforeBindData and propertyChanged look up in
        // filterPropMap, so it has to match the key recorded in propSet.
        field.setKey(allId);
        field.setId(allId);
        field.setName(new LocaleString(ResManager.loadKDString("不限", "LabelStrategyPlugin_12", "hrmp-hrcs-formplugin", new Object[0])));
        field.setShowStyle(2);

        FieldAp fieldAp = new FieldAp();
        fieldAp.setId(allId);
        fieldAp.setKey(allId);
        fieldAp.setName(new LocaleString(ResManager.loadKDString("不限", "LabelStrategyPlugin_12", "hrmp-hrcs-formplugin", new Object[0])));
        fieldAp.setField(field);
        fieldAp.setFireUpdEvt(true);

        Style style = new Style();
        Margin margin = new Margin();
        margin.setLeft("12px");
        margin.setRight("12px");
        margin.setBottom("0px");
        style.setMargin(margin);
        fieldAp.setStyle(style);

        fieldAp.setWidth(new LocaleString("80px"));
        fieldAp.setHeight(new LocaleString("16px"));
        fieldAp.setFontSize(14);

        // This checkbox key and the input key added below together form the row's entry in
        // filterPropMap.
        propSet.add(allId);

        //不限flex面板，实现垂直居中
        FlexPanelAp flexPanelApHasFilter = new FlexPanelAp();
        flexPanelApHasFilter.setKey("flex" + allId);
        flexPanelApHasFilter.setHeight(new LocaleString("30px"));
        flexPanelApHasFilter.setOverflow("visible");
        flexPanelApHasFilter.setAlignContent("center");
        flexPanelApHasFilter.getItems().add(fieldAp);

        //生成动态控件
        FieldAp fieldAp2 = GenFieldUtil.getFieldAp(property, baseEntityMap, index);
        Style style2 = new Style();
        Margin margin2 = new Margin();
        margin2.setBottom("0px");
        style2.setMargin(margin2);
        fieldAp2.setStyle(style2);
        fieldAp2.setFieldStyle(2);

        fieldAp2.setWidth(new LocaleString("460px"));
        fieldAp2.setHeight(new LocaleString("30px"));

        propSet.add(fieldAp2.getKey());

        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey(KEY_FILTER_FLEX + index + index);
        flexPanelAp.setHeight(new LocaleString("46px"));
        flexPanelAp.setOverflow("hidden");
        flexPanelAp.getItems().add(fieldAp2);

        // The outer row panel holds the title panel, the checkbox panel and the input side by
        // side, vertically centred, with a 22px gap below each row.
        FlexPanelAp flexPanelApTop = new FlexPanelAp();
        flexPanelApTop.setKey(KEY_FILTER_FLEX + index);
        flexPanelApTop.setAlignItems("center");
        flexPanelApTop.setOverflow("visible");

        Style styleTop = new Style();
        Margin marginTop = new Margin();
        marginTop.setBottom("22px");
        styleTop.setMargin(marginTop);
        flexPanelApTop.setStyle(styleTop);

        flexPanelApTop.getItems().add(flexPanelApLabel);
        flexPanelApTop.getItems().add(flexPanelApHasFilter);
        flexPanelApTop.getItems().add(fieldAp2);

        return flexPanelApTop;
    }

    /**
     * Turns one filterMap entry's saved state into initial control values keyed by the row index.
     * A true hasfilter sets only hasfilterN. Otherwise the value string is converted by property
     * type, and an entry with no hasfilter key gives an empty map. These key patterns must match
     * the generated controls, or the values set in beforeBindData will not reach them.
     */
    private Map<String, Object> getValue(Map<String, Object> value, DynamicProperty property, int index) {
        Map<String, Object> valueMap = Maps.newHashMapWithExpectedSize(2);
        if (value != null && value.containsKey("hasfilter")) {
            boolean hasFilter = (boolean) value.get("hasfilter");
            String valueStr = (String) value.get("value");
            if (hasFilter) {
                valueMap.put("hasfilter" + index, true);
            } else if (property instanceof BasedataProp || property instanceof MulBasedataProp) {
                String entityNum;
                if (property instanceof BasedataProp) {
                    BasedataProp basedataProp = (BasedataProp) property;
                    entityNum = basedataProp.getBaseEntityId();
                } else {
                    MulBasedataProp mulBasedataProp = (MulBasedataProp) property;
                    entityNum = mulBasedataProp.getBaseEntityId();
                }
                // The comma-separated value, for example "a,b", is split into items that
                // LabelService resolves against the property's base entity. The ids it returns are
                // stored as an array.
                String[] ids = valueStr.split(",");
                List<Object> idList = labelService.getBaseDataIds(ids, entityNum);
                valueMap.put("basedatafield" + index, idList.toArray());
            } else if (property instanceof ComboProp || property instanceof BooleanProp) {
                // Combo and boolean fields both keep the raw value string, unsplit.
                valueMap.put("mulcombofield" + index, valueStr);
            } else if (property instanceof DateTimeProp) {
                // The value is expected to be "start,end", and each half is parsed into its own
                // key. A parse failure is only logged, so if the end date fails, the
                // already-stored start date remains.
                String[] dates = valueStr.split(",");
                try {
                    valueMap.put("daterangefield" + index + "startdate", HRDateTimeUtils.parseDate(dates[0]));
                    valueMap.put("daterangefield" + index + "enddate", HRDateTimeUtils.parseDate(dates[1]));
                } catch (ParseException parseException) {
                    LOGGER.error("LabelStrategyPlugin_parseException:{}", parseException.getMessage());
                }
            }
        }
        return valueMap;
    }
}
