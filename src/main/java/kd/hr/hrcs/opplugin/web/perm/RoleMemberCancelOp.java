/*
 * Cancels user-role relations inside the operation transaction, turning the JSON array in the
 * option toCancelRelatIds into Long ids for RoleCancelAssignService.
 */
package kd.hr.hrcs.opplugin.web.perm;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.hr.hrcs.bussiness.service.perm.common.RoleCancelAssignService;

/**
 * Description:取消角色成员操作：取消操作参数 toCancelRelatIds 中的用户角色关系
 */
public class RoleMemberCancelOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeforeOperationArgs e) {
        // Each entry of the array is read as a Long, so the page sends relation ids as numbers.
        RoleCancelAssignService.roleCancelAssign(SerializationUtils.fromJsonStringToList(getOption().getVariableValue("toCancelRelatIds"), Long.class));
    }
}
