/* Stand-in for the form platform: JSON serialization of objects, handed on to fastjson. */
package kd.bos.dataentity.serialization;

import java.util.List;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {
    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj);
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }

    public static <T> List<T> fromJsonStringToList(String json, Class<T> type) {
        return JSON.parseArray(json, type);
    }
}
