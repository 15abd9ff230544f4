/*
 * Builds the org tree shown for a search. It loads the orgs of the structure projects once and
 * marks each org whose name or number contains the text, together with the chain of orgs above it.
 * It then walks down from a top org, following only marked children. Matching is a plain
 * case-sensitive substring test.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.ot;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;

/**
 * Description:组织&团队树搜索：只含名称或编码匹配的节点及其上级的树
 */
public class PermLazyOTSearchTreeHelper {

    /**
     * The tree of the structure projects' orgs whose name or number contains the text, with the
     * orgs above them, all loaded; null when none matches.
     */
    public static TreeNode buildSearchedOrgTreeNode(String searchText, List<Long> structProjects, Map<String, String> structRelyOnMap,
            boolean isCustom, boolean showCompanyName, IFormView view) {
        List<DynamicObject> orgs = PermOTLazyTreeCommonHelper.orgs(structProjects);
        Map<Long, DynamicObject> byId = new HashMap<>();
        orgs.forEach(org -> byId.put(org.getLong("id"), org));
        Set<Long> shown = new LinkedHashSet<>();
        for (DynamicObject org : orgs) {
            if (org.getString("name").contains(searchText) || org.getString("number").contains(searchText)) {
                DynamicObject above = org;
                // Climbing stops at a top org, at a parent missing from the loaded orgs, or at an
                // id already marked, because an earlier match has marked its ancestors.
                while (above != null && shown.add(above.getLong("id"))) {
                    above = byId.get(above.getLong("parent.id"));
                }
            }
        }
        for (DynamicObject org : orgs) {
            // The first top org in number order that holds a match becomes the root, so matches
            // beneath any other top org do not appear.
            if (org.getLong("parent.id") == 0L && shown.contains(org.getLong("id"))) {
                return node(org, orgs, shown);
            }
        }
        return null;
    }

    private static TreeNode node(DynamicObject org, List<DynamicObject> orgs, Set<Long> shown) {
        // Only marked children are followed, so each branch ends at a matching org.
        TreeNode node = new TreeNode(org.getString("parent.id"), org.getString("id"), org.getString("name"));
        for (DynamicObject child : PermOTLazyTreeCommonHelper.children(org.getLong("id"), orgs)) {
            if (shown.contains(child.getLong("id"))) {
                node.addChild(node(child, orgs, shown));
            }
        }
        return node;
    }
}
