package kd.hr.hrcs.bussiness.util;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import kd.hr.hrcs.bussiness.md.UserRoleFieldPermInfo;

/**
 * Description:字段权限的 JSON 转换
 */
public class FieldPermInfoJsonUtil {

    /** The field permissions of a JSON object keyed by appId@entityNumber. */
    public static Map<String, UserRoleFieldPermInfo> fromJsonStr(String json) {
        return JSON.parseObject(json, new TypeReference<Map<String, UserRoleFieldPermInfo>>() {
        });
    }
}
