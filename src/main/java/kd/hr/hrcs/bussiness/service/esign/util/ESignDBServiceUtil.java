package kd.hr.hrcs.bussiness.service.esign.util;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Description:数据库服务工具
 */
public class ESignDBServiceUtil {

    /**
     * 写入操作日志: one row of the platform's operation log (bos_log_operation) for the current
     * user, naming the business object, its app, the operation and its description.
     */
    public static void writeOpLog(String entityNumber, String appId, String opKey, MultiLangEnumBridge opName,
            MultiLangEnumBridge description) {
        saveOpLog(entityNumber, appId, null, opKey, opName.loadKDString(), description.loadKDString(), null);
    }

    /**
     * Saves one row of the platform's operation log (bos_log_operation) for the current user; a
     * null value leaves its field empty.
     */
    public static void saveOpLog(String entityNumber, String appId, String permItemId, String opKey, String opName,
            String description, Boolean success) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bos_log_operation");
        log.set("user", RequestContext.get().getCurrUserId());
        log.set("bizobj", entityNumber);
        log.set("appid", appId);
        log.set("permitem", permItemId);
        log.set("opkey", opKey);
        log.set("opname", opName);
        log.set("opdescription", description);
        log.set("success", success);
        log.set("optime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
