/*
 * Tests role maintenance in hrcs_modifyrole on an existing role: editing its function-permission
 * tree, saving, the edit lock kept in bos_datamutex, and the prompt shown on close. run seeds the
 * shared PLATFORM plus role 1 in the raw permission tables and gives users 1001 and 1002 the
 * modify right. It leaves user 1001 with the page open and switched to edit by toolbar modify,
 * which takes the lock. The tests then query the SQL tables or data entities to see what the save
 * wrote.
 */
package kd.hr.hrcs.formplugin.web.perm.role;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.runner.Runner;

class RoleMaintainTest {
    /** Role R001 holding View and Modify of the person file; users 1001 and 1002 may change roles. */
    private static String run(String... steps) {
        // Starts from PLATFORM so that the cloud, app, entity and item ids used in the tree node
        // keys exist.
        List<String> script = new ArrayList<>(NewRoleTest.PLATFORM);
        script.addAll(List.of("data perm_role {\"id\":1,\"number\":\"R001\",\"name\":\"Role One\",\"roletype\":\"1\"}",
                "data hrcs_role {\"id\":1,\"property\":\"0\",\"isintersection\":\"0\",\"usescope\":\"0\"}",
                "sql insert into t_perm_roleperm (fid, froleid) values ('90', '1')",
                "sql insert into t_perm_rolepermdetial (fid, fentitytypeid, fbizappid, fpermitemid) values "
                        + "('90', 'hrpi_person', 'A1', 'P1'), ('90', 'hrpi_person', 'A1', 'P2')",
                "data perm_grant [{\"user\":1001,\"app\":\"hrcs\",\"entity\":\"hrcs_rolequery\",\"permitem\":\"modify\"},"
                        + "{\"user\":1002,\"app\":\"hrcs\",\"entity\":\"hrcs_rolequery\",\"permitem\":\"modify\"}]",
                "user 1001", "open hrcs_modifyrole roleId:=\"1\"", "item toolbarap modify"));
        script.addAll(List.of(steps));
        return String.join("\n", Runner.run(script));
    }

    @Test
    void removingOneItemAndAddingAnotherEntitySavesExactlyTheNewSetAndReleasesTheLock() {
        // Checks the P2 (modify) node of hrpi_person in the role's tree and deletes it. It then
        // adds the hrcs_label entity from the full tree; that entity's only function permission is
        // F3 with P1.
        String out = run("tree tree_funcperm expand C1#cloud", "tree tree_funcperm expand A1#app",
                "tree tree_funcperm expand E1|hrpi_person@A1#entity", "tree tree_funcperm check hrpi_person|P2@A1#permItem",
                "click btn_delnode", "tree tree_allfunctionperm expand C2#cloud", "tree tree_allfunctionperm expand A2#app",
                "tree tree_allfunctionperm click E2|hrcs_label@A2#entity", "click btn_addnode", "item toolbarap btnsave",
                "sql select r.froleid, d.fentitytypeid, d.fbizappid, d.fpermitemid from t_perm_roleperm r "
                        + "join t_perm_rolepermdetial d on d.fid = r.fid order by d.fentitytypeid, d.fpermitemid",
                "query bos_datamutex");
        assertTrue(out.contains("success: 保存成功"), out);
        // After the save only hrcs_label P1 and hrpi_person P1 remain. The mutex query prints no
        // row, so the save released the lock.
        assertTrue(out.endsWith("row {\"froleid\":\"1\",\"fentitytypeid\":\"hrcs_label\",\"fbizappid\":\"A2\",\"fpermitemid\":\"P1\"}\n"
                + "  row {\"froleid\":\"1\",\"fentitytypeid\":\"hrpi_person\",\"fbizappid\":\"A1\",\"fpermitemid\":\"P1\"}\n"
                + "> query bos_datamutex"), out);
    }

    @Test
    void anItemHeldAndRelatedToAnotherHeldItemIsStoredOnce() {
        // Adds a relation that makes hrpi_person view related to modify, then reopens the page so
        // the relation is loaded.
        String out = run("data hrcs_permrelat {\"entitytype\":\"hrpi_person\",\"bizapp\":\"A1\",\"mainpermitem\":\"modify\","
                        + "\"entryentity\":[{\"entitytypeid\":\"hrpi_person\",\"app\":\"A1\",\"permitemid\":\"view\"}]}",
                "close", "open hrcs_modifyrole roleId:=\"1\"", "item toolbarap modify", "tree tree_allfunctionperm expand C2#cloud",
                "tree tree_allfunctionperm expand A2#app", "tree tree_allfunctionperm click E2|hrcs_label@A2#entity", "click btn_addnode",
                "item toolbarap btnsave", "sql select d.fentitytypeid, d.fpermitemid from t_perm_rolepermdetial d order by 1, 2");
        assertTrue(out.contains("success: 保存成功"), out);
        // hrpi_person P1 is stored once, even though it is both held directly and related to the
        // held P2.
        assertTrue(out.endsWith("row {\"fentitytypeid\":\"hrcs_label\",\"fpermitemid\":\"P1\"}\n"
                + "  row {\"fentitytypeid\":\"hrpi_person\",\"fpermitemid\":\"P1\"}\n  row {\"fentitytypeid\":\"hrpi_person\",\"fpermitemid\":\"P2\"}"), out);
    }

    @Test
    void savingKeepsTheRolesDataRangeAndItsMembersOwnRanges() {
        // Seeds a role-level range (relate 0) and a member's own range (relate 5), then saves
        // without any change.
        String out = run("data hrcs_entityctrl {\"entitytype\":\"hrpi_person\",\"bucafunc\":11,\"ctrlperm\":true}",
                "data hrcs_dimension {\"id\":21,\"number\":\"org\",\"name\":\"Org\",\"showtype\":\"list\",\"dimgroup\":\"G1\"}",
                "data hrcs_roledimension [{\"role\":1,\"bucafunc\":\"11\",\"dimension\":21,\"relate\":0,\"notlimit\":\"0\","
                        + "\"dimvalues\":\"{\\\"7\\\":{\\\"name\\\":\\\"East\\\"}}\"},{\"role\":1,\"bucafunc\":\"11\",\"dimension\":21,\"relate\":5}]",
                "close", "open hrcs_modifyrole roleId:=\"1\"", "item toolbarap modify", "item toolbarap btnsave", "query hrcs_roledimension");
        assertTrue(out.contains("success: 保存成功"), out);
        // Both rows survive the save, and the role-level range keeps its dimension values.
        assertTrue(out.contains("\"relate\":5,"), out);
        assertTrue(out.contains("\"relate\":0,\"notlimit\":\"0\",\"dimvalues\":\"{\\\"7\\\":{\\\"name\\\":\\\"East\\\"}}\""), out);
    }

    @Test
    void answeringNoToTheClosePromptKeepsThePagesWorkForTheSave() {
        // Adds hrcs_label and then tries to close. Answering no keeps the page and its unsaved
        // tree for the later save.
        String out = run("tree tree_allfunctionperm expand C2#cloud", "tree tree_allfunctionperm expand A2#app",
                "tree tree_allfunctionperm click E2|hrcs_label@A2#entity", "click btn_addnode", "close", "confirm no",
                "item toolbarap btnsave", "sql select d.fentitytypeid from t_perm_rolepermdetial d where d.fpermitemid = 'P1' order by 1");
        // The prompt says the data has changed and asks whether to go on exiting.
        assertTrue(out.contains("confirm (YesNo): 数据已改变，是否继续退出？"), out);
        assertTrue(out.contains("success: 保存成功"), out);
        // Both entities now hold P1, so the entity added before the prompt was saved.
        assertTrue(out.endsWith("row {\"fentitytypeid\":\"hrcs_label\"}\n  row {\"fentitytypeid\":\"hrpi_person\"}"), out);
    }

    @Test
    void answeringYesToTheClosePromptClosesThePageAndHandsTheLockOn() {
        // Answering yes closes the page without saving. User 1002 then opens the role and takes
        // the lock.
        String out = run("tree tree_allfunctionperm expand C2#cloud", "tree tree_allfunctionperm expand A2#app",
                "tree tree_allfunctionperm click E2|hrcs_label@A2#entity", "click btn_addnode", "close", "confirm yes",
                "user 1002", "open hrcs_modifyrole roleId:=\"1\"", "item toolbarap modify", "query bos_datamutex");
        assertTrue(out.contains("> confirm yes\n  hrcs_modifyrole: close\n> user 1002"), out);
        // The lock row now belongs to user 1002 on page2, so closing released user 1001's lock.
        assertTrue(out.endsWith("bos_datamutex {\"entitykey\":\"perm_role\",\"objectid\":\"1\",\"groupid\":\"modify\","
                + "\"user\":1002,\"pageid\":\"page2\",\"id\":1000004}"), out);
    }

    @Test
    void aSecondUserMeetsTheLockAndAUserWithoutTheRightStaysReadOnly() {
        // User 1002 holds the right but meets user 1001's lock. User 1003 has no grant at all.
        String out = run("user 1002", "open hrcs_modifyrole roleId:=\"1\"", "item toolbarap modify",
                "user 1003", "open hrcs_modifyrole roleId:=\"1\"", "item toolbarap modify");
        String second = out.substring(out.indexOf("> user 1002"), out.indexOf("> user 1003"));
        String third = out.substring(out.indexOf("> user 1003"));
        // The tip says the role is being modified or is having members assigned, so it cannot be
        // modified.
        assertTrue(second.contains("tip: 该角色正在修改中或者正在分配成员，不允许修改角色。"), out);
        // The tip says the user lacks the modify right of role management.
        assertTrue(third.contains("tip: 您没有角色管理的“修改”权限。"), out);
        // Neither page enters EDIT status.
        assertFalse(second.contains("status EDIT") || third.contains("status EDIT"), out);
    }
}
