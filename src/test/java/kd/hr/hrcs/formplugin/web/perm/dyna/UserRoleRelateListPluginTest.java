/*
 * Runs scripted sessions of the user-role assignment list and checks which assignments the current
 * admin can see and cancel. Visibility comes from the user's admin group, the schemes' admin
 * ranges, the tree of groups and the org on each permission file. The first test also follows the
 * scheme and role links and the permission-file picker, then cancels two assignments and checks
 * the resulting log records.
 */
package kd.hr.hrcs.formplugin.web.perm.dyna;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.runner.Runner;

class UserRoleRelateListPluginTest {
    /**
     * User 1001 belongs to group 2, which sits under group 1, has level 3 and covers org 200.
     */
    @Test
    void listShowsViewableAssignmentsAndCancelAssignRemovesTheSelectedOnes() {
        String out = String.join("\n", Runner.run(List.of("user 1001",
                "data perm_admingroup [{\"id\":1,\"name\":\"HR Admins\",\"longnumber\":\"G1\",\"level\":1},{\"id\":2,\"name\":\"West Admins\",\"parent\":1,\"longnumber\":\"G1.G2\",\"level\":3}]",
                "data perm_useradmingroup {\"user\":1001,\"usergroup\":2}",
                "data hrcs_admingroupfile {\"admingroup\":2,\"org\":200}",
                "data hrcs_dynascheme [{\"id\":11,\"boid\":11,\"number\":\"S1\"},{\"id\":12,\"boid\":12,\"number\":\"S2\"}]",
                "data hrcs_dynaschemerange [{\"scheme\":11,\"admingroup\":2},{\"scheme\":12,\"admingroup\":1}]",
                "data perm_role [{\"id\":31,\"number\":\"R1\",\"name\":\"Role one\"},{\"id\":32,\"number\":\"R2\",\"name\":\"Role two\"}]",
                "data hrcs_userpermfile [{\"id\":501,\"username\":\"Alice\",\"org\":100},{\"id\":502,\"username\":\"Bob\",\"org\":200},{\"id\":503,\"username\":\"Carol\",\"org\":100}]",
                "data hrcs_userrolerelat [{\"id\":701,\"role\":31,\"permfile\":501,\"scheme\":11},{\"id\":702,\"role\":32,\"permfile\":502,\"scheme\":12},"
                        + "{\"id\":703,\"role\":32,\"permfile\":503,\"scheme\":12}]",
                "list hrcs_userrolerelat", "op cancelassign",
                "link scheme_number 0", "return", "link role_number 1", "return", "f7 permfile.username", "return",
                "row billlistap 0 1", "op cancelassign",
                "data perm_grant {\"user\":1001,\"app\":\"hrcs\",\"entity\":\"hrcs_rolequery\",\"permitem\":\"80513208000000ac\"}",
                "op cancelassign", "confirm ok", "query hrcs_userrolerelat", "query hrcs_permlog")));
        // Row 701 shows because scheme 11's range names group 2. Of the two scheme-12 rows, only
        // 702 shows; its permission file is in org 200, while 703's file is in org 100.
        assertTrue(out.contains("billlistap refresh: rows [701, 702]"), out);
        // Running cancelassign with no selected row stops with a tip asking for a selection.
        assertTrue(out.contains("> op cancelassign\n  bos_list: tip: 请选择要取消的分配记录。\n  bos_list: operation cancelassign cancelled"), out);
        // The scheme link opens scheme 11 in view mode, passing hyperEnter "1".
        assertTrue(out.contains("showForm hrcs_dynascheme pk 11 MainNewTabPage VIEW params {\"hyperEnter\":\"1\"}"), out);
        // The role link opens the role form titled with the role name and passes roleId as a
        // string.
        assertTrue(out.contains("showForm hrcs_modifyrole MainNewTabPage VIEW \"Role two\" params {\"roleId\":\"32\"}"), out);
        // The permission-file picker is multi-select and limited to the group's org 200.
        assertTrue(out.contains("showForm bos_listf7 list of hrcs_userpermfile (multi) filters [org.id in [200]]"), out);
        // Before the grant, cancelling is refused with an error about lacking the assign right in
        // role management.
        assertTrue(out.contains("error: 您无权进行角色管理中的“分配”操作。\n  bos_list: operation cancelassign cancelled"), out);
        // After the confirmation, the selection is cleared and the list refreshes to no rows. Only
        // the hidden assignment 703 is left in the table.
        assertTrue(out.contains("> confirm ok\n  bos_list: billlistap clearSelection\n  bos_list: billlistap refresh: rows []\n"
                + "> query hrcs_userrolerelat\n  hrcs_userrolerelat {\"role\":32,\"scheme\":12,\"id\":703,\"permfile\":503}\n> query hrcs_permlog"), out);
        // Each cancelled assignment gets a dynaPermScheme_cancel log row that records the role id,
        // the permission file and the operator.
        assertTrue(out.contains("{\"logtype\":\"dynaPermScheme_cancel\",\"userrolerelat\":702,\"role\":\"32\",\"permfile\":502,\"operator\":1001"), out);
    }

    /**
     * User 1002's group 3 has level 2 and is a sibling of group 2, not below it. Scheme 11's range
     * covers group 2 and its subordinates, so 701 stays hidden. Scheme 12's range covers group 1
     * and its subordinates, so 702 shows even though its file's org 100 is not group 3's org 200.
     */
    @Test
    void aSubGroupSeesSchemesOfARangeWithSubordinatesAndLowLevelsAreNotWidenedByOrg() {
        String out = String.join("\n", Runner.run(List.of("user 1002",
                "data perm_admingroup [{\"id\":1,\"longnumber\":\"G1\",\"level\":1},{\"id\":2,\"parent\":1,\"longnumber\":\"G1.G2\",\"level\":2},"
                        + "{\"id\":3,\"parent\":1,\"longnumber\":\"G1.G3\",\"level\":2}]",
                "data perm_useradmingroup {\"user\":1002,\"usergroup\":3}",
                "data hrcs_admingroupfile {\"admingroup\":3,\"org\":200}",
                "data hrcs_dynascheme [{\"id\":11,\"boid\":11},{\"id\":12,\"boid\":12}]",
                "data hrcs_dynaschemerange [{\"scheme\":11,\"admingroup\":2,\"includesub\":true},{\"scheme\":12,\"admingroup\":1,\"includesub\":true}]",
                "data hrcs_userpermfile [{\"id\":501,\"org\":200},{\"id\":502,\"org\":100}]",
                "data hrcs_userrolerelat [{\"id\":701,\"permfile\":501,\"scheme\":11},{\"id\":702,\"permfile\":502,\"scheme\":12}]",
                "list hrcs_userrolerelat", "f7 permfile.username")));
        assertTrue(out.contains("billlistap refresh: rows [702]\n"), out);
        // For this level-2 group the picker carries no org filter.
        assertTrue(out.contains("showForm bos_listf7 list of hrcs_userpermfile (multi) filters [] "), out);
    }
}
