/*
 * Runs scripted sessions of the admin group detail form on a four-level chain of groups and checks
 * what is shown and stored. The sessions edit group C's functions, apps, orgs, admin orgs and
 * business unit ranges, block a save that leaves no apps, and check the edit lock shared by two
 * users. They also open a top group and block a child's save after its parent changed. Each test
 * prepends SEED through run, so every session starts from the same records.
 */
package kd.hr.hrcs.formplugin.web.perm.hradmin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.runner.Runner;

class AdminGroupPermEditTest {
    /** Groups A > B > C > D (levels 1-4), with functions, apps, orgs, org structures and HR business unit types. */
    private static final String[] SEED = {
            "data bos_user [{\"id\":1,\"number\":\"u1\",\"name\":\"Alice\"},{\"id\":2,\"number\":\"u2\",\"name\":\"Bob\"}]",
            "data perm_admingroup [{\"id\":1000000000001,\"number\":\"A\",\"name\":\"HR\",\"level\":1,\"longnumber\":\"A\"},{\"id\":1000000000002,\"number\":\"B\",\"name\":\"HR East\",\"parent\":1000000000001,\"level\":2,\"longnumber\":\"A.B\"},{\"id\":1000000000003,\"number\":\"C\",\"name\":\"HR East Sales\",\"description\":\"sales\",\"parent\":1000000000002,\"level\":3,\"longnumber\":\"A.B.C\"},{\"id\":1000000000004,\"number\":\"D\",\"name\":\"HR East Sales 1\",\"parent\":1000000000003,\"level\":4,\"longnumber\":\"A.B.C.D\"}]",
            "data perm_useradmingroup [{\"user\":1,\"usergroup\":1000000000001},{\"user\":2,\"usergroup\":1000000000001}]",
            "data perm_permitem [{\"id\":11,\"number\":\"role\",\"name\":\"Roles\"},{\"id\":12,\"number\":\"member\",\"name\":\"Members\"},{\"id\":13,\"number\":\"file\",\"name\":\"Permission files\"}]",
            "data perm_admingroupfunc [{\"usergroup\":1000000000002,\"func\":11},{\"usergroup\":1000000000002,\"func\":12},{\"usergroup\":1000000000002,\"func\":13},{\"usergroup\":1000000000003,\"func\":11},{\"usergroup\":1000000000004,\"func\":11}]",
            "data bos_devportal_bizapp [{\"id\":21,\"number\":\"hrcore\",\"name\":\"HR core\"},{\"id\":22,\"number\":\"payroll\",\"name\":\"Payroll\"},{\"id\":23,\"number\":\"time\",\"name\":\"Time\"}]",
            "data perm_admingroupapp [{\"usergroup\":1000000000002,\"app\":21},{\"usergroup\":1000000000002,\"app\":22},{\"usergroup\":1000000000002,\"app\":23},{\"usergroup\":1000000000003,\"app\":21},{\"usergroup\":1000000000004,\"app\":21}]",
            "data bos_org [{\"id\":31,\"number\":\"HQ\",\"name\":\"Group HQ\"},{\"id\":32,\"number\":\"E\",\"name\":\"East BU\",\"parent\":31},{\"id\":33,\"number\":\"W\",\"name\":\"West BU\",\"parent\":31},{\"id\":34,\"number\":\"ES\",\"name\":\"East Sales\",\"parent\":32}]",
            "data hrcs_admingroupfile [{\"admingroup\":1000000000002,\"org\":31},{\"admingroup\":1000000000002,\"org\":32},{\"admingroup\":1000000000002,\"org\":33},{\"admingroup\":1000000000002,\"org\":34},{\"admingroup\":1000000000003,\"org\":32},{\"admingroup\":1000000000004,\"org\":32}]",
            "data hbss_teamtype [{\"id\":1010,\"name\":\"Admin org\",\"issyspreset\":true},{\"id\":1020,\"name\":\"Project team\",\"issyspreset\":false}]",
            "data haos_otclassify [{\"id\":41,\"name\":\"Administrative\",\"teamtype\":1010},{\"id\":42,\"name\":\"Projects\",\"teamtype\":1020}]",
            "data haos_structproject [{\"id\":51,\"number\":\"S1\",\"name\":\"Admin structure\",\"enable\":\"1\",\"otclassify\":41},{\"id\":52,\"number\":\"S2\",\"name\":\"Project structure\",\"enable\":\"1\",\"otclassify\":42}]",
            "data haos_orgteamquery [{\"id\":61,\"number\":\"HO\",\"name\":\"Head office\",\"structproject\":51},{\"id\":62,\"number\":\"BR\",\"name\":\"Branch\",\"structproject\":51},{\"id\":63,\"number\":\"PX\",\"name\":\"Project X\",\"structproject\":52}]",
            "data hrcs_admingrouporg [{\"admingroup\":1000000000002,\"struct\":51,\"adminorg\":61},{\"admingroup\":1000000000002,\"struct\":51,\"adminorg\":62},{\"admingroup\":1000000000002,\"struct\":52,\"adminorg\":63},{\"admingroup\":1000000000003,\"struct\":51,\"adminorg\":61},{\"admingroup\":1000000000004,\"struct\":51,\"adminorg\":61}]",
            "data hbss_hrbuca [{\"id\":71,\"number\":\"REC\",\"name\":\"Recruiting\",\"isdefault\":true},{\"id\":72,\"number\":\"TRN\",\"name\":\"Training\",\"isdefault\":false}]",
            "data hrcs_admingroupbu [{\"admingroup\":1000000000002,\"buca\":71,\"org\":61},{\"admingroup\":1000000000002,\"buca\":71,\"org\":62},{\"admingroup\":1000000000002,\"buca\":72,\"org\":62},{\"admingroup\":1000000000003,\"buca\":71,\"org\":61},{\"admingroup\":1000000000004,\"buca\":71,\"org\":61}]"};

    /**
     * C is opened for edit with B as its parent and level passed as a quoted string.
     */
    private static final String OPEN_C = "open hrcs_admingroupdetail status=edit adminGroupId=1000000000003 adminGroupParentId=1000000000002 level=\"3\"";

    private static final String OPEN_D = "open hrcs_admingroupdetail status=edit adminGroupId=1000000000004 adminGroupParentId=1000000000003 level=\"4\"";

    /**
     * Builds a new list for each call, so SEED itself is never changed and each session starts
     * from the seed alone.
     */
    private static String run(String... steps) {
        List<String> lines = new ArrayList<>(List.of(SEED));
        lines.addAll(List.of(steps));
        return String.join("\n", Runner.run(lines));
    }

    @Test
    void editedScopeIsStoredOnSave() {
        // Adds function 12, app 22 and org 33. On orgentry row 1, the structure-52 row, it picks
        // admin org 63. It sets org 62 as the range of buentry row 1, then renames the group and
        // saves.
        String out = run(OPEN_C, "tree systree check 12", "click btn_addsys", "tab tabap tabpage_app", "tree apptree check 22", "click btn_addapp",
                "tab tabap tabpage_bizunit", "tree orgtree expand 31", "tree orgtree check 33", "click btn_addorg",
                "row orgentry 1", "click orgname", "return [63]", "set buentry[1].bucarange 62", "set name Sales Team", "item toolbarap btn_save",
                "query perm_admingroupfunc usergroup = 1000000000003", "query perm_admingroupapp usergroup = 1000000000003",
                "query hrcs_admingroupfile admingroup = 1000000000003", "query hrcs_admingrouporg admingroup = 1000000000003",
                "query hrcs_admingroupbu admingroup = 1000000000003", "query perm_admingroup id = 1000000000003");
        // The admin-org picker for orgentry row 1 is limited to that row's structure, 52.
        assertTrue(out.contains("showForm haos_customortreelistf7 list of haos_orgteamquery (multi) filters [structproject = 52]"), out);
        // The selected trees list only C's own items plus the ones added, so 13 and 23 are absent.
        assertTrue(out.contains("selectedsystree addNode 0 全部 [11 Roles, 12 Members]\n  hrcs_admingroupdetail: selectedapptree deleteAllNodes\n"
                + "  hrcs_admingroupdetail: selectedapptree addNode 0 全部 [21 HR core, 22 Payroll]"), out);
        assertTrue(out.contains("success: 保存成功。"), out);
        assertTrue(out.contains("\"usergroup\":1000000000003,\"func\":12"), out);
        assertTrue(out.contains("\"usergroup\":1000000000003,\"app\":22"), out);
        assertTrue(out.contains("{\"admingroup\":1000000000003,\"org\":33"), out);
        assertTrue(out.contains("{\"admingroup\":1000000000003,\"struct\":52,\"adminorg\":63"), out);
        assertTrue(out.contains("{\"admingroup\":1000000000003,\"buca\":72,\"org\":62"), out);
        assertTrue(out.contains("\"name\":\"Sales Team\""), out);
    }

    @Test
    void aGroupWithoutAppsIsNotSaved() {
        // Removing app 21, C's only app, leaves the app range empty.
        String out = run(OPEN_C, "tab tabap tabpage_app", "tree selectedapptree check 21", "click btn_delapp", "item toolbarap btn_save",
                "query bos_log_operation", "query perm_admingroupapp usergroup = 1000000000003");
        assertTrue(out.contains("tip: “应用授权范围”没有分配数据，请完善。"), out);
        // The failed save is still written to the operation log with success false.
        assertTrue(out.contains("\"opdescription\":\"管理员分组C保存失败。\",\"success\":false"), out);
        // The app row from the seed is still there after the refused save.
        assertTrue(out.endsWith("> query perm_admingroupapp usergroup = 1000000000003\n  perm_admingroupapp {\"app\":21,\"usergroup\":1000000000003,\"id\":1000011}"), out);
    }

    @Test
    void aLockedGroupOpensForViewUntilItsEditorCloses() {
        // The first session locks C, and user 2's open falls back to view. When the lock holder
        // closes, the mutex table is empty. User 2 then edits, closes with unsaved changes and
        // confirms, and user 1 finally reopens C.
        String out = run(OPEN_C, "user 2", OPEN_C, "close", "user 1", "close", "query bos_datamutex", "user 2", OPEN_C,
                "set description changed", "close", "confirm yes", "query bos_datamutex", "user 1", OPEN_C);
        assertTrue(out.contains("tip: Alice正在编辑该记录，以查看方式打开。\n  hrcs_admingroupdetail: status VIEW"), out);
        // Nothing is printed between the query and the next step, so no bos_datamutex rows remain.
        assertTrue(out.contains("> query bos_datamutex\n> user 2"), out);
        // An edited group left without saving frees its lock too.
        assertTrue(out.contains("close cancelled\n> confirm yes\n  hrcs_admingroupdetail: close\n> query bos_datamutex\n> user 1"), out);
        // User 1's last open shows no tip, so the lock from user 2's unsaved edit was released.
        assertFalse(out.substring(out.lastIndexOf("> open")).contains("tip:"), out);
    }

    @Test
    void aTopGroupOpens() {
        // A top group is opened with parent "0" and level "1".
        String out = run("open hrcs_admingroupdetail status=edit adminGroupId=1000000000001 adminGroupParentId=\"0\" level=\"1\"");
        assertFalse(out.contains("exception"), out);
    }

    @Test
    void aChildOpenUnderASavedParentCannotSave() {
        // C and D are opened together. C is saved after the confirmation, then D, whose parent is
        // C, tries to save.
        String out = run(OPEN_C, OPEN_D, "focus hrcs_admingroupdetail 1", "set description changed", "item toolbarap btn_save", "confirm yes",
                "focus hrcs_admingroupdetail 2", "item toolbarap btn_save");
        assertTrue(out.contains("success: 保存成功。\n> focus hrcs_admingroupdetail 2"), out);
        // D's save is refused because its parent's rights changed after D was opened.
        assertTrue(out.endsWith("tip: 保存失败，上级管理员权限变动，请退出后重新打开。"), out);
    }
}
