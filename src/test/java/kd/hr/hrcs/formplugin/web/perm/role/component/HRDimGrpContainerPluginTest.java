/*
 * Checks the dimension-group container used by the role pages, fed by the shared ROLE or FUNCTION
 * data, plus NewRoleTest.PLATFORM, ahead of each test's own steps. One test renders a stored
 * role's dimensions as html or as their not-limit state, and checks that an
 * IRoleDimF7CustomFilterPlugin extension can turn one not-limit checkbox off. Another walks the
 * new-role wizard and checks that values picked in a list, a checkbox and an org-team dimension
 * reach hrcs_roledimension. The last modifies a role and checks that not limit empties a
 * dimension's values, and that only a save with real changes writes hrcs_permnotify records for
 * the role's users.
 */
package kd.hr.hrcs.formplugin.web.perm.role.component;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.runner.Runner;
import kd.hr.hbp.business.extpoint.permission.role.IRoleDimF7CustomFilterPlugin;
import kd.hr.hrcs.formplugin.web.perm.role.NewRoleTest;

public class HRDimGrpContainerPluginTest {
    /**
     * A role with three dimensions of one group in business function 11: org (tree), level (not
     * limited), region (list); two permission files (of long ids, as the platform's are).
     */
    public static final List<String> ROLE = List.of(
            "data bos_org [{\"id\":100,\"number\":\"HQ\",\"name\":\"Head office\"},{\"id\":301,\"number\":\"D1\",\"name\":\"Sales\"}]",
            "data bos_user [{\"id\":2001,\"number\":\"u1\",\"name\":\"Zhang San\",\"entryentity\":[{\"dpt\":301,\"ispartjob\":false}]},"
                    + "{\"id\":2002,\"number\":\"u2\",\"name\":\"Li Si\"}]",
            "data hrcs_userpermfile [{\"id\":5000000001,\"number\":\"PF1\",\"user\":2001,\"org\":100},"
                    + "{\"id\":5000000002,\"number\":\"PF2\",\"user\":2002,\"org\":100}]",
            "data perm_role {\"id\":5001,\"number\":\"R01\",\"name\":\"Sales role\"}",
            "data hrcs_dimension [{\"id\":11,\"number\":\"org\",\"name\":\"Org\",\"showtype\":\"tree\",\"datasource\":\"hrbu\",\"dimgroup\":\"G1\"},"
                    + "{\"id\":12,\"number\":\"level\",\"name\":\"Level\",\"showtype\":\"list\",\"dimgroup\":\"G1\"},"
                    + "{\"id\":13,\"number\":\"region\",\"name\":\"Region\",\"showtype\":\"list\",\"dimgroup\":\"G1\"}]",
            "data hrcs_roledimension [{\"role\":5001,\"bucafunc\":\"11\",\"dimension\":11,\"relate\":0,\"notlimit\":\"0\","
                    + "\"dimvalues\":\"{\\\"100\\\":{\\\"id\\\":\\\"100\\\",\\\"name\\\":\\\"Head office\\\"}}\"},"
                    + "{\"role\":5001,\"bucafunc\":\"11\",\"dimension\":12,\"relate\":0,\"notlimit\":\"1\"},"
                    + "{\"role\":5001,\"bucafunc\":\"11\",\"dimension\":13,\"relate\":0,\"notlimit\":\"0\","
                    + "\"dimvalues\":\"{\\\"7\\\":{\\\"id\\\":\\\"7\\\",\\\"name\\\":\\\"East\\\"},\\\"8\\\":{\\\"id\\\":\\\"8\\\",\\\"name\\\":\\\"West\\\"}}\"}]");

    /** A customer's extension that keeps the region's "not limit" checkbox off. */
    public static class RefuseRegion implements IRoleDimF7CustomFilterPlugin {
        /**
         * Gives FALSE for dimension id 13 (region) and null for any other. In the first test, only
         * cbxnotlimit#11#G1#13 ends up disabled, while the not-limit boxes of dimensions 11 and 12
         * stay enabled.
         */
        @Override
        public Boolean enableNotLimitCheckBox(String hrBuCaFunc, String dimId, boolean enable) {
            return "13".equals(dimId) ? Boolean.FALSE : null;
        }
    }

    /**
     * The shared lists come from List.of and cannot be changed, so they are copied before the
     * steps are appended. Data lines come first, so all records exist before any page opens.
     */
    public static String run(List<String> data, String... steps) {
        List<String> script = new ArrayList<>(data);
        script.addAll(List.of(steps));
        // The output lines are joined with newlines so assertions can match fragments that span
        // several lines.
        return String.join("\n", Runner.run(script));
    }

    @Test
    void eachDimensionShowsItsSavedValuesOrItsNotLimitStateAndAnExtensionTurnsACheckboxOff() {
        // RoleRefuseRegion is registered at CustomCtrlPlugin#beforeF7Select, and the assign page
        // opens for role 5001 and permission file 5000000001. The L suffix passes that id as a
        // long.
        String out = run(ROLE, "ext kd.hr.hrcs.formplugin.web.perm.role.component.CustomCtrlPlugin#beforeF7Select "
                + RefuseRegion.class.getName(),
                "open hrcs_userassignrole roleId=\"5001\" permfileId=5000000001L property=\"1\" enableTime=true", "focus hrcs_dimgrpcontainer", "show");
        // Control keys below are built as prefix#function#group#dimension id; for example,
        // customhtml#11#G1#11 is the org dimension, id 11, of group G1 in function 11.
        assertTrue(out.contains("showForm hrcs_dimgrpcontainer InContainer ADDNEW params {\"mainPageId\":\"page1\",\"currentHRbuCaFunc\":\"11\","
                + "\"dimensionGroup\":\"G1\",\"dimension\":[\"org\",\"level\",\"region\"]"), out);
        // The tree-shown org dimension renders its one stored value's name as both the title and
        // the text.
        assertTrue(out.contains("customhtml#11#G1#11 html <div class=\"hrcs_datapermcontainer\" title=\"Head office\">Head office</div>"), out);
        // The list dimension 13 joins the names of its two stored values as "East, West".
        assertTrue(out.contains("dynabasedatahtml#11#G1#13 html <div class=\"hrcs_datapermcontainer\" title=\"East, West\">East, West</div>"), out);
        // Level (12) is stored with notlimit "1", so its value picker is disabled and its
        // not-limit box is checked in the model.
        assertTrue(out.contains("hrcs_dimgrpcontainer: disable dynabasedatavector#11#G1#12\n"), out);
        assertTrue(out.contains("hrcs_dimgrpcontainer: model {\"cbxnotlimit#11#G1#12\":true}"), out);
        // Only region's not-limit box is off, which is the extension's doing. Level's picker is
        // off because level is not limited.
        assertTrue(out.contains("enabled {dynabasedatavector#11#G1#12=false, cbxnotlimit#11#G1#12=true, cbxnotlimit#11#G1#11=true, "
                + "customhtml#11#G1#11=true, cbxnotlimit#11#G1#13=false, dynabasedatavector#11#G1#13=true}"), out);
    }

    /**
     * Business function 11 (of the person file) has a list, a checkbox (job levels 31, 32) and an
     * org/team dimension (structure projects 100 and 200) by configuration.
     */
    private static final List<String> FUNCTION = List.of("data hbss_hrbuca {\"id\":11,\"number\":\"PAY\",\"name\":\"Payroll\"}",
            "data hrcs_entityctrl {\"entitytype\":\"hrpi_person\",\"bucafunc\":11,\"ctrlperm\":true}",
            "data hrcs_dimension [{\"id\":22,\"number\":\"region\",\"name\":\"Region\",\"showtype\":\"list\",\"datasource\":\"bd_region\",\"dimgroup\":\"G1\"},"
                    + "{\"id\":23,\"number\":\"level\",\"name\":\"Level\",\"showtype\":\"checkbox\",\"datasource\":\"hbss_joblevel\",\"dimgroup\":\"G1\"},"
                    + "{\"id\":24,\"number\":\"orgteam\",\"name\":\"Org team\",\"showtype\":\"teamblock\",\"datasource\":\"orgteam\",\"dimgroup\":\"G2\"}]",
            "data hrcs_bucafuncdim [{\"bucafunc\":11,\"dimension\":22},{\"bucafunc\":11,\"dimension\":23},{\"bucafunc\":11,\"dimension\":24}]",
            "data hbss_joblevel [{\"id\":31,\"name\":\"Junior\"},{\"id\":32,\"name\":\"Senior\"}]",
            "data haos_structproject [{\"id\":100,\"name\":\"Admin structure\"},{\"id\":200,\"name\":\"Project structure\"}]",
            "data haos_orgteamquery [{\"id\":1,\"number\":\"G\",\"name\":\"Group\",\"structproject\":100},"
                    + "{\"id\":11,\"number\":\"G01\",\"name\":\"East\",\"parent\":1,\"structproject\":100}]",
            "data perm_admingroup {\"id\":1,\"level\":1}", "data perm_useradmingroup {\"user\":1001,\"usergroup\":1}", "user 1001");

    @Test
    void theNewRoleWizardSavesTheValuesSetInItsContainers() {
        // The platform data comes first, then the business function 11 configuration. The step
        // list also sets user 1001, who is in admin group 1 of level 1.
        List<String> data = new ArrayList<>(NewRoleTest.PLATFORM);
        data.addAll(FUNCTION);
        // The script adds the person file entity to the role, names it R001, and moves two wizard
        // steps on to the containers. In container 1 (G1), it picks East (pk 7) for region, and
        // turns level 32 on, then 31 on, then 32 off, leaving only 31. In container 2 (G2), it
        // opens structure project 100's team block and checks team 11. It then confirms, saves,
        // and queries the stored rows.
        String out = run(data, "data perm_grant {\"user\":1001,\"app\":\"hrcs\",\"entity\":\"hrcs_rolequery\",\"permitem\":\"new\"}",
                "open hrcs_newrole", "tree tree_allfunctionperm expand C1#cloud", "tree tree_allfunctionperm expand A1#app",
                "tree tree_allfunctionperm click E1|hrpi_person@A1#entity", "click btn_addnode", "set number R001", "set name Role One",
                "click btnnext", "click btnnext", "focus hrcs_dimgrpcontainer 1", "click dynabasedatavector#11#G1#22",
                "return [{\"pk\":7,\"number\":\"E\",\"name\":\"East\"}]", "set cbx32#11#G1#23 true", "set cbx31#11#G1#23 true",
                "set cbx32#11#G1#23 false", "focus hrcs_dimgrpcontainer 2", "click customteamblock#11#G2#24#100", "tree treeview expand 1",
                "tree treeview check 11", "click btnok", "focus hrcs_newrole", "click btnnext", "click btnsave", "query hrcs_roledimension");
        // The team-block key ends with the structure project id 100. The lazy tree opens with no
        // checked values, and with the dimension's name and that project's name.
        assertTrue(out.contains("showForm hrcs_permotlazytree Modal ADDNEW params {\"htmlControlKey\":\"customhtmlteamblock#11#G2#24#100\","
                + "\"checkValue\":{},\"dimensionName\":\"Org team\",\"structName\":\"Admin structure\"}"), out);
        // After OK, the checked team's name is shown in the block's html.
        assertTrue(out.contains("customhtmlteamblock#11#G2#24#100 html <div class=\"hrcs_datapermcontainer\" title=\"East\">East</div>"), out);
        // Only output from the final query on is searched, so the assertions see stored rows and
        // not page output.
        String stored = out.substring(out.indexOf("> query hrcs_roledimension"));
        // The region row stores the returned F7 row under its pk as a string ("7"), with its
        // number and name.
        assertTrue(stored.contains("\"dimension\":22,\"bucafunc\":\"11\",\"relate\":0,\"notlimit\":\"0\","
                + "\"dimvalues\":\"{\\\"7\\\":{\\\"number\\\":\\\"E\\\",\\\"name\\\":\\\"East\\\",\\\"id\\\":\\\"7\\\"}}\""), stored);
        // Only 31 is stored, since 32 was set on and then off again.
        assertTrue(stored.contains("\"dimvalues\":\"{\\\"31\\\":{\\\"name\\\":\\\"Junior\\\",\\\"id\\\":\\\"31\\\"}}\""), stored);
        assertTrue(stored.contains("\"dimension\":24,\"bucafunc\":\"11\",\"relate\":0,\"notlimit\":\"0\",\"dimvalues\":\"{\\\"11\\\":{"), stored);
        // The team value records structure project 100, the block it was picked from.
        assertTrue(stored.contains("\\\"structProject\\\":\\\"100\\\""), stored);
        // The whole run, not just the stored part, must be free of exceptions.
        assertFalse(out.contains("exception"), out);
    }

    @Test
    void notLimitClearsTheValuesAndOnlyARealChangeNotifiesTheMembers() {
        List<String> data = new ArrayList<>(NewRoleTest.PLATFORM);
        data.addAll(FUNCTION);
        // Role 1 starts with East for region and Junior (31) for level, and user 2001 is assigned
        // the role. Its role-permission rows for hrpi_person are inserted by SQL. The first save
        // follows modify with no change. The second save comes after checking region's not limit
        // and unchecking level 31.
        String out = run(data, "data perm_role {\"id\":1,\"number\":\"R001\",\"name\":\"Role One\",\"roletype\":\"1\"}",
                "data hrcs_role {\"id\":1,\"property\":\"1\",\"isintersection\":\"0\",\"usescope\":\"0\"}",
                "data hrcs_roledimension [{\"role\":1,\"bucafunc\":\"11\",\"dimension\":22,\"relate\":0,\"notlimit\":\"0\","
                        + "\"dimvalues\":\"{\\\"7\\\":{\\\"id\\\":\\\"7\\\",\\\"name\\\":\\\"East\\\"}}\"},"
                        + "{\"role\":1,\"bucafunc\":\"11\",\"dimension\":23,\"relate\":0,\"notlimit\":\"0\","
                        + "\"dimvalues\":\"{\\\"31\\\":{\\\"id\\\":\\\"31\\\",\\\"name\\\":\\\"Junior\\\"}}\"}]",
                "data bos_user {\"id\":2001,\"number\":\"u1\",\"name\":\"Ann\"}", "data hrcs_userrolerelat {\"role\":1,\"user\":2001,\"dataproperty\":\"0\"}",
                "sql insert into t_perm_roleperm (fid, froleid) values ('90', '1')",
                "sql insert into t_perm_rolepermdetial (fid, fentitytypeid, fbizappid, fpermitemid) values ('90', 'hrpi_person', 'A1', 'P1')",
                "data perm_grant {\"user\":1001,\"app\":\"hrcs\",\"entity\":\"hrcs_rolequery\",\"permitem\":\"modify\"}",
                "open hrcs_modifyrole roleId:=\"1\"", "item toolbarap modify", "item toolbarap btnsave", "query hrcs_permnotify",
                "item toolbarap modify", "tab tabap tabpageap2", "focus hrcs_dimgrpcontainer", "set cbxnotlimit#11#G1#22 true",
                "set cbx31#11#G1#23 false", "focus hrcs_modifyrole", "item toolbarap btnsave", "query hrcs_permnotify", "query hrcs_roledimension");
        // Takes the output from the first notify query up to the modify step that follows it. The
        // start index skips the earlier modify, so this slice shows that an unchanged save writes
        // no hrcs_permnotify record.
        String first = out.substring(out.indexOf("> query hrcs_permnotify"), out.indexOf("> item toolbarap modify", out.indexOf("> query hrcs_permnotify")));
        assertFalse(first.contains("hrcs_permnotify {"), out);
        // Checking not limit at once disables the region picker and empties its html.
        assertTrue(out.contains("> set cbxnotlimit#11#G1#22 true\n  hrcs_dimgrpcontainer: disable dynabasedatavector#11#G1#22\n"
                + "  hrcs_dimgrpcontainer: dynabasedatahtml#11#G1#22 html <div class=\"hrcs_datapermcontainer\" title=\"\"></div>"), out);
        // The last notify query is followed only by the hrcs_roledimension query, so both of their
        // results are in this slice.
        String last = out.substring(out.lastIndexOf("> query hrcs_permnotify"));
        // The real change notifies user 2001, the user assigned to role 1.
        assertTrue(last.contains("hrcs_permnotify {\"user\":2001"), out);
        // Region is saved as not limited, with its stored East cleared to {}.
        assertTrue(last.contains("\"dimension\":22,\"bucafunc\":\"11\",\"relate\":0,\"notlimit\":\"1\",\"dimvalues\":\"{}\""), out);
        // Level stays limited ("0"), but it has no values after its only value 31 is unchecked.
        assertTrue(last.contains("\"dimension\":23,\"bucafunc\":\"11\",\"relate\":0,\"notlimit\":\"0\",\"dimvalues\":\"{}\""), out);
    }
}
