/*
 * Drives the hrcs_activityfieldtree form through a Runner script and checks its printed output. It
 * covers how a clicked or double-clicked node of the field tree is returned to the parent in
 * single mode, and which nodes multi mode returns.
 */
package kd.hr.hrcs.formplugin.web.activity;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.runner.Runner;

class ActivityFieldTreePluginTest {
    /**
     * A tree option with root bos_user, leaf bos_user.name, and branch bos_user.dpt holding one
     * leaf, bos_user.dpt.name.
     */
    private static final String TREE = "treenodes={\"id\":\"bos_user\",\"text\":\"User\",\"children\":["
            + "{\"parentid\":\"bos_user\",\"id\":\"bos_user.name\",\"text\":\"Name\"},"
            + "{\"parentid\":\"bos_user\",\"id\":\"bos_user.dpt\",\"text\":\"Department\",\"children\":["
            + "{\"parentid\":\"bos_user.dpt\",\"id\":\"bos_user.dpt.name\",\"text\":\"Department name\"}]}]}";

    /**
     * Joins the Runner's output lines with newlines, so one contains check can cover a sequence of
     * steps.
     */
    private static String run(String... steps) {
        return String.join("\n", Runner.run(List.of(steps)));
    }

    @Test
    void okReturnsTheClickedFieldAndAWrongTypeIsRefused() {
        String out = run("open hrcs_activityfieldtree multiFlag=false rowindex=1 fieldType=text " + TREE,
                "tree tv_fields click bos_user.dpt", "click btnok",
                "tree tv_fields click bos_user.dpt.name", "click btnok");
        // The error line is followed directly by the next tree step, so OK on the branch node with
        // fieldType=text leaves the form open.
        assertTrue(out.contains("> click btnok\n  hrcs_activityfieldtree: error shown: 请选择合规的字段。\n> tree"), out);
        assertTrue(out.endsWith("returnDataToParent {\"currNodeId\":\"bos_user.dpt.name\",\"currNodeName\":\"Department name\"}\n"
                + "  hrcs_activityfieldtree: close"), out);
    }

    @Test
    void multiModeReturnsSelectedLeavesOnly() {
        String out = run("open hrcs_activityfieldtree multiFlag=true rowindex=0 " + TREE,
                "tree tv_fields click bos_user.name", "tree tv_fields click bos_user.dpt", "click btnok");
        assertTrue(out.contains("hide selectfieldvalue, selectfieldname"), out);
        // Only the leaf name comes back; the clicked branch dpt is left out.
        assertTrue(out.contains("returnDataToParent [{\"id\":\"bos_user.name\",\"isParent\":false,\"parentid\":\"bos_user\",\"text\":\"Name\"}]"), out);
    }

    @Test
    void doubleClickReturnsAtOnceButNotOnThePlaceholderRoot() {
        String out = run("open hrcs_activityfieldtree multiFlag=false rowindex=1", "tree tv_fields dblclick 0");
        // With no tree option, double-clicking node 0 returns nothing to the parent.
        assertFalse(out.contains("returnDataToParent"), out);
        // With fieldType=other, a branch node is accepted on double click and the form closes.
        out = run("open hrcs_activityfieldtree multiFlag=false rowindex=1 fieldType=other " + TREE, "tree tv_fields dblclick bos_user.dpt");
        assertTrue(out.endsWith("returnDataToParent {\"currNodeId\":\"bos_user.dpt\",\"currNodeName\":\"Department\"}\n"
                + "  hrcs_activityfieldtree: close"), out);
    }
}
