package kd.hr.hrcs.bussiness.servicehelper.perm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.constants.perm.PermDimTreeEntryModel;

/**
 * Description:维度树选择器公共服务：选中节点的分录（entryentity）、搜索时保留的完整分录（页面缓存 originalEntryValue）与树（treeview）
 */
public class PermCommonTreeHelper {

    private static final PermCommonTreeHelper INSTANCE = new PermCommonTreeHelper();

    private static final String ORIGINAL_ENTRY_VALUE = "originalEntryValue";

    public static PermCommonTreeHelper getInstance() {
        return INSTANCE;
    }

    /** The full list of picked rows kept while a search filters the grid; empty when none is kept. */
    public List<PermDimTreeEntryModel> getMemoryEntry(IFormView view) {
        String value = view.getPageCache().get(ORIGINAL_ENTRY_VALUE);
        return HRStringUtils.isEmpty(value) ? new ArrayList<>() : SerializationUtils.fromJsonStringToList(value, PermDimTreeEntryModel.class);
    }

    /** Hands the grid's rows to the opener, as node id to its name, number and switches, and closes. */
    public static void handleOk(IFormView view) {
        JSONObject value = new JSONObject(new LinkedHashMap<>());
        for (DynamicObject row : view.getModel().getEntryEntity("entryentity")) {
            JSONObject item = new JSONObject(new LinkedHashMap<>());
            item.put("name", row.getString("name"));
            item.put("number", row.getString("number"));
            item.put("includesub", row.getBoolean("includesub"));
            item.put("admincontainssub", row.getBoolean("admincontainssub"));
            value.put(row.getString("id"), item);
        }
        view.returnDataToParent(value);
        view.close();
    }

    /** Empties the grid and the kept full list, and unchecks the tree's nodes. */
    public static void handleClearAll(IFormView view) {
        view.getModel().deleteEntryData("entryentity");
        view.getPageCache().remove(ORIGINAL_ENTRY_VALUE);
        TreeView treeView = view.getControl("treeview");
        treeView.unCheckNodesWithoutChild(treeView.getTreeState().getCheckedNodeIds());
        view.updateView("entryentity");
    }
}
