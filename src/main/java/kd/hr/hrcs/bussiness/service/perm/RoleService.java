package kd.hr.hrcs.bussiness.service.perm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hrcs.bussiness.service.esign.util.ESignDBServiceUtil;

/**
 * Description:角色服务
 */
public class RoleService {

    /**
     * 写入操作日志: one row of the platform's operation log (bos_log_operation) for the current
     * user, for an action of a page that runs no operation of its own.
     */
    public static void commonWriteLogNoOpKey(String opName, MultiLangEnumBridge description, boolean success, String entityNumber, String appId) {
        ESignDBServiceUtil.saveOpLog(entityNumber, appId, null, null, opName, description.loadKDString(), success);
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
