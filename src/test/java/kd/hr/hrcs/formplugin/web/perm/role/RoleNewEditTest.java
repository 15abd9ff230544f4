/*
 * Runs the role new/edit page hrcs_rolenew through scripts and checks the printed output. It
 * covers numbering from a coding rule, the duplicate checks on name and number, and the group
 * field with its label and F7 filter. It also checks that a stored role reopens with its stored
 * property and saves edits to both perm_role and hrcs_role.
 */
package kd.hr.hrcs.formplugin.web.perm.role;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.runner.Runner;

class RoleNewEditTest {
    @Test
    void newRolesAreNumberedCheckedAndLabelledByGroup() {
        // The coding rule for perm_role has prefix R, sequence length 3 and serial 0. The test
        // expects R001 for the first page and R002 for the page opened later in the same run. The
        // seeded role R900 "Role A" is the duplicate that both checks collide with.
        String out = String.join("\n", Runner.run(List.of(
                "data bos_coderule {\"id\":9,\"bizobject\":\"perm_role\",\"prefix\":\"R\",\"seqlength\":3,\"serial\":0}",
                "data perm_rolegroup [{\"id\":7},{\"id\":8}]", "data hrcs_rolegrp {\"id\":8}",
                "data perm_role {\"id\":1,\"number\":\"R900\",\"name\":\"Role A\"}",
                "open hrcs_rolenew groupId=\"7\"", "show",
                "set name Role A", "set name Role B", "set number R900", "set group 8", "show", "f7 group",
                "return []", "close", "open hrcs_rolenew", "show")));
        // On opening, the number and its label are both R001, and the group and its label are both
        // 7, taken from the groupId parameter.
        assertTrue(out.contains("\"number\":\"R001\",\"lblnumber\":\"R001\",\"group\":7,\"lblgroup\":7"), out);
        // "Role A" collides with the seeded role, so a page tip and a field tip appear, and "Role
        // B" clears the field tip. Because a coding rule exists, the number field is disabled, so
        // typing R900 gives no duplicate tip.
        assertTrue(out.contains("> set name Role A\n  hrcs_rolenew: tip: 角色名称已存在。\n  hrcs_rolenew: field tip on name: 角色名称已存在。\n"
                + "> set name Role B\n  hrcs_rolenew: field tip cleared on name\n"
                + "> set number R900\n  hrcs_rolenew: number is disabled\n"), out);
        assertTrue(out.contains("\"group\":8,\"lblgroup\":8"), out);
        // perm_rolegroup holds 7 and 8, but the F7 is filtered to id 8, the only record in
        // hrcs_rolegrp.
        assertTrue(out.contains("showForm bos_listf7 list of perm_rolegroup filters [id in [8]]"), out);
        assertTrue(out.contains("\"number\":\"R002\""), out);
        // without a coding rule the number is typed in, and checked
        out = String.join("\n", Runner.run(List.of("data perm_role {\"id\":1,\"number\":\"R900\",\"name\":\"Role A\"}",
                "open hrcs_rolenew", "set number R900", "set number R901")));
        // endsWith makes the number checks the last output lines. R900 repeats the seeded number
        // and gets both tips, and R901 clears the field tip.
        assertTrue(out.endsWith("> set number R900\n  hrcs_rolenew: tip: 角色编码已存在。\n  hrcs_rolenew: field tip on number: 角色编码已存在。\n"
                + "> set number R901\n  hrcs_rolenew: field tip cleared on number"), out);
    }

    @Test
    void aStoredRoleOpensWithItsStoredPropertyAndSavesWithIt() {
        // The role is seeded with roletype ",1," in perm_role and property "2" in hrcs_role, then
        // opened by pk 1.
        String out = String.join("\n", Runner.run(List.of("data perm_role {\"id\":1,\"number\":\"R1\",\"name\":\"Role A\",\"roletype\":\",1,\"}",
                "data hrcs_role {\"id\":1,\"property\":\"2\",\"usescope\":\"0\"}", "open hrcs_rolenew pk=1", "show",
                "set name Role B", "set property 0", "op save", "query perm_role", "query hrcs_role")));
        // The stored property is kept in the page cache under roleProperty while the page is open.
        assertTrue(out.contains("pageCache {\"roleProperty\":\"2\"}"), out);
        // The name is saved as a map keyed by zh_CN, and the number stays R1.
        assertTrue(out.contains("perm_role {\"number\":\"R1\",\"name\":{\"zh_CN\":\"Role B\"}"), out);
        // The changed property 0 is written to hrcs_role, and usescope keeps its stored "0".
        assertTrue(out.endsWith("hrcs_role {\"property\":\"0\",\"id\":1,\"usescope\":\"0\"}"), out);
    }
}
