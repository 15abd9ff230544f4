/*
 * At the end of the transaction, links each permission file saved from the form to the group
 * picked on it, in hrcs_permfilegrpmember. Callers without the tag_of_view option change no
 * membership.
 */
package kd.hr.hrcs.opplugin.web.perm.permfile;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Description:用户权限档案保存操作：从表单保存（tag_of_view）时，按表单上的分组维护分组成员
 */
public class UserPermfileSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void endOperationTransaction(BeforeOperationArgs e) {
        if (!"true".equals(getOption().getVariableValue("tag_of_view"))) {
            return;
        }
        HRBaseServiceHelper memberHelper = new HRBaseServiceHelper("hrcs_permfilegrpmember");
        for (DynamicObject permfile : e.getDataEntities()) {
            DynamicObject group = permfile.getDynamicObject("permfilegrp");
            // A file with no group picked keeps whatever membership rows it already has.
            if (group == null) {
                continue;
            }
            // Removing the old rows first leaves each file with exactly one membership row,
            // pointing at the picked group.
            memberHelper.deleteByFilter(new QFilter[]{new QFilter("permfile", "=", permfile.getPkValue())});
            DynamicObject member = memberHelper.generateEmptyDynamicObject();
            member.set("permfile", permfile.getPkValue());
            member.set("permfilegrp", group.getPkValue());
            memberHelper.save(member);
        }
    }
}
