/*
 * Tests the role member list hrcs_rolememassign: adding permission files through an F7 list,
 * paging, sorting and filtering the members, cancelling a member, confirming a repeated
 * assignment, batch validity dates, and the assignment lock in bos_datamutex. SETUP seeds one org,
 * three users who each have a permission file in it, the enabled role R1, and a grant for user
 * 1001. run appends each test's steps to SETUP. The count helper lets an assertion check how many
 * rows a query printed.
 */
package kd.hr.hrcs.formplugin.web.perm.role;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.runner.Runner;

class RoleMemberAssignTest {
    /** Role R1, three users with a permission file each, and user 1001 who may assign. */
    private static final List<String> SETUP = List.of("user 1001",
            "data bos_org {\"id\":10,\"number\":\"HR01\",\"name\":\"HR BU\"}",
            "data bos_user [{\"id\":2001,\"number\":\"u1\",\"name\":\"Ann\"},{\"id\":2002,\"number\":\"u2\",\"name\":\"Bob\"},"
                    + "{\"id\":2003,\"number\":\"u3\",\"name\":\"Cid\"}]",
            "data hrcs_userpermfile [{\"id\":3000000301,\"user\":2001,\"org\":10},{\"id\":3000000302,\"user\":2002,\"org\":10},"
                    + "{\"id\":3000000303,\"user\":2003,\"org\":10}]",
            "data perm_role {\"id\":1000000001,\"number\":\"R1\",\"name\":\"Role A\",\"enable\":\"1\"}",
            "data perm_grant {\"user\":1001,\"app\":\"hrcs\",\"entity\":\"hrcs_rolequery\",\"permitem\":\"80513208000000ac\"}");

    private static String run(String... steps) {
        List<String> script = new ArrayList<>(SETUP);
        script.addAll(Arrays.asList(steps));
        return String.join("\n", Runner.run(script));
    }

    /**
     * Counts occurrences by splitting on the quoted text with limit -1, which keeps trailing empty
     * pieces. For example, "a,b," split on "," gives three pieces, so the count is 2.
     */
    private static int count(String out, String text) {
        return out.split(java.util.regex.Pattern.quote(text), -1).length - 1;
    }

    @Test
    void pickedFilesAreAssignedShownPageByPageAndACancelledOneIsRemoved() {
        // Picks files 301 and 303, sorts by name descending, pages one row at a time and deletes
        // Ann's row. User 1002, who has no grant, then tries delete and add. Back as user 1001, an
        // add is cancelled with an empty return, and a modify lock held by another user makes the
        // last add fail.
        String out = run("open hrcs_rolememassign roleId=\"1000000001\" roleProperty=\"0\" viewStatus=\"1\"",
                "item advcontoolbarap add", "return [3000000301,3000000303]", "query hrcs_userrolerelat",
                "sort memberentry membername desc", "page memberentry 1 1", "page memberentry 2", "row memberentry 1",
                "item advcontoolbarap delete", "query hrcs_userrolerelat",
                "user 1002", "item advcontoolbarap delete", "item advcontoolbarap add", "query bos_datamutex",
                "user 1001", "item advcontoolbarap add", "return", "query bos_datamutex",
                "data bos_datamutex {\"entitykey\":\"perm_role\",\"objectid\":\"1000000001\",\"groupid\":\"modify\",\"user\":1003,\"pageid\":\"other\"}",
                "item advcontoolbarap add", "query bos_datamutex");
        // New relations default to a validity from today to 36 months later.
        String today = LocalDate.now().toString();
        String end = LocalDate.now().plusMonths(36).toString();
        // The picker excludes the acting user's own files and users who are forbidden.
        assertTrue(out.contains("showForm bos_listf7 list of hrcs_userpermfile (multi) filters [user != 1001, user.isforbidden = 0"), out);
        String stored = out.substring(out.indexOf("> query hrcs_userrolerelat"), out.indexOf("> sort"));
        assertEquals(2, count(stored, "\"validstart\":\"" + today), stored);
        assertEquals(2, count(stored, "\"validend\":\"" + end), stored);
        assertTrue(stored.contains("\"permfile\":3000000301") && stored.contains("\"permfile\":3000000303"), stored);
        // Sorting by name descending with a page size of 1 puts Cid on page 1 and Ann on page 2.
        assertTrue(out.contains("memberentry page 1/2 of 2 rows: [{\"membername\":{\"zh_CN\":\"Cid\"},\"membernumber\":\"u3\""), out);
        assertTrue(out.contains("memberentry page 2/2 of 2 rows: [{\"membername\":{\"zh_CN\":\"Ann\"},\"membernumber\":\"u1\""), out);
        assertTrue(out.contains("operation rolemembercancel succeeded\n  hrcs_rolememassign: updateView\n"
                + "  hrcs_rolememassign: memberentry page 1/1 of 1 rows: [{\"membername\":{\"zh_CN\":\"Cid\"}"), out);
        String left = out.substring(out.lastIndexOf("> query hrcs_userrolerelat"), out.indexOf("> user 1002"));
        assertEquals(1, count(left, "hrcs_userrolerelat {"), left);
        assertTrue(left.contains("\"permfile\":3000000303"), left);
        // Both attempts by user 1002 get the message that they have no right to assign.
        assertEquals(2, count(out, "您无权进行角色管理中的“分配”操作。"), out);
        assertFalse(out.contains("该角色正在分配成员"), out);
        // a refused or cancelled add gives back the assignment lock at once
        assertTrue(out.contains("tip: 当前角色正在修改中，不允许分配成员。"), out);
        assertFalse(out.contains("\"groupid\":\"assign\""), out);
    }

    @Test
    void aRelationWithoutAFileIsLeftOutOfItsPageAndASecondSortOrdersTiesOfTheFirst() {
        // Adds all three files, then inserts relation 9 for user 2002 without a permission file.
        // The total still counts four rows, but relation 9 is left out of the page shown.
        String out = run("open hrcs_rolememassign roleId=\"1000000001\" roleProperty=\"0\" viewStatus=\"1\"",
                "item advcontoolbarap add", "return [3000000301,3000000302,3000000303]",
                "data hrcs_userrolerelat {\"id\":9,\"role\":1000000001,\"user\":2002}",
                "page memberentry 1 2", "sort memberentry hrbu asc", "sort memberentry membername desc");
        // A page size of 2 over four rows gives two pages, with Ann first.
        assertTrue(out.contains("> page memberentry 1 2\n  hrcs_rolememassign: memberentry page 1/2 of 4 rows: [{\"membername\":{\"zh_CN\":\"Ann\"}"), out);
        // Every file shares the same hrbu, so the first sort ties throughout and the name sort
        // puts Cid first.
        assertTrue(out.contains("> sort memberentry membername desc\n  hrcs_rolememassign: memberentry page 1/2 of 4 rows: [{\"membername\":{\"zh_CN\":\"Cid\"}"), out);
        assertFalse(out.contains("exception"), out);
    }

    @Test
    void aRepeatedFileWaitsForTheConfirmationAndADisabledRoleIsRefused() {
        // Assigns Ann, then picks Ann and Bob, so Ann's repeat asks for confirmation. The test
        // then filters to u1, opens her detail, and finally disables R1 before trying another add.
        String out = run("open hrcs_rolememassign roleId=\"1000000001\" roleProperty=\"0\" viewStatus=\"1\"",
                "item advcontoolbarap add", "return [3000000301]", "item advcontoolbarap add", "return [3000000301,3000000302]",
                "query hrcs_userrolerelat", "confirm yes", "query hrcs_userrolerelat", "filter memberentry membernumber = u1",
                "row memberentry 0", "op donothing_setup", "close",
                "data perm_role {\"id\":1000000001,\"number\":\"R1\",\"name\":\"Role A\",\"enable\":\"0\"}", "item advcontoolbarap add");
        // The confirmation names the user with her org and asks whether to assign the current role
        // to her again.
        assertTrue(out.contains("confirm (OKCancel): “Ann(HR BU)”已分配过当前角色，确定继续分配吗？"), out);
        int confirm = out.indexOf("> confirm yes");
        assertEquals(2, count(out.substring(0, confirm), "hrcs_userrolerelat {"), out);
        // Ann's file holds the role once: the repeat renews her relation
        assertEquals(2, count(out.substring(confirm), "hrcs_userrolerelat {"), out);
        assertTrue(out.contains("memberentry page 1/1 of 1 rows: [{\"membername\":{\"zh_CN\":\"Ann\"}"), out);
        assertTrue(out.contains("showForm hrcs_rolememassigndetail MainNewTabPage ADDNEW params {\"roleProperty\":\"0\",\"roleId\":\"1000000001\","
                + "\"relationId\":"), out);
        // The tip says the role is disabled and cannot be modified, and the add is cancelled.
        assertTrue(out.endsWith("tip: 该角色已禁用，无法修改角色。\n  hrcs_rolememassign: advcontoolbarap item add cancelled"), out);
        assertFalse(out.contains("exception"), out);
    }

    @Test
    void batchValidityStoresEveryRowWithTheDialogsDatesAndARepeatedPickRenewsTheRelation() {
        // Validity time is switched on. File 309 is picked but has no stored file. batchsetvalid
        // returns JSON whose two fields hold quoted date strings, and then the rows are saved.
        // Clicking lblnumber opens the role's maintenance page. A second round picks Bob again,
        // confirms, and sets later dates.
        String out = run("data hrcs_permconfig {\"id\":1,\"enablevalidtime\":true}",
                "open hrcs_rolememassign roleId=\"1000000001\" roleProperty=\"0\" viewStatus=\"1\"",
                "item advcontoolbarap add", "return [3000000302,3000000303,3000000309]",
                "item advcontoolbarap batchsetvalid", "return {\"validstart\":\"\\\"2027-01-01\\\"\",\"validend\":\"\\\"2028-06-30\\\"\"}",
                "op save", "query hrcs_userrolerelat", "click lblnumber", "close", "close",
                "item advcontoolbarap add", "return [3000000302]", "confirm yes",
                "item advcontoolbarap batchsetvalid", "return {\"validstart\":\"\\\"2029-01-01\\\"\",\"validend\":\"\\\"2030-06-30\\\"\"}",
                "op save", "close", "query hrcs_userrolerelat", "query bos_datamutex");
        assertTrue(out.contains("showForm hrcs_batchsetvalidity MainNewTabPage ADDNEW params {"), out);
        assertTrue(out.contains("hrcs_batchsetvalidity: lblname text Role A\n  hrcs_batchsetvalidity: lblnumber text R1"), out);
        // 3000000309 was picked but is no longer stored: it gets no row
        assertFalse(out.contains("hrcs_batchsetvalidity: exception") || out.contains("entryentity row 2"), out);
        // Row 1 is Cid, after Bob in row 0. The row carries the dialog's dates in date-time form.
        assertTrue(out.contains("entryentity row 1 {\"seq\":2,\"usernumber\":\"u3\",\"username\":\"Cid\",\"hrbu\":\"HR BU\","
                + "\"permfileid\":\"3000000303\",\"validstart\":\"2027-01-01 00:00:00\",\"validend\":\"2028-06-30 00:00:00\"}"), out);
        String stored = out.substring(out.indexOf("> query hrcs_userrolerelat"), out.indexOf("> click lblnumber"));
        assertEquals(2, count(stored, "\"validstart\":\"2027-01-01 00:00:00\",\"validend\":\"2028-06-30 00:00:00\""), stored);
        assertTrue(stored.contains("\"permfile\":3000000302") && stored.contains("\"permfile\":3000000303"), stored);
        // The role-number label in the dialog opens maintenance for Role A.
        assertTrue(out.contains("showForm hrcs_modifyrole MainNewTabPage ADDNEW \"Role A\" params {\"roleId\":\"1000000001\"}"), out);
        String renewed = out.substring(out.lastIndexOf("> query hrcs_userrolerelat"));
        // There are still two relations after the repeat, because Bob's relation was renewed with
        // the 2029–2030 dates rather than added a second time.
        assertEquals(2, count(renewed, "hrcs_userrolerelat {"), renewed);
        assertTrue(renewed.contains("\"permfile\":3000000302,\"user\":2002") && renewed.contains("\"validstart\":\"2029-01-01 00:00:00\",\"validend\":\"2030-06-30"), renewed);
        // closing the page gives back the role's assignment lock that it took
        assertTrue(out.endsWith("> query bos_datamutex"), out);
    }
}
