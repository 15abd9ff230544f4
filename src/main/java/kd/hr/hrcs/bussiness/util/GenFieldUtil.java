package kd.hr.hrcs.bussiness.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.metadata.entity.commonfield.DateRangeField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.MulBasedataField;
import kd.bos.metadata.entity.commonfield.MulComboField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.control.FieldAp;

/**
 * Description:动态字段工具：按绑定实体的字段生成过滤控件（后缀为行号）及其模型属性
 */
public class GenFieldUtil {

    private static final String HAS_FILTER = "hasfilter";

    private static final String BASEDATA_FIELD = "basedatafield";

    private static final String MULCOMBO_FIELD = "mulcombofield";

    private static final String DATERANGE_FIELD = "daterangefield";

    private static final String TEXT_FIELD = "textfield";

    private static final Pattern GEN_FIELD_KEY = Pattern.compile("(" + HAS_FILTER + "|" + BASEDATA_FIELD + "|" + MULCOMBO_FIELD
            + "|" + DATERANGE_FIELD + "|" + TEXT_FIELD + ")\\d+");

    private GenFieldUtil() {
    }

    /**
     * The property a filter field key names: "entity.field", a field of that entity's metadata; null
     * when the entity has no such field.
     */
    public static DynamicProperty getBindEntityProperty(String fieldKey) {
        int dot = fieldKey.indexOf('.');
        return EntityMetadataCache.getDataEntityType(fieldKey.substring(0, dot)).getProperty(fieldKey.substring(dot + 1));
    }

    /**
     * The input of filter row index for a bound property: base data gives a multi-select of its base
     * entity (basedatafieldN, its entity recorded in baseEntityMap), a combo or checkbox a multi-value
     * combo (mulcombofieldN), a date a date range (daterangefieldN), anything else a text
     * (textfieldN).
     */
    public static FieldAp getFieldAp(DynamicProperty property, Map<String, String> baseEntityMap, int index) {
        Field field;
        String key;
        if (property instanceof BasedataProp || property instanceof MulBasedataProp) {
            key = BASEDATA_FIELD + index;
            MulBasedataField basedataField = new MulBasedataField();
            basedataField.setBaseEntityId(property.getRefEntity());
            baseEntityMap.put(key, property.getRefEntity());
            field = basedataField;
        } else if (property instanceof ComboProp || property instanceof BooleanProp) {
            key = MULCOMBO_FIELD + index;
            field = new MulComboField();
        } else if (property instanceof DateTimeProp) {
            key = DATERANGE_FIELD + index;
            field = new DateRangeField();
        } else {
            key = TEXT_FIELD + index;
            field = new TextField();
        }
        field.setKey(key);
        field.setId(key);
        FieldAp fieldAp = new FieldAp();
        fieldAp.setKey(key);
        fieldAp.setId(key);
        fieldAp.setField(field);
        return fieldAp;
    }

    /**
     * The model properties of a generated control, named after name: a checkbox for hasfilterN,
     * base data of the entity baseEntityMap records for basedatafieldN (several rows when multiple),
     * a start and an end date for daterangefieldN, a text otherwise.
     */
    public static List<DynamicProperty> getFieldPropertyList(String key, String name, Map<String, String> baseEntityMap,
            boolean multiple) {
        List<DynamicProperty> properties = new ArrayList<>(2);
        if (key.startsWith(HAS_FILTER)) {
            properties.add(new BooleanProp(name));
        } else if (key.startsWith(BASEDATA_FIELD)) {
            properties.add(multiple ? new MulBasedataProp(name, baseEntityMap.get(key)) : new BasedataProp(name, baseEntityMap.get(key)));
        } else if (key.startsWith(DATERANGE_FIELD)) {
            properties.add(new DateTimeProp(name + "startdate"));
            properties.add(new DateTimeProp(name + "enddate"));
        } else {
            properties.add(new TextProp(name));
        }
        return properties;
    }

    /** A generated field's control, built at run time, is bound to the view when it is looked up. */
    public static void onGetControl(OnGetControlArgs e, IFormView view) {
        Control control = e.getControl();
        if (control != null && control.getView() == null && GEN_FIELD_KEY.matcher(e.getKey()).matches()) {
            control.setView(view);
        }
    }
}
