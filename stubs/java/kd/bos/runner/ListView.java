/*
 * Stand-in host: the view of a list form. A list is declared in the "list" part of the form
 * metadata of the entity it lists ({"plugins": [...], "controls": {...}, "columns": [...]}); it opens
 * from a ListShowParameter (the runner's "list" step). Its grid is the control billlistap.
 */
package kd.bos.runner;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ITreeListView;
import kd.bos.list.ITreeModel;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;

public class ListView extends FormView implements ITreeListView {
    private final TreeModel treeModel = new TreeModel();
    private boolean bound;

    public ListView(FormShowParameter parameter, JSONObject meta, FormView parent) {
        super(parameter, meta, parent);
    }

    /** The "list" part of the metadata of the form of the entity a list shows, or null. */
    static JSONObject listMeta(ListShowParameter p) {
        JSONObject bill = p.isLookUp() ? null : EntityMetadataCache.readJson("forms/" + p.getBillFormId() + ".json");
        JSONObject list = bill == null ? null : bill.getJSONObject("list");
        if (list != null) {
            list = (JSONObject) list.clone();
            JSONObject controls = list.containsKey("controls") ? (JSONObject) list.getJSONObject("controls").clone() : new JSONObject();
            controls.putIfAbsent("billlistap", "BillList");
            list.put("controls", controls);
        }
        return list;
    }

    @Override
    public String getEntityId() {
        String billFormId = ((ListShowParameter) getFormShowParameter()).getBillFormId();
        String entity = EntityMetadataCache.readJson("forms/" + billFormId + ".json").getString("entity");
        return entity == null ? billFormId : entity;
    }

    /** When the list binds first: the tree list plug-ins build the tree, then the rows are fetched. */
    @Override
    void bindGrids() {
        super.bindGrids();
        if (bound) {
            return;
        }
        bound = true;
        java.util.EventObject e = new java.util.EventObject(this);
        for (IFormPlugin p : getPlugins()) {
            if (p instanceof AbstractTreeListPlugin) {
                ((AbstractTreeListPlugin) p).initializeTree(e);
                ((AbstractTreeListPlugin) p).initTreeToolbar(e);
            }
        }
        // the filter panel: a column's default value filters the rows
        FilterContainerInitArgs filterInit = new FilterContainerInitArgs(this);
        for (IFormPlugin p : getPlugins()) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).filterContainerInit(filterInit);
            }
        }
        for (FilterColumn column : filterInit.getFastFilterColumns()) {
            if (column.getDefaultValue() != null) {
                billList().getFilterParameter().getQFilters().add(new QFilter(column.getFieldName(), "=", column.getDefaultValue()));
            }
        }
        refresh();
    }

    /**
     * The user opens the picker of a filter panel field (a path from a reference field, such as
     * permfile.username): the plug-ins may narrow it, then the host's list picker of the referenced
     * entity is shown.
     */
    public void filterF7(String fieldName) {
        BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(this, fieldName);
        for (IFormPlugin p : getPlugins()) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).filterContainerBeforeF7Select(e);
            }
        }
        String head = fieldName.contains(".") ? fieldName.substring(0, fieldName.indexOf('.')) : fieldName;
        ListShowParameter picker = ShowFormHelper.createShowListForm(EntityMetadataCache.getDataEntityType(getEntityId()).getProperty(head).getRefEntity(), true, 0, true);
        picker.getListFilterParameter().getQFilters().addAll(e.getCustomQFilters());
        showForm(picker);
    }

    private BillList billList() {
        return getControl("billlistap");
    }

    @Override
    public void refresh() {
        billList().refresh();
    }

    @Override
    public void clearSelection() {
        billList().clearSelection();
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return billList().getSelectedRows();
    }

    @Override
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return billList().getCurrentSelectedRowInfo();
    }

    @Override
    public ITreeModel getTreeModel() {
        return treeModel;
    }

    private static class TreeModel implements ITreeModel {
        private TreeNode root;
        private String currentNodeId;

        @Override
        public TreeNode getRoot() {
            return root;
        }

        @Override
        public void setRoot(TreeNode root) {
            this.root = root;
        }

        @Override
        public String getCurrentNodeId() {
            return currentNodeId;
        }

        @Override
        public void setCurrentNodeId(String nodeId) {
            currentNodeId = nodeId;
        }
    }
}
