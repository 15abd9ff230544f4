/*
 * Serves the lazily loaded org and team tree of permission pages from one flat query. orgs loads
 * the rows of the structure projects in number order, and children, descendants and longNumber
 * rebuild the hierarchy in memory from each row's parent id. permOrgIds works out which orgs the
 * current user administers, and bean turns a row into the tree model with its leaf, permission,
 * path and disabled flags. The public methods resolve a project together with the one it relies
 * on, and read the opener's checked ids from the checkValue parameter.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.ot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.HRPermServiceHelper;
import kd.hr.hrcs.common.model.OrgTeamTreeBean;

/**
 * Description:组织&团队懒加载树公共服务：组织架构项目下的组织与团队（haos_orgteamquery，按上级成树）
 */
public class PermOTLazyTreeCommonHelper {

    /**
     * The top node of the first structure project, or of the project it relies on, expandable; a
     * node without id when the projects have no org.
     */
    public static TreeNode buildRootNode(List<Long> structProjects, boolean onlySelected, boolean isCustom, IFormView view) {
        // Only the first project is used, widened to the project it relies on; the first
        // parentless row in number order becomes the root and is marked expandable.
        List<DynamicObject> orgs = orgs(structProjects(String.valueOf(structProjects.get(0))));
        for (DynamicObject org : orgs) {
            if (org.getLong("parent.id") == 0L) {
                return new TreeNode("", org.getString("id"), org.getString("name"), true);
            }
        }
        return new TreeNode();
    }

    /** The ids the opener checked before, the keys of its check value. */
    public static List<Long> getSelectedOrgIds(IFormView view, JSONObject checkValue) {
        // Each key must parse as a long, or parseLong throws NumberFormatException.
        return checkValue == null ? new ArrayList<>() : checkValue.keySet().stream().map(Long::parseLong).collect(Collectors.toList());
    }

    /** The ids the opener checked before, from the "checkValue" parameter of the view. */
    public static List<Long> getSelectedOrgIds(IFormView view) {
        Object checkValue = view.getFormShowParameter().getCustomParam("checkValue");
        // A value that is missing or is not a JSONObject counts as no selection.
        return getSelectedOrgIds(view, checkValue instanceof JSONObject ? (JSONObject) checkValue : null);
    }

    /** The ids of the grid's rows. */
    public static List<Long> getOrgIdsByEntry(IFormView view) {
        return view.getModel().getEntryEntity("entryentity").stream().map(row -> row.getLong("id")).collect(Collectors.toList());
    }

    /** The rows the opener checked before ("checkValue": id to its includesub and admincontainssub switches). */
    public static List<OrgTeamTreeBean> buildEntryData(IFormView view, String structProjectId, boolean isCustom, boolean showCompanyName) {
        Object value = view.getFormShowParameter().getCustomParam("checkValue");
        List<OrgTeamTreeBean> beans = new ArrayList<>();
        // Only orgs of the project tree whose ids are keys produce beans, so checked ids outside
        // it are dropped; beans follow number order, not check order.
        if (!(value instanceof JSONObject)) {
            return beans;
        }
        JSONObject checkValue = (JSONObject) value;
        List<DynamicObject> orgs = orgs(structProjects(structProjectId));
        Set<Long> permOrgIds = permOrgIds(orgs);
        for (DynamicObject org : orgs) {
            JSONObject switches = checkValue.getJSONObject(org.getString("id"));
            if (switches != null) {
                OrgTeamTreeBean bean = bean(org, orgs, permOrgIds);
                // getBooleanValue reads a missing switch as false.
                bean.setIncludesub(switches.getBooleanValue("includesub"));
                bean.setIncludeSubAdminOrg(switches.getBooleanValue("admincontainssub"));
                beans.add(bean);
            }
        }
        return beans;
    }

    public static int getAllChildrenCountByParentId(Long parentId, List<Long> structProjects, boolean isCustom) {
        List<DynamicObject> orgs = orgs(structProjects);
        // Counts every level below the parent: two children, one with three of its own, gives
        // five.
        return descendants(parentId, orgs).size();
    }

    /** Every org below the parent, depth first. */
    public static List<OrgTeamTreeBean> getAllChildrenByParentId(Long parentId, List<Long> structProjects, boolean isCustom,
            boolean showCompanyName, IFormView view) {
        List<DynamicObject> orgs = orgs(structProjects);
        Set<Long> permOrgIds = permOrgIds(orgs);
        return descendants(parentId, orgs).stream().map(org -> bean(org, orgs, permOrgIds)).collect(Collectors.toList());
    }

    public static OrgTeamTreeBean getAdminOrgInfoById(Long orgId, String structProjectId, boolean isCustom, boolean showCompanyName) {
        List<DynamicObject> orgs = orgs(structProjects(structProjectId));
        // An id outside the project's tree gives null.
        return orgs.stream().filter(org -> org.getLong("id") == orgId).findFirst().map(org -> bean(org, orgs, permOrgIds(orgs)))
                .orElse(null);
    }

    /** The structure project and the one it relies on, if any. */
    private static List<Long> structProjects(String structProjectId) {
        DynamicObject project = new HRBaseServiceHelper("haos_structproject").queryOne(Long.parseLong(structProjectId));
        // A missing project, or one that relies on none, yields the single id; otherwise the
        // project comes first and the relied-on one second.
        long relyOn = project == null ? 0L : project.getLong("relyonstructproject.id");
        return relyOn == 0L ? Arrays.asList(Long.parseLong(structProjectId)) : Arrays.asList(Long.parseLong(structProjectId), relyOn);
    }

    /** The orgs and teams of the structure projects, by number. */
    static List<DynamicObject> orgs(List<Long> structProjects) {
        // Number order here fixes the order that children, descendants and the root search see.
        return Arrays.asList(new HRBaseServiceHelper("haos_orgteamquery").query("id,name,number,parent,structproject,otclassify,enable",
                new QFilter[]{new QFilter("structproject", "in", structProjects)}, "number"));
    }

    static List<DynamicObject> children(long parentId, List<DynamicObject> orgs) {
        // Passing 0 selects the top orgs, matching the 0L test used for rows without a parent.
        return orgs.stream().filter(org -> org.getLong("parent.id") == parentId).collect(Collectors.toList());
    }

    private static List<DynamicObject> descendants(long parentId, List<DynamicObject> orgs) {
        // Preorder depth first: for A with children B and C, and B with D, the result is B, D, C.
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject child : children(parentId, orgs)) {
            result.add(child);
            result.addAll(descendants(child.getLong("id"), orgs));
        }
        return result;
    }

    /**
     * The orgs the current user administers: all (null) for an admin group of level 1 or 2, else
     * the orgs of the user's admin groups with all below them.
     */
    static Set<Long> permOrgIds(List<DynamicObject> orgs) {
        // A lowest group level of 1 or 2 returns null, which bean reads as permission on every
        // org.
        long level = HRPermServiceHelper.getUserGroupMinLevel();
        if (level == 1L || level == 2L) {
            return null;
        }
        List<Object> groupIds = Arrays.stream(new HRBaseServiceHelper("perm_useradmingroup").query("usergroup",
                new QFilter[]{new QFilter("user", "=", RequestContext.get().getCurrUserId())})).map(row -> row.get("usergroup.id"))
                .collect(Collectors.toList());
        Set<Long> ids = new HashSet<>();
        for (DynamicObject range : new HRBaseServiceHelper("hrcs_admingrouporg").query("adminorg",
                new QFilter[]{new QFilter("admingroup", "in", groupIds)})) {
            long orgId = range.getLong("adminorg.id");
            ids.add(orgId);
            // Each administered org brings its whole subtree; an org outside the loaded rows is
            // still added but brings no descendants.
            descendants(orgId, orgs).forEach(org -> ids.add(org.getLong("id")));
        }
        return ids;
    }

    static OrgTeamTreeBean bean(DynamicObject org, List<DynamicObject> orgs, Set<Long> permOrgIds) {
        OrgTeamTreeBean bean = new OrgTeamTreeBean();
        bean.setId(org.getLong("id"));
        bean.setName(org.getString("name"));
        bean.setNumber(org.getString("number"));
        // Leaf means no loaded row names this org as parent.
        bean.setLeaf(children(bean.getId(), orgs).isEmpty());
        bean.setHasPerm(permOrgIds == null || permOrgIds.contains(bean.getId()));
        bean.setStructLongNumber(longNumber(org, orgs));
        bean.setStructProject(org.getLong("structproject.id"));
        bean.setStructProjectRelyOn(org.getLong("structproject.relyonstructproject.id"));
        bean.setCurrentClassify(org.getLong("otclassify.id"));
        // An enable value of "0" marks a disabled org, which gets a localized label; any other
        // value leaves the label unset.
        if ("0".equals(org.getString("enable"))) {
            bean.setLabelPara(ResManager.loadKDString("已停用", "PermOTLazyTreeCommonHelper_0", "hrmp-hrcs-business"));
        }
        return bean;
    }

    /** The numbers from the top down to the org, joined by "!". */
    private static String longNumber(DynamicObject org, List<DynamicObject> orgs) {
        // The id map is rebuilt on each call, and duplicate ids would make toMap throw
        // IllegalStateException.
        Map<Long, DynamicObject> byId = orgs.stream().collect(Collectors.toMap(o -> o.getLong("id"), o -> o));
        List<String> numbers = new ArrayList<>();
        // Walks up until a parent is missing from the rows, prepending each number: top 01, child
        // 0101 and grandchild 010101 give 01!0101!010101, with null numbers dropped.
        for (DynamicObject o = org; o != null; o = byId.get(o.getLong("parent.id"))) {
            numbers.add(0, o.getString("number"));
        }
        return numbers.stream().filter(Objects::nonNull).collect(Collectors.joining("!"));
    }
}
