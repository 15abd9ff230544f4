/*
 * Lets a user pick a field from a tree in a dialog and returns the choice to the form that opened
 * it. When data is bound, it restores any earlier selection from custom parameters. It then builds
 * the tree from a serialized root node, or from a placeholder root with id "0" when none is given.
 * A single click records the node's id and text in the model. OK sends them back after a type
 * check, or sends every selected leaf node in multi mode. A double click returns the recorded
 * choice at once and closes the dialog.
 */
package kd.hr.hrcs.formplugin.web.activity;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetadataDao;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.util.EntityFieldTreeUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Description:字段树选择插件
 */
@ExcludeFromJacocoGeneratedReport
public class ActivityFieldTreePlugin extends AbstractFormPlugin implements TreeNodeClickListener , TreeNodeCheckListener {

    /**
     * Custom-parameter key whose value is the JSON of one serialized TreeNode, which is added to
     * the tree as its root.
     */
    public static final String CustParamKey_TreeNodes = "treenodes";
    public static final String SELECT_FIELD_NUMBER = "selectFieldNumber";
    public static final String Key_btnOK = "btnok";
    public static final String Key_btnCancel = "btncancel";
    public static final String Key_TreeView = "tv_fields";

    /**
     * Model field keys that hold the current choice; they also serve as the custom-parameter keys
     * for the earlier selection passed in by the caller.
     */
    private static final String SELECT_FIELD_VALUE = "selectfieldvalue";
    private static final String SELECT_FIELD_NAME = "selectfieldname";
    private static final String ACTIVITY_ID = "activityid";

    /**
     * Registers the OK and Cancel buttons for click() and the field tree for treeNodeClick,
     * treeNodeDoubleClick and treeNodeCheck.
     */
    @Override
    public void initialize() {
        super.initialize();
        this.addClickListeners(Key_btnOK, Key_btnCancel);
        TreeView tv = this.getView().getControl(Key_TreeView);
        tv.addTreeNodeClickListener(this);
        tv.addTreeNodeCheckListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        TreeView tv = this.getView().getControl(Key_TreeView);
        // The caller must pass multiFlag, because a missing value cannot be unboxed to a primitive
        // boolean.
        boolean multiFlag = (boolean) this.getView().getFormShowParameter().getCustomParam("multiFlag");
        tv.setMulti(multiFlag);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String json = (String)this.getView().getFormShowParameter().getCustomParam(CustParamKey_TreeNodes);
        String oldSelectFieldValue = (String)this.getView().getFormShowParameter().getCustomParam(SELECT_FIELD_VALUE);
        String oldSelectFieldName = (String)this.getView().getFormShowParameter().getCustomParam(SELECT_FIELD_NAME);
        // Copies the caller's earlier choice into the model and refreshes both fields so they show
        // it straight away.
        this.getModel().setValue(SELECT_FIELD_VALUE, oldSelectFieldValue);
        this.getModel().setValue(SELECT_FIELD_NAME, oldSelectFieldName);
        this.getView().updateView(SELECT_FIELD_VALUE);
        this.getView().updateView(SELECT_FIELD_NAME);
        // A null, empty or whitespace-only JSON falls back to a root-only tree.
        if(StringUtils.isNotBlank(json)) {
            fillTreeNodes(json);
        } else{
            addTreeRootNode();
        }
        // rowindex is also required. Row 0 hides the two selection fields.
        int rowIndex = (int)this.getView().getFormShowParameter().getCustomParam("rowindex");
        if(rowIndex == 0){
            this.getView().setVisible(false, new String[]{SELECT_FIELD_VALUE, SELECT_FIELD_NAME});
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctlSource = (Control) evt.getSource();
        if (Key_btnOK.equalsIgnoreCase(ctlSource.getKey())) {


            boolean multiFlag = (boolean) this.getView().getFormShowParameter().getCustomParam("multiFlag");
            // Single mode returns the id and name stored by the last node click, not the tree's
            // own selection state.
            if(!multiFlag) {
                String currNodeId = (String) this.getModel().getValue(SELECT_FIELD_VALUE);
                String currNodeName = (String) this.getModel().getValue(SELECT_FIELD_NAME);

                //传回选择结果
                HashMap<String, String> returnMap = Maps.newHashMapWithExpectedSize(2);
                // With no node chosen, the parent receives an empty map.
                if (StringUtils.isNotBlank(currNodeId)) {
                    // A KDBizException thrown here stops the method before data is returned or the
                    // view closed, so the dialog stays open for another choice.
                    validateType(currNodeId);
                    returnMap.put("currNodeId", currNodeId);
                    returnMap.put("currNodeName", currNodeName);

                }
                this.getView().returnDataToParent(returnMap);
            } else{
                TreeView tv = this.getView().getControl(Key_TreeView);
                tv.getTreeState().getSelectedNodeId();
                List<Map<String, Object>> selectedNodes = tv.getTreeState().getSelectedNodes();
                // Keeps only leaf nodes. Each node map must carry an isParent entry, or the
                // boolean cast fails.
                List<Map<String, Object>> filterNodes = selectedNodes.stream().filter(node -> {
                    boolean isparent = (boolean) node.get("isParent");
                    return !isparent;
                }).collect(Collectors.toList());
                this.getView().returnDataToParent(filterNodes);
            }
            // Closes only after the result has been handed to the parent.
            this.getView().close();
        } else if (Key_btnCancel.equalsIgnoreCase(ctlSource.getKey())) {
            this.getView().close();
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent treeNodeEvent) {
        String currNodeValue = (String)treeNodeEvent.getNodeId();
        TreeView treeView = (TreeView)treeNodeEvent.getSource();

        // The node's text is read from the tree state's focus node, which is taken to be the node
        // just clicked.
        Map<String, Object> focusNode = treeView.getTreeState().getFocusNode();
        this.getModel().setValue(SELECT_FIELD_VALUE, currNodeValue);
        this.getModel().setValue(SELECT_FIELD_NAME, focusNode.get("text"));
    }

    @Override
    public void treeNodeDoubleClick(TreeNodeEvent e) {
        String currNodeId = (String)e.getNodeId();
        // The placeholder root "0" counts as no choice, so double-clicking it leaves the dialog
        // open.
        if("0".equals(currNodeId)) {
            currNodeId = "";
        }
        if (StringUtils.isBlank(currNodeId)) {
            return;
        }

        // The name comes from the model, filled by the single-click event that goes before the
        // double click. This path does not call validateType.
        String currNodeName = (String)this.getModel().getValue(SELECT_FIELD_NAME);

        //传回选择结果
        HashMap<String, String> returnMap = Maps.newHashMapWithExpectedSize(2);
        if (StringUtils.isNotBlank(currNodeId)) {
            returnMap.put("currNodeId", currNodeId);
            returnMap.put("currNodeName", currNodeName);
        }
        this.getView().returnDataToParent(returnMap);
        this.getView().close();
    }

    @Override
    public void treeNodeCheck(TreeNodeCheckEvent e) {
        TreeView treeView = (TreeView) e.getSource();
        List<String> checkedNodeIds = treeView.getTreeState().getCheckedNodeIds();
        if(null != checkedNodeIds){
            // Drops the placeholder root id "0" from the list of checked ids.
            checkedNodeIds.remove("0");
        }

    }

    private void fillTreeNodes(String strJson){
        // Turns the caller's JSON back into a TreeNode and adds it as the tree's root.
        TreeNode rootNode = SerializationUtils.fromJsonString(strJson, TreeNode.class);
        TreeView tree = this.getView().getControl(Key_TreeView);
        tree.addNode(rootNode);

    }

    private void addTreeRootNode(){
        //增加根节点
        TreeNode root = new TreeNode("","0",
                ResManager.loadKDString("单据字段列表", "SubEntitySelectFieldList_0", "hrmp-hrcs-formplugin", new Object[0]));
        TreeView tree = this.getView().getControl(Key_TreeView);
        tree.addNode(root);
    }

    /**
     * Works out the type of the chosen field path and rejects it when it differs from the caller's
     * fieldType. For example, "a.b.c$x" is cut at the first "$" to "a.b.c" and then split into
     * ["a","b","c"]. The type then comes from EntityFieldTreeUtil.getType("a", ["b","c"]).
     */
    private void validateType(String curNodeId){
        int index = curNodeId.indexOf("$");
        if (index != -1) {
            curNodeId = curNodeId.substring(0, index);
        }
        String[] split = curNodeId.split("\\.");
        String type;
        // A single segment must pass MetadataDao.checkNumber, and the segment itself becomes the
        // type.
        if (split.length == 1) {
            boolean isExist = MetadataDao.checkNumber(split[0]);
            if (!isExist) {
                throw new KDBizException(ResManager.loadKDString("请选择合规的字段。", "TplVariableConfigPlugin_18", "hrmp-hrcs-formplugin", new Object[0]));
            }
            type = split[0];
        } else {
            String[] newSplit = new String[split.length - 1];
            System.arraycopy(split, 1, newSplit, 0, split.length - 1);
            type = EntityFieldTreeUtil.getType(split[0], newSplit);
        }
        // When the caller passes no fieldType, any type is accepted.
        String leftType = (String)this.getView().getFormShowParameter().getCustomParam("fieldType");
        if (leftType != null && !HRStringUtils.equals(type, leftType)) {
            throw new KDBizException(ResManager.loadKDString("请选择合规的字段。", "TplVariableConfigPlugin_18", "hrmp-hrcs-formplugin", new Object[0]));
        }
    }
}
