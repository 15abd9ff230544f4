/*
 * Saves an HR admin group's details and its permission ranges in one pass per saved entity.
 * beforeExecuteOperationTransaction lines each detail's id up with its group.
 * endOperationTransaction then reads the saveVar flags and, for each detail, inserts or updates
 * the perm_admingroup row and applies incremental range changes through changeRange. When flagged,
 * it also rebuilds the org and HR business unit ranges, then reports back through
 * operationResult's custom data. Every helper works from the group id in the detail's usergroup
 * field, so all rows written for one detail share that key.
 */
package kd.hr.hrcs.opplugin.web.perm.hradmin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.log.helper.PermAdminLogHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 管理员分组权限范围保存: the save of hrcs_admingroupdetail. The detail is kept under its admin
 * group's id. The page hands its changes in the "saveVar" option: a range marked "<range>_change"
 * gets the ids added and loses the ids removed (function range perm_admingroupfunc, app range
 * perm_admingroupapp, business units hrcs_admingroupfile); changed org structure ranges
 * (orgentry, ids joined by ";") and HR business unit ranges (buentry) replace the stored ones.
 * The group keeps the name and description. The result tells the page which trees to reload and
 * hands back the stored HR business unit ranges. With the permission log on, the page hands the
 * scope's image before the save ("preData"), which is logged with the image after it.
 */
public class AdminGroupPermSaveOp extends AbstractOperationServicePlugIn {

    /**
     * Runs before the transaction starts, so the detail is saved with the group id already as its
     * primary key.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        for (DynamicObject detail : e.getDataEntities()) {
            detail.set("id", detail.getLong("usergroup"));
        }
    }

    @Override
    public void endOperationTransaction(BeforeOperationArgs e) {
        // A missing option parses as an empty map, so every *_change flag reads as absent: only
        // the group row is saved and the business unit ranges are read back, with no log. Values
        // are strings, and a flag counts only when it is the exact text "true".
        Map<String, String> saveVar = JSON.parseObject(getOption().getVariableValue("saveVar", "{}"),
                new TypeReference<Map<String, String>>() {
                });
        for (DynamicObject detail : e.getDataEntities()) {
            long adminGroupId = detail.getLong("usergroup");
            saveGroup(detail, adminGroupId);
            // Example: sys_change "true", sys_del_ids ["5"] and sys_add_ids ["7","8"] delete this
            // group's func 5 row, insert rows for 7 and 8, and set sysTreeRightRoot so the page
            // reloads its function tree.
            if (changeRange(saveVar, "sys", "perm_admingroupfunc", "usergroup", "func", adminGroupId)) {
                operationResult.getCustomData().put("sysTreeRightRoot", "true");
            }
            if (changeRange(saveVar, "app", "perm_admingroupapp", "usergroup", "app", adminGroupId)) {
                operationResult.getCustomData().put("Current_AppData", "true");
            }
            // Business unit changes set no reload flag, so the boolean result is ignored here.
            changeRange(saveVar, "biz", "hrcs_admingroupfile", "admingroup", "org", adminGroupId);
            // Org and HR business unit ranges come from the detail's own entries, not from id
            // lists in saveVar.
            if ("true".equals(saveVar.get("org_change"))) {
                saveOrgRange(detail, adminGroupId);
                operationResult.getCustomData().put("org_change", "true");
            }
            if ("true".equals(saveVar.get("bu_change"))) {
                saveBuRange(detail, adminGroupId);
            }
            // The key carries the group id, so several details in one operation each get their own
            // entry. It is read after saveBuRange, so it holds the rows just written, or {} when
            // none exist.
            operationResult.getCustomData().put("orignBuData" + adminGroupId, JSON.toJSONString(buRange(adminGroupId)));
            // The after-image is built only once every range of this group has been written, so
            // the log pairs the page's before-image with the saved state.
            if (saveVar.get("preData") != null) {
                PermAdminLogHelper.writeAdminGroupPermLog(saveVar.get("appId"), saveVar.get("formNum"), saveVar.get("preData"),
                        PermAdminLogHelper.adminGroupPermSaveImage(adminGroupId, RequestContext.get().getLang().name(), false, null));
            }
        }
    }

    /**
     * Creates the group row when none exists for this id, and sets parent, level and longnumber
     * only in that case. An existing group keeps those three and just gets number, name and
     * description overwritten. Longnumber example: parent longnumber "01.02" with number "03"
     * gives "01.02.03"; with no parent it is "03".
     */
    private static void saveGroup(DynamicObject detail, long adminGroupId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("perm_admingroup");
        DynamicObject group = helper.loadSingle(adminGroupId);
        if (group == null) {
            group = helper.generateEmptyDynamicObject();
            group.set("id", adminGroupId);
            group.set("parent", detail.getLong("parentgroupid"));
            group.set("level", detail.getLong("level"));
            DynamicObject parent = detail.getDynamicObject("parentgroupid");
            group.set("longnumber", parent == null ? detail.getString("number") : parent.getString("longnumber") + "." + detail.getString("number"));
        }
        group.set("number", detail.getString("number"));
        group.set("name", detail.getString("name"));
        group.set("description", detail.getString("description"));
        helper.save(group);
    }

    /** Adds and removes the ids a changed range lists; true when the range changed. */
    private static boolean changeRange(Map<String, String> saveVar, String range, String entity, String groupField, String field, long adminGroupId) {
        // A range that is not flagged touches no table and reports no change.
        if (!"true".equals(saveVar.get(range + "_change"))) {
            return false;
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        List<String> removed = JSON.parseArray(saveVar.getOrDefault(range + "_del_ids", "[]"), String.class);
        // Deletion is limited to this group's rows and runs before the adds, so an id in both
        // lists ends up stored.
        if (!removed.isEmpty()) {
            helper.deleteByFilter(new QFilter[]{new QFilter(groupField, "=", adminGroupId), new QFilter(field, "in", removed)});
        }
        List<DynamicObject> rows = new ArrayList<>();
        // Added ids arrive as strings; one that does not parse as a long throws
        // NumberFormatException out of the operation.
        for (String id : JSON.parseArray(saveVar.getOrDefault(range + "_add_ids", "[]"), String.class)) {
            DynamicObject row = helper.generateEmptyDynamicObject();
            row.set(groupField, adminGroupId);
            row.set(field, Long.parseLong(id));
            rows.add(row);
        }
        // All new rows are saved in one call after they are built.
        helper.save(rows.toArray(new DynamicObject[0]));
        return true;
    }

    private static void saveOrgRange(DynamicObject detail, long adminGroupId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_admingrouporg");
        // All stored org rows of the group go first, so the entries replace the range instead of
        // adding to it.
        helper.deleteByFilter(new QFilter[]{new QFilter("admingroup", "=", adminGroupId)});
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject entry : detail.getDynamicObjectCollection("orgentry")) {
            String orgRange = entry.getString("orgrange");
            // Example: orgrange "101; 102;;" splits into "101" and " 102", because split drops
            // trailing empties, giving adminorg 101 and 102 under the entry's struct. A blank
            // piece such as the middle of "101;;102" is skipped, and a null range adds nothing.
            for (String orgId : orgRange == null ? new String[0] : orgRange.split(";")) {
                if (!orgId.isBlank()) {
                    DynamicObject row = helper.generateEmptyDynamicObject();
                    row.set("admingroup", adminGroupId);
                    row.set("struct", entry.getLong("struct"));
                    row.set("adminorg", Long.parseLong(orgId.trim()));
                    rows.add(row);
                }
            }
        }
        helper.save(rows.toArray(new DynamicObject[0]));
    }

    private static void saveBuRange(DynamicObject detail, long adminGroupId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_admingroupbu");
        // Wipe and rebuild, as for org ranges: one row per pair of entry type and picked org, so
        // an entry with an empty bucarange adds nothing.
        helper.deleteByFilter(new QFilter[]{new QFilter("admingroup", "=", adminGroupId)});
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject entry : detail.getDynamicObjectCollection("buentry")) {
            for (DynamicObject org : entry.getDynamicObjectCollection("bucarange")) {
                DynamicObject row = helper.generateEmptyDynamicObject();
                row.set("admingroup", adminGroupId);
                row.set("buca", entry.getLong("butype"));
                row.set("org", org.getLong("fbasedataid"));
                rows.add(row);
            }
        }
        helper.save(rows.toArray(new DynamicObject[0]));
    }

    /** The stored HR business unit ranges: type id to org ids. */
    private static Map<String, List<Long>> buRange(long adminGroupId) {
        Map<String, List<Long>> map = new LinkedHashMap<>();
        for (DynamicObject row : new HRBaseServiceHelper("hrcs_admingroupbu").query("buca,org",
                new QFilter[]{new QFilter("admingroup", "=", adminGroupId)})) {
            // Groups rows in query order by type id as a string. Example: rows (3,10), (3,11),
            // (4,12) give {"3":[10,11],"4":[12]}.
            map.computeIfAbsent(row.getString("buca.id"), k -> new ArrayList<>()).add(row.getLong("org.id"));
        }
        return map;
    }
}
