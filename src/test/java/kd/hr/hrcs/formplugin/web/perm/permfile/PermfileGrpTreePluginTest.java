/*
 * Runs a scripted session that moves permission files into a group picked in the group tree. The
 * tree opens with only top-level groups and loads children when a node is expanded. A save on the
 * root node is refused with a tip, and a save without the batch-grouping right is refused with an
 * error. With the grant, every selected file is put into the focused group and the list behind is
 * refreshed.
 */
package kd.hr.hrcs.formplugin.web.perm.permfile;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.runner.Runner;

class PermfileGrpTreePluginTest {
    @Test
    void movesFilesIntoTheFocusedGroupOnlyWithTheRight() {
        String out = String.join("\n", Runner.run(List.of("user 1001",
                "data hrcs_permfilegrp [{\"id\":1,\"name\":\"HQ\",\"parent\":0},{\"id\":2,\"name\":\"Branch\",\"parent\":0},"
                        + "{\"id\":3,\"name\":\"Team\",\"parent\":2},{\"id\":4,\"name\":\"Sub\",\"parent\":3}]",
                "data hrcs_userpermfile [{\"id\":101},{\"id\":102},{\"id\":103}]",
                "data hrcs_permfilegrpmember [{\"permfile\":101,\"permfilegrp\":1},{\"permfile\":103,\"permfilegrp\":3}]",
                "list hrcs_userpermfile", "tree treeview click 3",
                "open hrcs_permfilegrptree permfiles=101,102", "click btnsave",
                "tree usergrouptree expand 2", "tree usergrouptree click 3", "click btnsave",
                "data perm_grant {\"user\":1001,\"app\":\"15NPDX/GJFOO\",\"entity\":\"hrcs_permfilequery\",\"permitem\":\"5=U8YU/Z0W4Z\"}",
                "click btnsave", "query hrcs_permfilegrpmember")));
        // Only groups with parent 0 are added under the root node at first.
        assertTrue(out.contains("usergrouptree addNode 0 全部 [1 HQ, 2 Branch]"), out);
        assertTrue(out.contains("> click btnsave\n  hrcs_permfilegrptree: tip: 不允许选择根节点。"), out);
        // Expanding group 2 adds its child 3 only, not grandchild 4.
        assertTrue(out.contains("usergrouptree addNode 3 Team"), out);
        // The error comes before the grant line, so the permitted save is the third click.
        assertTrue(out.contains("> click btnsave\n  hrcs_permfilegrptree: error: 无“用户授权”的“批量分组”权限，请联系管理员。\n> data"), out);
        // After the move, the list shows all three files again and its selection is cleared.
        assertTrue(out.contains("billlistap refresh: rows [101, 102, 103]\n  bos_list: billlistap clearSelection"), out);
        // File 103's row in group 3 is untouched. File 101's row in group 1 is gone, and 101 and
        // 102 get new rows in group 3.
        assertTrue(out.endsWith("hrcs_permfilegrptree: close\n> query hrcs_permfilegrpmember\n"
                + "  hrcs_permfilegrpmember {\"permfilegrp\":3,\"permfile\":103,\"id\":1000002}\n"
                + "  hrcs_permfilegrpmember {\"permfile\":101,\"permfilegrp\":3,\"id\":1000004}\n"
                + "  hrcs_permfilegrpmember {\"permfile\":102,\"permfilegrp\":3,\"id\":1000005}"), out);
    }
}
