/*
 * Runs a scripted session of the open-range form for dynamic scheme 11 over a four-node admin
 * group tree and checks the transcript. The seeded range gives scheme 11 group 2 with subordinates
 * included. The script checks and unchecks nodes, repeats a search, unchecks a node through a row
 * operation, and saves once without and once with the grant.
 */
package kd.hr.hrcs.formplugin.web.perm.dyna;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.runner.Runner;

class SetOpenRangePluginTest {
    @Test
    void rangeRowsFollowTheTreeAndSaveReplacesTheSchemeRange() {
        String out = String.join("\n", Runner.run(List.of("user 1001",
                "data perm_admingroup [{\"id\":1,\"name\":\"HR Admins\",\"longnumber\":\"G1\"},{\"id\":2,\"name\":\"Payroll Admins\",\"parent\":1,\"longnumber\":\"G1.G2\"},"
                        + "{\"id\":3,\"name\":\"Payroll East\",\"parent\":2,\"longnumber\":\"G1.G2.G3\"},{\"id\":4,\"name\":\"Payroll West\",\"parent\":2,\"longnumber\":\"G1.G2.G4\"}]",
                "data hrcs_dynaschemerange [{\"scheme\":11,\"admingroup\":2,\"includesub\":true},{\"scheme\":12,\"admingroup\":1}]",
                "open hrcs_setopenrange authSchemeId=11L",
                "tree treeview check 3", "tree treeview check 4", "tree treeview uncheck 3",
                "search searchap Payroll", "search searchap Payroll", "search searchap Payroll", "search searchap Payroll",
                "row entryentity 0", "op donothing", "op save",
                "data perm_grant {\"user\":1001,\"app\":\"hrcs\",\"entity\":\"hrcs_dynascheme\",\"permitem\":\"3WETX3ZXS3EC\"}",
                "op save", "query bos_log_operation", "query hrcs_dynaschemerange")));
        // The tree is built from the parent links, and only group 2, scheme 11's seeded range, is
        // checked on open.
        assertTrue(out.contains("treeview addNode 1 HR Admins [2 Payroll Admins [3 Payroll East, 4 Payroll West]]\n"
                + "  hrcs_setopenrange: treeview checkNodes [2]"), out);
        // The regex drops everything up to each treeNodeClick digit, leaving the clicked ids in
        // order. Four searches for "Payroll" visit 2, 3 and 4 and then wrap back to 2.
        assertTrue(out.replaceAll("(?s).*?treeview treeNodeClick (\\d)", "$1").startsWith("2342"), out);
        // With range row 0 selected, donothing unchecks the tree node of that row, group 2.
        assertTrue(out.contains("> op donothing\n  hrcs_setopenrange: operation donothing succeeded\n  hrcs_setopenrange: treeview uncheckNode 2"), out);
        // The first save is refused with a tip about lacking the set-admin-range right on the
        // dynamic authorization scheme.
        assertTrue(out.contains("tip: 无“动态授权方案”的“设置管理员范围”权限，请联系管理员。\n  hrcs_setopenrange: operation save cancelled"), out);
        // The permitted save writes an operation-log record with opkey SetOpenRange against
        // hrcs_dynaschemerange.
        assertTrue(out.contains("{\"user\":1001,\"bizobj\":\"hrcs_dynaschemerange\",\"appid\":\"15NPDX/GJFOO\",\"opkey\":\"SetOpenRange\""), out);
        // Scheme 12's row is untouched. Scheme 11's rows are replaced by the single remaining
        // check, group 4, stored with includesub false.
        assertTrue(out.endsWith("> query hrcs_dynaschemerange\n  hrcs_dynaschemerange {\"admingroup\":1,\"scheme\":12,\"id\":1000002}\n"
                + "  hrcs_dynaschemerange {\"scheme\":11,\"admingroup\":4,\"includesub\":false,\"id\":1000004}"), out);
    }
}
