/*
 * Stand-in for the form platform: entity metadata from resources entities/<name>.json, in the form
 * {"fields": {"name": "text", "group": {"ref": "perm_rolegroup"}}, "entries": {"entryentity": {"fields": {...}}}}.
 * A field type is text, date, number, checkbox or combo; any property not listed is a plain value.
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

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> CACHE = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String name) {
        return CACHE.computeIfAbsent(name, n -> {
            MainEntityType type = new MainEntityType(n);
            JSONObject json = readJson("entities/" + n + ".json");
            if (json != null) {
                addProperties(type, json);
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

    /** Adds the "fields" and "entries" of a metadata JSON to a type. */
    public static void addProperties(DynamicObjectType type, JSONObject json) {
        JSONObject fields = json.getJSONObject("fields");
        if (fields != null) {
            for (Map.Entry<String, Object> f : fields.entrySet()) {
                DynamicProperty prop;
                if (f.getValue() instanceof JSONObject) {
                    prop = new DynamicProperty(f.getKey(), "ref", ((JSONObject) f.getValue()).getString("ref"), null);
                } else {
                    prop = new DynamicProperty(f.getKey(), String.valueOf(f.getValue()), null, null);
                }
                type.registerProperty(prop);
            }
        }
        JSONObject entries = json.getJSONObject("entries");
        if (entries != null) {
            for (Map.Entry<String, Object> e : entries.entrySet()) {
                DynamicObjectType entryType = new DynamicObjectType(e.getKey());
                addProperties(entryType, (JSONObject) e.getValue());
                type.registerProperty(new DynamicProperty(e.getKey(), "entry", null, entryType));
            }
        }
    }
}
