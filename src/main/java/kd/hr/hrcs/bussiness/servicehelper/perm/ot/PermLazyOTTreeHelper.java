package kd.hr.hrcs.bussiness.servicehelper.perm.ot;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hrcs.common.model.OrgTeamTreeBean;

/**
 * Description:组织&团队懒加载树：展开一个节点时取其下一级
 */
public class PermLazyOTTreeHelper {

    /**
     * The orgs and teams right below the parent in the structure projects, each telling whether
     * the current user administers it; disabled ones only when showDisable is on.
     */
    public static List<OrgTeamTreeBean> getHasAdminPermOrgList(Long parentId, List<Long> structProjects, Long relyOnStructProject,
            boolean isCustom, boolean showCompanyName, boolean showDisable) {
        List<DynamicObject> orgs = PermOTLazyTreeCommonHelper.orgs(structProjects);
        Set<Long> permOrgIds = PermOTLazyTreeCommonHelper.permOrgIds(orgs);
        return PermOTLazyTreeCommonHelper.children(parentId, orgs).stream().filter(org -> showDisable || !"0".equals(org.getString("enable")))
                .map(org -> PermOTLazyTreeCommonHelper.bean(org, orgs, permOrgIds)).collect(Collectors.toList());
    }
}
