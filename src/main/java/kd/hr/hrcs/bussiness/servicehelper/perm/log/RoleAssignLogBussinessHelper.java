/*
 * Records changes to user role assignments in the permission log. getUserRoleAssignParams reads
 * assignments as they currently stand into parameter objects, and savePermLogs turns such objects
 * into log rows under a caller-chosen type. Every row of a batch is stamped with the current user
 * and one shared time, and the batch is saved in a single call.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.perm.UserRoleAssignParam;

/**
 * Description:角色分配日志
 */
public class RoleAssignLogBussinessHelper {

    /** The assignments (hrcs_userrolerelat) of these ids as they stand: role, permission file and validity. */
    public static ArrayList<UserRoleAssignParam> getUserRoleAssignParams(Set<Long> userRoleRelateIds) {
        ArrayList<UserRoleAssignParam> params = new ArrayList<>();
        // Ids with no matching row are skipped, so the list may be shorter than the set; the role
        // id is kept as a string, while the relation and permission file ids are longs.
        for (DynamicObject relate : new HRBaseServiceHelper("hrcs_userrolerelat").queryOriginalArray(
                "id,role.id,permfile.id,validstart,validend", new QFilter[]{new QFilter("id", "in", userRoleRelateIds)})) {
            UserRoleAssignParam param = new UserRoleAssignParam();
            param.setRelateId(relate.getLong("id"));
            param.setRoleId(relate.getString("role.id"));
            param.setPermFileId(relate.getLong("permfile.id"));
            param.setValidStart(relate.getDate("validstart"));
            param.setValidEnd(relate.getDate("validend"));
            params.add(param);
        }
        return params;
    }

    /** Writes one permission log row (hrcs_permlog) of this log type per assignment, by the current user. */
    public static void savePermLogs(List<UserRoleAssignParam> params, String logType) {
        HRBaseServiceHelper logHelper = new HRBaseServiceHelper("hrcs_permlog");
        List<DynamicObject> logs = new ArrayList<>(params.size());
        // One timestamp is taken before the loop, so all rows of a batch carry the same operation
        // time.
        Date now = new Date();
        for (UserRoleAssignParam param : params) {
            DynamicObject log = logHelper.generateEmptyDynamicObject();
            log.set("logtype", logType);
            log.set("userrolerelat", param.getRelateId());
            log.set("role", param.getRoleId());
            log.set("permfile", param.getPermFileId());
            log.set("validstart", param.getValidStart());
            log.set("validend", param.getValidEnd());
            log.set("operator", RequestContext.get().getCurrUserId());
            log.set("optime", now);
            logs.add(log);
        }
        // All rows reach the store in one save call, even when the list is empty and the array has
        // no rows.
        logHelper.save(logs.toArray(new DynamicObject[0]));
    }
}
