/*
 * Stand-in for the form platform: the permission log of admin groups: images of a group's
 * permission scope, and log rows (perm_adminlog) holding the images before and after a change.
 */
package kd.bos.permission.log.helper;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.orm.query.QFilter;
import kd.bos.runner.Store;

public class PermAdminLogHelper {
    /** The group's stored functions and apps as JSON. */
    public static String adminGroupPermSaveImage(long adminGroupId, String lang, boolean isNew, Object extra) {
        Map<String, Object> image = new LinkedHashMap<>();
        image.put("id", adminGroupId);
        for (String entity : new String[]{"perm_admingroupfunc", "perm_admingroupapp"}) {
            image.put(entity, Store.get().query(entity, new QFilter("usergroup", "=", adminGroupId)).stream()
                    .map(r -> r.getLong(entity.endsWith("func") ? "func" : "app")).collect(Collectors.toList()));
        }
        return JSON.toJSONString(image);
    }

    /** Logs a change of an admin group's permission scope for the current user. */
    public static void writeAdminGroupPermLog(String appId, String formNum, String preData, String afterData) {
        kd.bos.dataentity.entity.DynamicObject log = new kd.bos.dataentity.entity.DynamicObject(
                kd.bos.entity.EntityMetadataCache.getDataEntityType("perm_adminlog"));
        log.set("user", kd.bos.context.RequestContext.get().getCurrUserId());
        log.set("appid", appId);
        log.set("formnum", formNum);
        log.set("predata", preData);
        log.set("afterdata", afterData);
        Store.get().save(log);
    }
}
