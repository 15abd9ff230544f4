/*
 * Shows a lazily loaded tree of permission-file groups and moves the permission files passed in by
 * the opening form into the group the user picks. initialize registers this plugin as the tree's
 * child-query listener and listens to the save button. afterBindData builds a synthetic root whose
 * direct children are the top-level groups, and expanding any other node loads one more level
 * through queryTreeNodeChildren. On save, the plugin checks the focused node and the
 * batch-grouping permission, replaces each file's membership rows, filters and refreshes the
 * parent list, clears the operation rule cache and closes the dialog.
 */
package kd.hr.hrcs.formplugin.web.perm.permfile;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleServiceHelper;

public class PermfileGrpTreePlugin extends AbstractListPlugin implements TreeNodeQueryListener {

    private static final String PERMFILE = "permfile";
    private static final String PERMFILEGROUP_ENTITY = "hrcs_permfilegrp";
    private static final String PERMFILEGROUP_RELATION = "hrcs_permfilegrpmember";
    private static final String PERMFILEGROUP_TREE = "usergrouptree";
    private static final String ROOTNODE_ID = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";

    //Register tree listener
    @Override
    public void initialize() {
        // Without this listener, expanding a node that was given an empty child list would never
        // call queryTreeNodeChildren, so no children would appear.
        TreeView tree = this.getControl(PERMFILEGROUP_TREE);
        tree.addTreeNodeQueryListener(this);
        //regist click event
        addClickListeners("btnsave");
    }

    //Page data bind
    @Override
    public void afterBindData(EventObject e) {
        initTree();
    }

    //Click event
    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        TreeView tree = this.getControl(PERMFILEGROUP_TREE);
        //get tree focus node
        Map<String, Object> map = tree.getTreeState().getFocusNode();
        if(map == null || map.isEmpty()){
            this.getView().showTipNotification(ResManager.loadKDString("请选择分组","PermfileGrpTreePlugin_0","hrmp-hrcs-formplugin",new Object[0]));
            return;
        }
        String focusedId = (String) map.get("id");
        // "0" is the id initTree gives the synthetic root, which is not a stored group, so files
        // cannot be assigned to it.
        if("0".equals(focusedId)){
            this.getView().showTipNotification(ResManager.loadKDString("不允许选择根节点。","PermfileGrpTreePlugin_1","hrmp-hrcs-formplugin",new Object[0]));
            return;
        }
        // Locale.ROOT keeps the lower-casing independent of the server's default locale, so the
        // key always matches "btnsave".
        switch (control.getKey().toLowerCase(Locale.ROOT)) {
            case "btnsave" :
                //用户授权的批量分组权限
                boolean hasRight = PermissionServiceHelper.checkPermission(
                        RequestContext.get().getCurrUserId(),
                        "15NPDX/GJFOO",
                        "hrcs_permfilequery",
                        "5=U8YU/Z0W4Z");
                if(!hasRight){
                    this.getView().showErrorNotification(ResManager.loadKDString("无“用户授权”的“批量分组”权限，请联系管理员。",
                            "PermfileGrpTreePlugin_4",
                            "hrmp-hrcs-formplugin",
                            new Object[0]));
                    return;
                }
                save(focusedId);
                break;
            default :
                break;
        }
    }

    @Override
    @ExcludeFromJacocoGeneratedReport
    public void queryTreeNodeChildren(TreeNodeEvent event) {
        String parentId = event.getNodeId().toString();
        // The root's children are already built by initTree, so a request for "0" adds nothing.
        if (!"0".equals(parentId)) {
            List<Map<String, String>> childNodes = queryUserGroup(parentId);
            List<TreeNode> nodes = Lists.newArrayListWithExpectedSize(16);
            for (Map<String, String> childNode : childNodes) {
                TreeNode groupNode = new TreeNode();
                String id = childNode.get("id");
                String name = childNode.get("name");
                groupNode.setParentid(parentId);
                groupNode.setId(id);
                groupNode.setText(name);
                // One level further down is queried only to decide whether the node gets an empty
                // child list, which makes the tree show it as expandable; the real grandchildren
                // load when that node is expanded.
                List<Map<String, String>> newChildNodes = queryUserGroup(id);
                if(null != newChildNodes && newChildNodes.size() > 0){
                    groupNode.addChildren(new ArrayList<>(16));
                }
                nodes.add(groupNode);
            }
            TreeView tv = (TreeView)event.getSource();
            tv.addNodes(nodes);
        }
    }

    /**
     * Builds the root "全部" node with id "0", expanded, and adds the top-level groups under it;
     * each group gets an empty child list when it has children of its own.
     */
    private void initTree() {
        List<Map<String, String>> initData = queryUserGroup("0");
        TreeView tree = this.getView().getControl(PERMFILEGROUP_TREE);
        TreeNode root = new TreeNode();
        // The root id "0" doubles as the parent value that queryUserGroup filters on, so top-level
        // groups are those stored with parent 0.
        root.setParentid("");
        root.setText(ResManager.loadKDString("全部", "PermfileGrpTreePlugin_2", "hrmp-hrcs-formplugin", new Object[0]));
        root.setId("0");
        root.setIsOpened(true);
        for(Map<String, String> map : initData){
            TreeNode groupNode = new TreeNode();
            groupNode.setParentid("0");
            groupNode.setId(map.get("id"));
            groupNode.setText(map.get("name"));
            List<Map<String, String>> newChildNodes = queryUserGroup(map.get("id"));
            if(null != newChildNodes && newChildNodes.size() > 0){
                groupNode.addChildren(new ArrayList<>(16));
            }
            root.addChild(groupNode);
        }
        tree.addNode(root);
        tree.focusNode(root);
    }

    private List<Map<String, String>> queryUserGroup(String parentId) {
        // The id must parse as a long, which holds for stored group ids and for "0".
        QFilter[] qf = {new QFilter("parent", "=", Long.valueOf(parentId))};
        HRBaseServiceHelper helper = new HRBaseServiceHelper(PERMFILEGROUP_ENTITY);
        // Only id and name are used by the callers; isleaf is copied but not read.
        DynamicObjectCollection coll = helper.queryOriginalCollection("id,name,isleaf", qf);
        List<Map<String, String>> list = Lists.newArrayListWithExpectedSize(16);
        for (DynamicObject group : coll) {
            Map<String, String> map = Maps.newHashMapWithExpectedSize(16);
            map.put("id", group.getString("id"));
            map.put("name", group.getString("name"));
            map.put("isleaf", group.getString("isleaf"));
            list.add(map);
        }
        return list;
    }

    private void save(String nodeId) {
        // The "permfiles" parameter must be present and comma-separated, and every item must parse
        // as a long; for example "101,102" yields two relation rows and two ids.
        String[] permfileArray = ((String)this.getView().getFormShowParameter().getCustomParam("permfiles")).split(",");
        List<DynamicObject> relations = Lists.newArrayListWithExpectedSize(permfileArray.length);
        QFilter[] qfs;
        List<Long> lstPermfileId = Lists.newArrayListWithExpectedSize(16);
        // Each permission file gets one new relation pointing at the chosen group.
        for(String permfileId : permfileArray){
            DynamicObject relation = BusinessDataServiceHelper.newDynamicObject(PERMFILEGROUP_RELATION);
            relation.set(PERMFILE, permfileId);
            relation.set("permfilegrp", nodeId);
            relations.add(relation);
            lstPermfileId.add(Long.valueOf(permfileId));
        }
        qfs = new QFilter[] {new QFilter(PERMFILE, "in", lstPermfileId)};
        //remove old
        DeleteServiceHelper.delete(PERMFILEGROUP_RELATION, qfs);
        //add new
        SaveServiceHelper.save(relations.toArray(new DynamicObject[0]));

        //refresh
        TreeView tree = this.getView().getParentView().getControl("treeview");
        BillList billList = this.getView().getParentView().getControl("billlistap");
        // The parent's list is re-filtered only when the parent view has both controls.
        if(tree != null && billList != null) {
            updateTreeView(tree, billList);
        }

        // The cache is cleared after membership changes and before the parent view is updated.
        RoleServiceHelper.removeOperationRuleCache();
        this.getView().getParentView().updateView();
        this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("操作成功","PermfileGrpTreePlugin_3","hrmp-hrcs-formplugin",new Object[0]));
        // Pushes the parent view's pending changes to the client before this dialog closes.
        this.getView().sendFormAction(this.getView().getParentView());
        this.getView().close();
    }

    @ExcludeFromJacocoGeneratedReport
    private void updateTreeView(TreeView tree, BillList billList) {
        // no focus node: locate the root
        if(tree.getTreeState().getFocusNode() == null){
            tree.focusNode(new TreeNode("",ROOTNODE_ID, ResManager.loadKDString("全部","PermfileGrpTreePlugin_2","hrmp-hrcs-formplugin",new Object[0]),true));
        }
        Map<String, Object> map = tree.getTreeState().getFocusNode();
        String nodeID = (String)map.get("id");
        // A group focus narrows the list to that group's files. For example, group 5 with
        // relations to files 101 and 102 adds the filter id in (101, 102). A root focus refreshes
        // the list without adding a filter.
        if(!ROOTNODE_ID.equals(nodeID)){
            // 不是根节点，需要刷新为当前分组下的用户
            long groupId = Long.parseLong(nodeID);
            QFilter[] qfArray = {new QFilter("permfilegrp", "=", Long.valueOf(groupId))};
            DynamicObject[] relations = BusinessDataServiceHelper.load(PERMFILEGROUP_RELATION, "id, permfilegrp, permfile", qfArray);
            List<Object> permfileIDs = new ArrayList<>(16);
            for(int index=0; index < relations.length; index++) {
                DynamicObject permfile = (DynamicObject)relations[index].get(PERMFILE);
                // Relations whose permfile reference is empty are skipped.
                if(null != permfile){
                    permfileIDs.add(permfile.getPkValue());
                }
            }
            QFilter qf = new QFilter("id", "in", permfileIDs);
            billList.getFilterParameter().getQFilters().add(qf);
        }
        // Selection is cleared after the refresh so that rows picked before regrouping do not stay
        // selected.
        billList.refresh();
        billList.clearSelection();
    }
}
