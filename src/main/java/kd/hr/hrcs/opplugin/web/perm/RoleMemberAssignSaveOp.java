/*
 * Persists role member assignments inside the operation transaction: the JSON list in the option
 * roleUserAssignParams becomes UserRoleAssignParam objects, which RoleMemberAssignSaveService
 * saves.
 */
package kd.hr.hrcs.opplugin.web.perm;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.hr.hbp.common.model.perm.UserRoleAssignParam;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleMemberAssignSaveService;

/**
 * Description:角色成员分配保存操作：保存页面放在操作参数 roleUserAssignParams 中的分配
 */
public class RoleMemberAssignSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeforeOperationArgs e) {
        String params = getOption().getVariableValue("roleUserAssignParams", null);
        // Without the option the operation saves nothing and raises no error.
        if (params != null) {
            RoleMemberAssignSaveService.saveAssignParams(SerializationUtils.fromJsonStringToList(params, UserRoleAssignParam.class));
        }
    }
}
