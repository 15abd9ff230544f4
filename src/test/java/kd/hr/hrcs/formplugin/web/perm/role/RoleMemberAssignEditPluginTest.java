/*
 * Tests the member-assignment detail form hrcs_rolememassigndetail with the ROLE fixture and run
 * helper from HRDimGrpContainerPluginTest. The tests cover assigning the role to several
 * permission files at once with validity dates, editing one stored relation, and opening a
 * relation that does not exist.
 */
package kd.hr.hrcs.formplugin.web.perm.role;

import static kd.hr.hrcs.formplugin.web.perm.role.component.HRDimGrpContainerPluginTest.ROLE;
import static kd.hr.hrcs.formplugin.web.perm.role.component.HRDimGrpContainerPluginTest.run;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class RoleMemberAssignEditPluginTest {
    @Test
    void twoFilesGetTheRoleWithItsRangeAndAnExpiringEditChangesOnlyOneAndNotifiesItsUserButAnEndBeforeTheStartIsRefused() {
        // Validity time is switched on in hrcs_permconfig so the entry rows take start and end
        // dates. Two files are passed as a long array, and copy fills in the range. The first save
        // writes relations 1000005 and 1000006. Relation 1000005 is then reopened, shortened to
        // end on 2025-06-30 and saved, and finally given an end date before its start.
        String out = run(ROLE, "data hrcs_permconfig {\"id\":1,\"enablevalidtime\":true}",
                "open hrcs_rolememassigndetail roleId=\"5001\" roleProperty=\"1\" permFileIds:=[5000000001,5000000002]",
                "click copy", "set entryentity[0].validstart 2027-01-01", "set entryentity[0].validend 2028-12-31", "op save", "close",
                "open hrcs_rolememassigndetail roleId=\"5001\" roleProperty=\"1\" isUpdate=\"1\" relationId=1000005L",
                "set entryentity[0].validstart 2025-01-01", "set entryentity[0].validend 2025-06-30", "op save",
                "set entryentity[0].validend 2024-01-01", "op save", "query hrcs_userrolerelat", "query hrcs_permnotify");
        // The range container's title lists East and West from the fixture's dimension 13.
        assertTrue(out.contains("hrcs_dimgrpcontainer: dynabasedatahtml#11#G1#13 html <div class=\"hrcs_datapermcontainer\" title=\"East, West\">"), out);
        assertTrue(out.contains("> click copy\n  hrcs_dimgrpcontainer: close\n  hrcs_rolememassigndetail: showForm hrcs_dimgrpcontainer InContainer"), out);
        assertTrue(out.contains("hrcs_rolememassigndetail: operation save succeeded\n  hrcs_rolememassigndetail: status VIEW"), out);
        assertTrue(out.contains("error: 开始时间不能晚于结束时间。\n  hrcs_rolememassigndetail: operation save cancelled"), out);
        assertTrue(out.contains("\"permfile\":5000000001,\"user\":2001"), out);
        // Only relation 1000005 takes the edited dates, while 1000006 keeps the 2028 end from the
        // first save.
        assertTrue(out.contains("\"validstart\":\"2025-01-01 00:00:00\",\"validend\":\"2025-06-30 00:00:00\",\"customenable\":\"0\",\"id\":1000005}"), out);
        assertTrue(out.contains("\"permfile\":5000000002,\"user\":2002"), out);
        assertTrue(out.contains("\"validend\":\"2028-12-31 00:00:00\",\"customenable\":\"0\",\"id\":1000006}"), out);
        // The edit writes a notice for user 2001, the owner of the edited file.
        assertTrue(out.contains("hrcs_permnotify {\"user\":2001,"), out);
        assertFalse(out.contains("exception"), out);
    }

    @Test
    void aDeletedAssignmentOpensWithItsMessage() {
        // Relation 999 was never stored, so opening it ends with the data-deleted error.
        String out = run(ROLE, "open hrcs_rolememassigndetail roleId=\"5001\" roleProperty=\"1\" isUpdate=\"1\" relationId=999L");
        assertTrue(out.endsWith("error: 数据已删除。"), out);
    }
}
