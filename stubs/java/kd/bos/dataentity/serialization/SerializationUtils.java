/*
 * Stand-in for the form platform: JSON serialization of objects, handed on to fastjson. Maps and
 * lists come back as LinkedHashMap (in the text's order) and ArrayList, as the platform's callers cast them.
 */
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializeConfig;

import kd.bos.dataentity.entity.DynamicObject;

public class SerializationUtils {
    /** A data entity is written as its properties. */
    private static final SerializeConfig CONFIG = new SerializeConfig();

    static {
        CONFIG.put(DynamicObject.class, (serializer, object, fieldName, fieldType, features) -> serializer.write(((DynamicObject) object).values()));
    }

    /** Standard JSON: map keys are written as strings. */
    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj, CONFIG, com.alibaba.fastjson.serializer.SerializerFeature.WriteNonStringKeyAsString);
    }

    @SuppressWarnings("unchecked")
    public static <T> T fromJsonString(String json, Class<T> type) {
        return (T) plain(JSON.parseObject(json, type, Feature.OrderedField));
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> fromJsonStringToList(String json, Class<T> type) {
        return (List<T>) plain(JSON.parseArray(json, type));
    }

    private static Object plain(Object value) {
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> map.put(String.valueOf(k), plain(v)));
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            ((List<?>) value).forEach(v -> list.add(plain(v)));
            return list;
        }
        return value;
    }
}
