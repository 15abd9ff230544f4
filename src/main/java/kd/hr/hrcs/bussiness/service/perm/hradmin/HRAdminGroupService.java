package kd.hr.hrcs.bussiness.service.perm.hradmin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.esign.util.ESignDBServiceUtil;

/**
 * Description:HR管理员组服务
 */
public class HRAdminGroupService {

    /**
     * 初始化方案的管理员组树: builds the tree of all admin groups (perm_admingroup, ordered by long
     * number, each under its parent), adds it to the tree view and checks the nodes whose ids the
     * page cache holds under toCheckNodeIds. Each node's name, id and parent id are cached under
     * treeNodeInfos for the search box. Returns the first top group, or null when there is none.
     */
    public static TreeNode initAdminGroupTreeForScheme(TreeView treeView, IPageCache pageCache) {
        List<TreeNode> roots = new ArrayList<>();
        Map<String, TreeNode> nodes = new LinkedHashMap<>();
        List<String[]> treeNodeInfos = new ArrayList<>();
        for (DynamicObject group : QueryServiceHelper.query("perm_admingroup", "id,name,parent", null, "longnumber")) {
            String parentId = group.getLong("parent") == 0L ? null : group.getString("parent");
            TreeNode node = new TreeNode(parentId, group.getString("id"), group.getString("name"));
            nodes.put(node.getId(), node);
            treeNodeInfos.add(new String[]{node.getText(), node.getId(), parentId});
        }
        for (TreeNode node : nodes.values()) {
            TreeNode parent = node.getParentid() == null ? null : nodes.get(node.getParentid());
            if (parent == null) {
                roots.add(node);
            } else {
                parent.addChild(node);
            }
        }
        treeView.addNodes(roots);
        pageCache.put("treeNodeInfos", SerializationUtils.toJsonString(treeNodeInfos));
        String toCheck = pageCache.get("toCheckNodeIds");
        if (HRStringUtils.isNotEmpty(toCheck)) {
            List<String> ids = new ArrayList<>();
            SerializationUtils.fromJsonStringToList(toCheck, Long.class).forEach(id -> ids.add(String.valueOf(id)));
            treeView.checkNodes(ids);
        }
        return roots.isEmpty() ? null : roots.get(0);
    }

    /**
     * Orders org structure projects in place: those whose team type is system preset first, then
     * by number.
     */
    public static void sorted(List<DynamicObject> dynList, Map<Long, Boolean> typeMap) {
        dynList.sort(Comparator.comparing((DynamicObject d) -> !Boolean.TRUE.equals(typeMap.get(d.getLong("otclassify.teamtype.id"))))
                .thenComparing(d -> String.valueOf(d.getString("number"))));
    }

    /**
     * 写入操作日志: one row of the platform's operation log (bos_log_operation) for saving an admin
     * group's permission scope, a new group ("true" in isAddNew) or an edited one.
     */
    public static void writeOpLog(boolean success, String isAddNew, String number, String appId) {
        ESignDBServiceUtil.saveOpLog("perm_admingroup", appId, null, "true".equals(isAddNew) ? "new" : "save",
                ResManager.loadKDString("保存", "HRAdminGroupService_0", "hrmp-hrcs-business"),
                String.format(success ? ResManager.loadKDString("管理员分组%s保存成功。", "HRAdminGroupService_1", "hrmp-hrcs-business")
                        : ResManager.loadKDString("管理员分组%s保存失败。", "HRAdminGroupService_2", "hrmp-hrcs-business"), number), success);
    }
}
