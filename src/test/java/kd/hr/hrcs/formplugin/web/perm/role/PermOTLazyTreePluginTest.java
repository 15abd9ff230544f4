/*
 * Tests the lazy org tree picker hrcs_permotlazytree. The picker loads a team's children only when
 * the team is expanded and returns the chosen nodes to its parent on btnok. SETUP builds one admin
 * structure project with a three-level team tree and puts user 1001 in admin group 1. Each test
 * then sets the group's level and opens the tree with htmlControlKey=orgteam# followed by the
 * project id. The tests cover checking with subordinates included, the entry-list search,
 * disabling outside the admin scope, the tree search, and projects that rely on another project.
 */
package kd.hr.hrcs.formplugin.web.perm.role;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.runner.Runner;

class PermOTLazyTreePluginTest {
    /** Structure project 100: Group, East and West below it, two teams below each; user 1001 in admin group 1. */
    private static final List<String> SETUP = List.of("user 1001",
            "data haos_otclassify {\"id\":1010,\"name\":\"Admin org\"}",
            "data haos_structproject {\"id\":100,\"number\":\"SP1\",\"name\":\"Admin structure\",\"otclassify\":1010}",
            "data haos_orgteamquery [{\"id\":1,\"number\":\"G\",\"name\":\"Group\",\"structproject\":100},"
                    + "{\"id\":11,\"number\":\"G01\",\"name\":\"East\",\"parent\":1,\"structproject\":100},"
                    + "{\"id\":12,\"number\":\"G02\",\"name\":\"West\",\"parent\":1,\"structproject\":100},"
                    + "{\"id\":111,\"number\":\"G0101\",\"name\":\"East Sales\",\"parent\":11,\"structproject\":100},"
                    + "{\"id\":112,\"number\":\"G0102\",\"name\":\"East HR\",\"parent\":11,\"structproject\":100},"
                    + "{\"id\":121,\"number\":\"G0201\",\"name\":\"West Sales\",\"parent\":12,\"structproject\":100},"
                    + "{\"id\":122,\"number\":\"G0202\",\"name\":\"West HR\",\"parent\":12,\"structproject\":100}]",
            "data perm_useradmingroup {\"user\":1001,\"usergroup\":1}");

    /**
     * SETUP comes first, so each test's own data lines are added on top of it before the form
     * opens.
     */
    private static String run(String... steps) {
        List<String> script = new ArrayList<>(SETUP);
        script.addAll(Arrays.asList(steps));
        return String.join("\n", Runner.run(script));
    }

    @Test
    void checkedNodesWithTheirSubordinatesComeBackWholeAfterAnEntrySearchButNotThoseUncheckedWhileItHidesThem() {
        // With cbincludesub set, checking East also checks its loaded children 111 and 112. West
        // is checked while its children are still unloaded, then unchecked before the search. East
        // HR is unchecked while the Sales search hides it.
        String out = run("data perm_admingroup {\"id\":1,\"level\":1}", "open hrcs_permotlazytree htmlControlKey=orgteam#100",
                "tree treeview expand 1", "tree treeview expand 11", "set cbincludesub true", "tree treeview check 11",
                "tree treeview check 12", "show", "tree treeview uncheck 12", "search entrysearchap Sales", "tree treeview uncheck 112", "click btnok");
        assertTrue(out.contains("treeview addNode 1 Group\n  hrcs_permotlazytree: treeview expand 1"), out);
        assertTrue(out.contains("> tree treeview expand 1\n  hrcs_permotlazytree: treeview addNode 11 East\n"
                + "  hrcs_permotlazytree: treeview addNode 12 West"), out);
        assertTrue(out.contains("> tree treeview check 11\n  hrcs_permotlazytree: treeview checkNodes [111, 112]"), out);
        // West is not loaded below yet, but has children; its row keeps its structure project's id
        assertTrue(out.contains("{\"seq\":4,\"id\":\"12\",\"name\":\"West\",\"number\":\"G02\",\"haschildren\":true,"
                + "\"currentotclassifyid\":0,\"currentstructproject\":100,\"currentstructprojectid\":100}"), out);
        // Searching the entry list for Sales redraws it with East Sales as the first row.
        assertTrue(out.contains("> search entrysearchap Sales\n  hrcs_permotlazytree: updateView entryentity\n"
                + "  hrcs_permotlazytree: entryentity row 0 {\"seq\":1,\"id\":\"111\",\"name\":\"East Sales\""), out);
        // Only East and East Sales come back. West was unchecked, and East HR's uncheck made
        // during the search still holds. Both entries report includesub false.
        assertTrue(out.endsWith("returnDataToParent {\"11\":{\"name\":\"East\",\"number\":\"G01\",\"includesub\":false,\"admincontainssub\":false},"
                + "\"111\":{\"name\":\"East Sales\",\"number\":\"G0101\",\"includesub\":false,\"admincontainssub\":false}}\n"
                + "  hrcs_permotlazytree: close"), out);
    }

    @Test
    void onlyTheAdministeredBranchCanBeCheckedAndTheTreeSearchKeepsTheMatchesWithTheirParents() {
        // A level 3 group administers only org 11, so West (12) is disabled and checking it is
        // refused.
        String out = run("data perm_admingroup {\"id\":1,\"level\":3}", "data hrcs_admingrouporg {\"admingroup\":1,\"adminorg\":11}",
                "open hrcs_permotlazytree htmlControlKey=orgteam#100", "tree treeview expand 1", "tree treeview check 12",
                "tree treeview check 11", "search searchap HR", "click clearall", "click btnok");
        assertTrue(out.contains("> tree treeview check 12\n  hrcs_permotlazytree: treeview node 12 is disabled"), out);
        // The HR search rebuilds the tree with the matching teams and their ancestors only, then
        // checks East again, since it was checked before the search.
        assertTrue(out.contains("treeview addNode 1 Group [11 East [112 East HR], 12 West [122 West HR]]\n"
                + "  hrcs_permotlazytree: treeview checkNodes [11]"), out);
        // clearall unchecks East, so btnok returns an empty map.
        assertTrue(out.contains("> click clearall\n  hrcs_permotlazytree: treeview uncheckNodes [11]"), out);
        assertTrue(out.endsWith("returnDataToParent {}\n  hrcs_permotlazytree: close"), out);
    }

    @Test
    void aProjectThatReliesOnAnotherShowsItsTeamsUnderTheOrgsOfThatOne() {
        // Project 200 relies on project 100 and owns only team 113, whose parent is East from
        // project 100.
        String out = run("data perm_admingroup {\"id\":1,\"level\":1}",
                "data haos_structproject {\"id\":200,\"number\":\"SP2\",\"name\":\"Teams\",\"relyonstructproject\":100}",
                "data haos_orgteamquery {\"id\":113,\"number\":\"G0103\",\"name\":\"East Team\",\"parent\":11,\"structproject\":200}",
                "open hrcs_permotlazytree htmlControlKey=orgteam#200", "tree treeview expand 1", "tree treeview expand 11");
        assertTrue(out.contains("treeview addNode 1 Group\n  hrcs_permotlazytree: treeview expand 1"), out);
        // Expanding East lists the relied-on project's own teams and then adds 113 after East HR.
        assertTrue(out.contains("treeview addNode 112 East HR\n  hrcs_permotlazytree: treeview addNode 113 East Team"), out);
    }
}
