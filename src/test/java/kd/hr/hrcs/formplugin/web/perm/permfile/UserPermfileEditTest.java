/*
 * Runs scripted sessions of the permission-file edit form and checks how it fills group, user
 * name, department and position, the org and user pickers, and the refresh flag returned to the
 * list.
 */
package kd.hr.hrcs.formplugin.web.perm.permfile;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.runner.Runner;

class UserPermfileEditTest {
    /**
     * Ann has two jobs: a part-time one in org 12 and a non-part-time Manager job in org 11. File
     * 101 belongs to group 2.
     */
    private static final List<String> DATA = List.of("user 1001",
            "data bos_org [{\"id\":11,\"name\":\"Sales\"},{\"id\":12,\"name\":\"R&D\"}]",
            "data bos_user [{\"id\":1001,\"name\":\"Ann\",\"entryentity\":[{\"dpt\":12,\"position\":\"Lead\",\"ispartjob\":true},"
                    + "{\"dpt\":11,\"position\":\"Manager\",\"ispartjob\":false}]},{\"id\":1002,\"name\":\"Bob\"}]",
            "data hrcs_permfilegrp [{\"id\":1,\"name\":\"HQ\",\"parent\":0},{\"id\":2,\"name\":\"Branch\",\"parent\":0}]",
            "data hrcs_userpermfile [{\"id\":101,\"user\":1001,\"username\":\"Ann\",\"org\":11}]",
            "data hrcs_permfilegrpmember [{\"permfile\":101,\"permfilegrp\":2}]");

    private static String run(String... steps) {
        List<String> script = new java.util.ArrayList<>(DATA);
        script.addAll(List.of(steps));
        return String.join("\n", Runner.run(script));
    }

    @Test
    void fillsGroupUserNameDepartmentAndPosition() {
        String out = run("open hrcs_userpermfile pk=101", "show");
        // The department and position come from Ann's non-part-time job, and the group and member
        // row come from the membership of file 101.
        assertTrue(out.contains("model {\"org\":11,\"id\":101,\"user\":1001,\"username\":\"Ann\",\"permfilegrp\":2,"
                + "\"permfilegrpmember\":1000001,\"department\":11,\"position\":{\"zh_CN\":\"Manager\"}}"), out);
        // The first form opens in group 1, picks org 11 and user Bob, then closes without saving.
        // The second picks Ann, saves and closes.
        out = run("list hrcs_userpermfile", "open hrcs_userpermfile groupId=1", "f7 org", "return [11]", "f7 user",
                "return [1002]", "show", "close", "open hrcs_userpermfile groupId=1", "f7 user", "return [1001]", "op save", "close",
                "query hrcs_permfilegrpmember permfilegrp = 1");
        // For user 1001, with no admin group in DATA, the org picker is limited to org 11.
        assertTrue(out.contains("list of bos_org filters [id in [11]]"), out);
        // The user picker excludes usertype 6 and forbidden users.
        assertTrue(out.contains("list of bos_user filters [usertype != 6 and (isforbidden = 0)]"), out);
        assertTrue(out.contains("model {\"permfilegrp\":1,\"org\":11,\"user\":1002,\"username\":\"Bob\"}"), out);
        // A close without saving tells the list it need not refresh, while a close after saving
        // asks it to refresh.
        assertTrue(out.contains("returnDataToParent {\"isNeedRefresh\":\"false\"}"), out);
        assertTrue(out.contains("returnDataToParent {\"isNeedRefresh\":\"true\"}"), out);
        // The saved file is placed into group 1, the group the form was opened with.
        assertTrue(out.matches("(?s).*> query hrcs_permfilegrpmember permfilegrp = 1\n  hrcs_permfilegrpmember \\{\"permfile\":\\d+,\"permfilegrp\":1,.*"), out);
    }

    @Test
    void orgPickerIsOpenToTopAdminGroups() {
        // Adds a level-2 admin group 7 for user 1001, which removes the org restriction.
        String out = run("data perm_admingroup {\"id\":7,\"level\":2}", "data perm_useradmingroup {\"user\":1001,\"usergroup\":7}",
                "open hrcs_userpermfile", "f7 org");
        assertTrue(out.contains("list of bos_org filters []"), out);
    }
}
