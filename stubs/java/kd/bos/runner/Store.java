/*
 * Stand-in for the form platform's data store: one in-memory store, entity number to rows, behind
 * the platform's and the HR base platform's service helpers. Rows are kept as copies whose
 * reference fields hold the referenced id; reading a reference resolves it here.
 */
package kd.bos.runner;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class Store {
    private static Store current = new Store();
    private final Map<String, Map<Object, DynamicObject>> tables = new LinkedHashMap<>();
    private long nextId = 1_000_001L;

    public static Store get() {
        return current;
    }

    public static void reset() {
        current = new Store();
    }

    public synchronized long genId() {
        return nextId++;
    }

    private Map<Object, DynamicObject> table(String entity) {
        return tables.computeIfAbsent(entity, e -> new LinkedHashMap<>());
    }

    public static Object normId(Object id) {
        if (id instanceof DynamicObject) {
            id = ((DynamicObject) id).getPkValue();
        }
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        if (id instanceof String && ((String) id).matches("-?\\d{1,18}")) {
            return Long.parseLong((String) id);
        }
        return id;
    }

    /** The stored row with this id, as a copy; a dangling reference gives a row holding only its id. */
    public DynamicObject find(String entity, Object id) {
        DynamicObject row = table(entity).get(normId(id));
        if (row != null) {
            return copy(row, row.getDynamicObjectType());
        }
        DynamicObject ref = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        ref.set("id", normId(id));
        return ref;
    }

    public boolean exists(String entity, Object id) {
        return table(entity).containsKey(normId(id));
    }

    public List<DynamicObject> query(String entity, QFilter... filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject row : new ArrayList<>(table(entity).values())) {
            DynamicObject obj = copy(row, row.getDynamicObjectType());
            if (QFilter.matchesAll(obj, filters)) {
                result.add(obj);
            }
        }
        return result;
    }

    public DynamicObject save(DynamicObject obj) {
        Object id = normId(obj.getPkValue());
        if (id == null || Long.valueOf(0L).equals(id)) {
            id = genId();
        }
        obj.set("id", id);
        table(obj.getDynamicObjectType().getName()).put(id, copy(obj, obj.getDynamicObjectType()));
        return obj;
    }

    public int delete(String entity, Object id) {
        return table(entity).remove(normId(id)) == null ? 0 : 1;
    }

    private static DynamicObject copy(DynamicObject src, DynamicObjectType type) {
        DynamicObject dst = new DynamicObject(type);
        for (Map.Entry<String, Object> e : src.values().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = dst.getDynamicObjectCollection(e.getKey());
                if (rows == null) {
                    rows = new DynamicObjectCollection(((DynamicObjectCollection) v).getDynamicObjectType(), dst);
                    dst.set(e.getKey(), rows);
                }
                for (DynamicObject r : (DynamicObjectCollection) v) {
                    rows.add(copy(r, r.getDynamicObjectType()));
                }
            } else if (type.getProperty(e.getKey()) != null && "ref".equals(type.getProperty(e.getKey()).getType())) {
                dst.set(e.getKey(), normId(v));
            } else {
                dst.set(e.getKey(), v);
            }
        }
        return dst;
    }

    /** A row of an entity from a script's JSON: entries are arrays of objects, dates are yyyy-MM-dd strings. */
    public static DynamicObject fromJson(DynamicObjectType type, JSONObject json) {
        DynamicObject obj = new DynamicObject(type);
        for (Map.Entry<String, Object> e : json.entrySet()) {
            DynamicProperty prop = type.getProperty(e.getKey());
            Object v = e.getValue();
            if (v instanceof JSONArray && prop != null && "entry".equals(prop.getType())) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(e.getKey());
                for (Object r : (JSONArray) v) {
                    rows.add(fromJson(prop.getEntryType(), (JSONObject) r));
                }
                continue;
            }
            if (prop != null && "multilang".equals(prop.getType())) {
                OrmLocaleValue text = new OrmLocaleValue();
                if (v instanceof JSONObject) {
                    ((JSONObject) v).forEach((lang, t) -> text.put(lang, String.valueOf(t)));
                } else if (v != null) {
                    text.setLocaleValue(v.toString());
                }
                v = text;
            } else if (prop != null && "date".equals(prop.getType()) && v instanceof String) {
                v = Values.parseDate((String) v);
            } else if (v instanceof Integer) {
                v = ((Integer) v).longValue();
            } else if (v instanceof Date || v instanceof JSONObject || v instanceof JSONArray) {
                v = v instanceof JSONObject ? v.toString() : v;
            }
            obj.set(e.getKey(), v);
        }
        return obj;
    }

    public Map<String, Map<Object, DynamicObject>> tables() {
        return tables;
    }
}
