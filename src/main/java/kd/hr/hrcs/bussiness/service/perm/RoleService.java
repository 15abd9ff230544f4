package kd.hr.hrcs.bussiness.service.perm;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Description:角色服务
 */
public class RoleService {

    /**
     * 写入操作日志: one row of the platform's operation log (bos_log_operation) for the current
     * user, for an action of a page that runs no operation of its own.
     */
    public static void commonWriteLogNoOpKey(String opName, MultiLangEnumBridge description, boolean success, String entityNumber, String appId) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bos_log_operation");
        log.set("user", RequestContext.get().getCurrUserId());
        log.set("bizobj", entityNumber);
        log.set("app", appId);
        log.set("opname", opName);
        log.set("opdescription", description.loadKDString());
        log.set("success", success);
        log.set("optime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }

    /** Caches the dimension whose values are organizations (data source bos_org) as "orgDimension". */
    public static void getOrgDimension(IFormView view) {
        DynamicObject dim = QueryServiceHelper.queryOne("hrcs_dimension", "id,number,name",
            new QFilter[]{new QFilter("datasource", "=", "bos_org")});
        if (dim != null) {
            view.getPageCache().put("orgDimension", SerializationUtils.toJsonString(dim.getString("id")));
        }
    }
}
