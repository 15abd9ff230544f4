/*
 * Stand-in host: the data model of a form over one DynamicObject of the form's type. Setting a
 * value outside beginInit/endInit raises propertyChanged on the plug-ins when the value changes.
 */
package kd.bos.runner;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.IFormPlugin;

public class DataModel extends AbstractFormDataModel {
    private final FormView view;
    private final DynamicObjectType type;
    private DynamicObject data;
    private int initDepth;
    private boolean changed;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final Map<String, Object> contextVariables = new HashMap<>();
    private final java.util.Set<String> changedKeys = new java.util.LinkedHashSet<>();

    public DataModel(FormView view, DynamicObjectType type) {
        this.view = view;
        this.type = type;
        this.data = new DynamicObject(type);
    }

    @Override
    public void createNewData() {
        data = new DynamicObject(type);
        // a form's "defaults" ({"field": value}) are the default values of its fields
        com.alibaba.fastjson.JSONObject defaults = view.getMeta().getJSONObject("defaults");
        if (defaults != null) {
            defaults.forEach((key, value) -> data.set(key, convert(type.getProperty(key), value)));
        }
    }

    /** Loads a stored row into the model. */
    public void load(DynamicObject row) {
        data = new DynamicObject(type);
        data.values().putAll(row.values());
        joined(stored -> joinedFields(stored).forEach(k -> data.set(k, stored.get(k))));
    }

    /**
     * Saves the form's fields that the entity its metadata names as "joined" holds under the
     * record's id (a role's HR record beside the platform's): the form sees the two as one record.
     */
    public void saveJoined() {
        joined(stored -> {
            joinedFields(stored).forEach(k -> stored.set(k, data.get(k)));
            Store.get().save(stored);
        });
    }

    private void joined(java.util.function.Consumer<DynamicObject> action) {
        String joined = view.getMeta().getString("joined");
        if (joined != null) {
            action.accept(Store.get().find(joined, data.getPkValue()));
        }
    }

    private java.util.stream.Stream<String> joinedFields(DynamicObject stored) {
        return stored.getDynamicObjectType().getPropertyMap().keySet().stream().filter(k -> type.getProperty(k) != null);
    }

    /** The entry that holds a field, or null for a field of the header. */
    public String entryOf(String field) {
        if (type.getProperty(field) != null) {
            return null;
        }
        for (DynamicProperty p : type.getPropertyMap().values()) {
            if ("entry".equals(p.getType()) && p.getEntryType().getProperty(field) != null) {
                return p.getName();
            }
        }
        return null;
    }

    /** The property of a header or entry field. */
    public DynamicProperty findProperty(String field) {
        String entry = entryOf(field);
        return entry == null ? type.getProperty(field) : type.getProperty(entry).getEntryType().getProperty(field);
    }

    private DynamicObject target(String key, int row) {
        String entry = entryOf(key);
        if (entry == null) {
            return data;
        }
        int index = row < 0 ? getEntryCurrentRowIndex(entry) : row;
        DynamicObjectCollection rows = getEntryEntity(entry);
        return index >= 0 && index < rows.size() ? rows.get(index) : null;
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1);
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject target = target(key, row);
        return target == null ? null : target.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject target = target(key, row);
        if (target == null) {
            return;
        }
        DynamicProperty prop = target.getDynamicObjectType().getProperty(key);
        Object newValue = convert(prop, value);
        Object oldValue = target.get(key);
        target.set(key, newValue);
        changed = true;
        if (initDepth == 0 && !Values.same(oldValue, newValue)) {
            changedKeys.add(key);
            int index = row < 0 && entryOf(key) != null ? getEntryCurrentRowIndex(entryOf(key)) : Math.max(row, 0);
            PropertyChangedArgs e = new PropertyChangedArgs(this, prop == null ? new DynamicProperty(key, "text", null, null) : prop,
                    new ChangeData[]{new ChangeData(index, target, changeValue(prop, key, oldValue, newValue),
                            changeValue(prop, key, newValue, oldValue))});
            for (IFormPlugin p : view.getPlugins()) {
                p.propertyChanged(e);
            }
        }
    }

    /**
     * The value a change event carries: a multi-language field's as one row a language (localeid and
     * the field's text), the rows of the old and the new value in the same language order.
     */
    private static Object changeValue(DynamicProperty prop, String key, Object value, Object other) {
        if (prop == null || !"multilang".equals(prop.getType())) {
            return value;
        }
        java.util.TreeSet<String> langs = new java.util.TreeSet<>();
        for (Object v : new Object[] {value, other}) {
            if (v instanceof Map) {
                ((Map<?, ?>) v).keySet().forEach(lang -> langs.add(String.valueOf(lang)));
            }
        }
        DynamicObjectType rowType = new DynamicObjectType(key + "_l");
        LocaleDynamicObjectCollection rows = new LocaleDynamicObjectCollection(rowType, null);
        for (String lang : langs) {
            DynamicObject row = new DynamicObject(rowType);
            row.set("localeid", lang);
            row.set(key, value instanceof Map ? ((Map<?, ?>) value).get(lang) : null);
            rows.add(row);
        }
        return rows;
    }

    private static Object convert(DynamicProperty prop, Object value) {
        if (prop != null && "multilang".equals(prop.getType()) && !(value instanceof ILocaleString)) {
            return value == null ? new OrmLocaleValue() : new OrmLocaleValue(value.toString());
        }
        if (prop == null || value == null) {
            return value;
        }
        String text = value instanceof String ? (String) value : null;
        switch (prop.getType()) {
            case "ref":
                if (value instanceof DynamicObject) {
                    return value;
                }
                return "".equals(text) || Long.valueOf(0L).equals(Store.normId(value)) ? null : Store.get().find(prop.getRefEntity(), value);
            case "mulref":
                return ((kd.bos.entity.property.MulBasedataProp) prop).toCollection(value);
            case "date":
                if (value instanceof Number) {
                    return new java.util.Date(((Number) value).longValue());
                }
                return text == null ? value : (text.isEmpty() ? null : Values.parseDate(text));
            case "checkbox":
                return text == null ? value : Boolean.valueOf("1".equals(text) || "true".equalsIgnoreCase(text));
            case "number":
                return text == null ? value : (text.isEmpty() ? null : new BigDecimal(text));
            case "long":
                if (value instanceof Number) {
                    return ((Number) value).longValue();
                }
                return text == null ? value : (text.isEmpty() ? null : Long.valueOf(text));
            case "text":
                return value instanceof Number ? value.toString() : value;
            default:
                return value;
        }
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    /**
     * includeEntry is ignored in this stub and the same object comes back either way, because
     * every entry row is always held in data; on the platform, true asks for the entry rows to be
     * loaded as well.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return type;
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(entryKey);
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, getEntryRowCount(entryKey) > 0 ? 0 : -1);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return rows == null ? 0 : rows.size();
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        return getEntryEntity(entryKey).get(row);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        getEntryEntity(entryKey).addNew();
        int row = getEntryRowCount(entryKey) - 1;
        currentRows.put(entryKey, row);
        renumber(entryKey);
        return row;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        int[] rows = batchCreateNewEntryRow(entryKey, setter.getRows().size());
        beginInit();
        for (int i = 0; i < rows.length; i++) {
            for (int f = 0; f < setter.getFields().length; f++) {
                setValue(setter.getFields()[f], setter.getRows().get(i)[f], rows[i]);
            }
        }
        endInit();
        return rows;
    }

    @Override
    public int insertEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.add(Math.min(row, rows.size()), new DynamicObject(rows.getDynamicObjectType()));
        renumber(entryKey);
        return row;
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        getEntryEntity(entryKey).remove(row);
        currentRows.remove(entryKey);
        renumber(entryKey);
    }

    /** Entry rows carry their 1-based position in seq, as the platform keeps it. */
    private void renumber(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        int[] sorted = rows.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            deleteEntryRow(entryKey, sorted[i]);
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.changed = changed;
        if (!changed) {
            changedKeys.clear();
        }
    }

    @Override
    public String getChangeDesc() {
        return String.join(", ", changedKeys);
    }

    @Override
    public boolean getDataChanged() {
        return changed;
    }

    /**
     * Does nothing in this stub, because the model's data lives only in this object; on the
     * platform, this writes the model's data back to the page cache.
     */
    @Override
    public void updateCache() {
    }

    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
    }

    @Override
    public void putContextVariable(String key, Object value) {
        contextVariables.put(key, value);
    }
}
