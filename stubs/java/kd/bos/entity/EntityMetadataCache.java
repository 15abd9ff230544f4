/*
 * Stand-in for the form platform: entity metadata from resources entities/<name>.json, in the form
 * {"fields": {"name": "text", "group": {"ref": "perm_rolegroup"}}, "entries": {"entryentity": {"fields": {...}}}}.
 * A field type is text, varchar, long, bigint, integer, date, number, checkbox, combo or multilang;
 * a combo field may list its items as {"type": "combo", "items": {"1": "Name"}};
 * a field written as {"type": "text", "caption": "Name"} (or {"ref": ..., "caption": ...}) has a
 * caption; {"mulref": "bos_org"} refers to several rows (each row's fbasedataid holds one).
 * Any property not listed is a plain value.
 */
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.VarcharProp;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> CACHE = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String name) {
        return CACHE.computeIfAbsent(name, n -> {
            MainEntityType type = new MainEntityType(n);
            JSONObject json = readJson("entities/" + n + ".json");
            if (json != null) {
                addProperties(type, json);
            }
            if (type.getProperty("id") == null) {
                // every entity has its id, a long unless its metadata says otherwise
                type.registerProperty(new LongProp("id"));
            }
            return type;
        });
    }

    public static boolean exists(String name) {
        return EntityMetadataCache.class.getClassLoader().getResource("entities/" + name + ".json") != null;
    }

    public static JSONObject readJson(String resource) {
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream(resource)) {
            return in == null ? null : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(resource, e);
        }
    }

    private static DynamicProperty property(String name, String type) {
        switch (type) {
            case "text":
                return new TextProp(name);
            case "varchar":
                return new VarcharProp(name);
            case "long":
                return new LongProp(name);
            case "bigint":
                return new BigIntProp(name);
            case "checkbox":
                return new kd.bos.entity.property.BooleanProp(name);
            case "date":
                return new kd.bos.entity.property.DateTimeProp(name);
            case "combo":
                return new ComboProp(name, null);
            default:
                return new FieldProp(name, type, null);
        }
    }

    /** Adds the "fields" and "entries" of a metadata JSON to a type. */
    public static void addProperties(DynamicObjectType type, JSONObject json) {
        JSONObject fields = json.getJSONObject("fields");
        if (fields != null) {
            for (Map.Entry<String, Object> f : fields.entrySet()) {
                JSONObject def = f.getValue() instanceof JSONObject ? (JSONObject) f.getValue() : null;
                DynamicProperty prop = def == null ? property(f.getKey(), String.valueOf(f.getValue()))
                        : def.containsKey("ref") ? new BasedataProp(f.getKey(), def.getString("ref"))
                        : def.containsKey("mulref") ? new kd.bos.entity.property.MulBasedataProp(f.getKey(), def.getString("mulref"))
                        : def.containsKey("items") ? new ComboProp(f.getKey(), def.getJSONObject("items"))
                        : property(f.getKey(), def.getString("type"));
                prop.setDisplayName(def == null ? null : def.getString("caption"));
                type.registerProperty(prop);
            }
        }
        JSONObject entries = json.getJSONObject("entries");
        if (entries != null) {
            for (Map.Entry<String, Object> e : entries.entrySet()) {
                DynamicObjectType entryType = new DynamicObjectType(e.getKey());
                addProperties(entryType, (JSONObject) e.getValue());
                type.registerProperty(new EntryProp(e.getKey(), entryType));
            }
        }
    }
}
