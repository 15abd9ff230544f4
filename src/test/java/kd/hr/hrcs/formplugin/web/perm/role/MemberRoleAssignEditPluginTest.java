/*
 * Drives the hrcs_userassignrole form through the shared ROLE fixture and run helper from
 * HRDimGrpContainerPluginTest, then checks the transcript text that run returns. Each test opens
 * the form with OPEN, saves or reopens an assignment, queries the stored rows, and looks for
 * fragments of the output, so the assertions depend on the exact wording and order the runner
 * prints.
 */
package kd.hr.hrcs.formplugin.web.perm.role;

import static kd.hr.hrcs.formplugin.web.perm.role.component.HRDimGrpContainerPluginTest.ROLE;
import static kd.hr.hrcs.formplugin.web.perm.role.component.HRDimGrpContainerPluginTest.run;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MemberRoleAssignEditPluginTest {
    /**
     * Opens the assignment form for role 5001 and permission file 5000000001. Appending isUpdate
     * and userRoleRelateId to this line reopens an existing relation instead of creating a new
     * one.
     */
    private static final String OPEN = "open hrcs_userassignrole roleId=\"5001\" permfileId=5000000001L property=\"1\" enableTime=true";

    @Test
    void aCustomRangeIsStoredWithTheAssignmentAndAnEndBeforeTheStartIsRefused() {
        // The first session picks a custom range (dataproperty 1) and saves. The second reopens
        // relation 1000004, the id the first save is expected to have received, and sets an end
        // date one day before the start.
        String out = run(ROLE, OPEN, "set dataproperty 1", "op save", "query hrcs_userrolerelat", "query hrcs_roledimension relate > 0",
                "close", OPEN + " isUpdate=\"1\" userRoleRelateId=1000004L", "set validstart 2027-01-01", "set validend 2026-12-31", "op save");
        assertTrue(out.contains("hrcs_userassignrole: hide flexgroup, labelap2"), out);
        assertTrue(out.contains("hrcs_userassignrole: operation save succeeded\n  hrcs_userassignrole: status VIEW"), out);
        // User 2001 comes from the ROLE fixture, not from this script; it is the owner of file
        // 5000000001.
        assertTrue(out.contains("\"permfile\":5000000001,\"user\":2001"), out);
        assertTrue(out.contains("\"customenable\":\"1\",\"id\":1000004}"), out);
        // The range row points at the relation through relate 1000004, so the custom range belongs
        // to this assignment alone. The East and West values come from the fixture.
        assertTrue(out.contains("hrcs_roledimension {\"role\":5001,\"bucafunc\":\"11\",\"dimension\":13,\"relate\":1000004,\"notlimit\":\"0\","
                + "\"dimvalues\":\"{\\\"7\\\":{\\\"name\\\":\\\"East\\\",\\\"id\\\":\\\"7\\\"},\\\"8\\\":{\\\"name\\\":\\\"West\\\",\\\"id\\\":\\\"8\\\"}}\""), out);
        assertTrue(out.contains("hrcs_userassignrole: status EDIT"), out);
        // The message says the start time may not be later than the end time. The save is
        // cancelled rather than failed.
        assertTrue(out.contains("error: 开始时间不能晚于结束时间。\n  hrcs_userassignrole: operation save cancelled"), out);
        assertFalse(out.contains("exception"), out);
    }

    @Test
    void cancellingAMemberRemovesItsOwnRangeAndSavingItsOpenEditFails() {
        // Grants user 1001 the rolequery item so the member page can run its cancel. An assignment
        // form stays open on relation 1000005 while the member page deletes that same member.
        String out = run(ROLE, "user 1001", "data perm_grant {\"user\":1001,\"app\":\"hrcs\",\"entity\":\"hrcs_rolequery\",\"permitem\":\"80513208000000ac\"}",
                OPEN, "set dataproperty 1", "op save", "close", "query hrcs_roledimension relate > 0", OPEN + " isUpdate=\"1\" userRoleRelateId=1000005L",
                "open hrcs_rolememassign roleId=\"5001\" roleProperty=\"1\" viewStatus=\"1\"", "row memberentry 0", "item advcontoolbarap delete",
                "close", "set validstart 2027-01-01", "op save", "query hrcs_userrolerelat", "query hrcs_roledimension relate > 0");
        assertTrue(out.contains("hrcs_roledimension {\"role\":5001,\"bucafunc\":\"11\",\"dimension\":13,\"relate\":1000005"), out);
        assertTrue(out.contains("operation rolemembercancel succeeded"), out);
        // Saving the still-open edit after the cancel reports that the data was deleted.
        assertTrue(out.contains("operation save failed: 数据已删除。\n  hrcs_userassignrole: error: 数据已删除。"), out);
        // Both final queries print nothing after their command lines, so the cancel removed the
        // relation and its own range rows.
        assertTrue(out.endsWith("> query hrcs_userrolerelat\n> query hrcs_roledimension relate > 0"), out);
    }
}
