package kd.hr.hrcs.bussiness.servicehelper.perm.dyna;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.role.HRRolePermHelper;

/**
 * Description:动态授权方案服务
 */
public class DynaAuthSchemeServiceHelper {

    /**
     * The schemes (their boid) the current user may view: those whose admin range
     * (hrcs_dynaschemerange) holds one of the user's admin groups, or a group above one of them
     * with its subordinates included.
     */
    public static Set<Long> queryViewableSchemes() {
        Set<Long> userGroups = HRRolePermHelper.queryUserAdminGroups();
        List<String> userLongNumbers = new ArrayList<>();
        for (DynamicObject group : new HRBaseServiceHelper("perm_admingroup").queryOriginalArray("longnumber",
                new QFilter[]{new QFilter("id", "in", userGroups)})) {
            userLongNumbers.add(group.getString("longnumber"));
        }
        Set<Long> schemes = new LinkedHashSet<>();
        for (DynamicObject range : new HRBaseServiceHelper("hrcs_dynaschemerange").queryOriginalArray(
                "scheme.boid,admingroup.id,admingroup.longnumber,includesub", null)) {
            String longNumber = range.getString("admingroup.longnumber");
            boolean viewable = userGroups.contains(range.getLong("admingroup.id")) || range.getBoolean("includesub")
                    && userLongNumbers.stream().anyMatch(n -> n != null && n.startsWith(longNumber + "."));
            if (viewable) {
                schemes.add(range.getLong("scheme.boid"));
            }
        }
        return schemes;
    }

    /** Opens the role maintenance page of a role in a new main tab, titled with its name; read-only when asked. */
    public static void showRoleDetails(String roleId, String roleName, IFormView view, boolean readOnly) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hrcs_modifyrole");
        showParameter.setCaption(roleName);
        Map<String, Object> params = new HashMap<>(16);
        params.put("roleId", roleId);
        showParameter.setCustomParams(params);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(readOnly ? OperationStatus.VIEW : OperationStatus.EDIT);
        view.showForm(showParameter);
    }
}
