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
     * user, naming the business object, the permission item, the operation and its description.
     */
    public static void writeOpLog(String entityNumber, String permItemId, String opKey, MultiLangEnumBridge opName,
            MultiLangEnumBridge description) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bos_log_operation");
        log.set("user", RequestContext.get().getCurrUserId());
        log.set("bizobj", entityNumber);
        log.set("permitem", permItemId);
        log.set("opkey", opKey);
        log.set("opname", opName.loadKDString());
        log.set("opdescription", description.loadKDString());
        log.set("optime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
