/*
 * Stand-in for the form platform: a map-backed data entity. A reference field holds the referenced
 * DynamicObject, or its id until it is read, when the stand-in store resolves it; a dotted path
 * reads through references, unless the object holds it as a key (a query's flat row).
 */
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.runner.Store;

public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private DynamicObject parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObject getParent() {
        return parent;
    }

    void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    public Map<String, Object> values() {
        return values;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || type.getProperty(name) != null;
    }

    public Object get(String path) {
        int dot = path.indexOf('.');
        if (dot < 0 || values.containsKey(path)) {
            return getOwn(path);
        }
        Object head = getOwn(path.substring(0, dot));
        if (head instanceof DynamicObject) {
            return ((DynamicObject) head).get(path.substring(dot + 1));
        }
        return null;
    }

    private Object getOwn(String name) {
        Object value = values.get(name);
        DynamicProperty prop = type.getProperty(name);
        if (prop == null) {
            return value;
        }
        if ("entry".equals(prop.getType()) && !(value instanceof DynamicObjectCollection)) {
            DynamicObjectCollection rows = new DynamicObjectCollection(prop.getEntryType(), this);
            values.put(name, rows);
            return rows;
        }
        if ("mulref".equals(prop.getType()) && !(value instanceof DynamicObjectCollection)) {
            DynamicObjectCollection rows = ((kd.bos.entity.property.MulBasedataProp) prop).toCollection(value == null ? java.util.List.of() : value);
            values.put(name, rows);
            return rows;
        }
        if ("ref".equals(prop.getType()) && value != null && !(value instanceof DynamicObject)) {
            DynamicObject ref = Store.get().find(prop.getRefEntity(), value);
            values.put(name, ref);
            return ref;
        }
        return value;
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public String getString(String path) {
        Object v = get(path);
        return v == null ? null : v.toString();
    }

    public long getLong(String path) {
        Object v = get(path);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null || "".equals(v)) {
            return 0L;
        }
        return v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString());
    }

    public int getInt(String path) {
        return (int) getLong(path);
    }

    public boolean getBoolean(String path) {
        Object v = get(path);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public Date getDate(String path) {
        return (Date) get(path);
    }

    public DynamicObject getDynamicObject(String path) {
        return (DynamicObject) get(path);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String path) {
        return (DynamicObjectCollection) get(path);
    }

    public ILocaleString getLocaleString(String path) {
        Object v = get(path);
        return v instanceof ILocaleString ? (ILocaleString) v : new LocaleString(v == null ? null : v.toString());
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
