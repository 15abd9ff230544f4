/*
 * Runs the new-role wizard hrcs_newrole end to end through the script runner: it seeds platform
 * metadata, picks function permissions from the cloud, app and entity tree, steps through the tabs
 * with btnnext and saves. PLATFORM is shared with RoleMaintainTest. run puts PLATFORM first, then
 * a user who holds the new right on hrcs_rolequery, then the open wizard, so every test starts on
 * the wizard's first tab. The assertions read the runner transcript and, for stored data, raw SQL
 * over the role permission tables.
 */
package kd.hr.hrcs.formplugin.web.perm.role;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.runner.Runner;

public class NewRoleTest {
    /** Two clouds, two apps, two entities and two permission items, as the platform holds them. */
    public static final List<String> PLATFORM = List.of(
            "sql insert into t_meta_bizcloud (fid, fnumber, fseq) values ('C1', 'HRC', 1), ('C2', 'TMC', 2)",
            "sql insert into t_meta_bizcloud_l (fid, flocaleid, fname) values ('C1', 'zh_CN', 'HR Cloud'), ('C2', 'zh_CN', 'Talent Cloud')",
            "sql insert into t_meta_bizapp (fid, fnumber, fname, fbizcloudid) values ('A1', 'hrpi', 'Person', 'C1'), ('A2', 'hrcs', 'Common', 'C2')",
            "sql insert into t_meta_entitydesign (fid, fnumber) values ('E1', 'hrpi_person'), ('E2', 'hrcs_label')",
            "sql insert into t_meta_entitydesign_l (fid, flocaleid, fname) values ('E1', 'zh_CN', 'Person file'), ('E2', 'zh_CN', 'Label')",
            "sql insert into t_meta_bizunitrelform (fbizappid, fformid) values ('A1', 'E1'), ('A2', 'E2')",
            "sql insert into t_perm_permitem (fid, fnumber) values ('P1', 'view'), ('P2', 'modify')",
            "sql insert into t_perm_permitem_l (fid, flocaleid, fname) values ('P1', 'zh_CN', 'View'), ('P2', 'zh_CN', 'Modify')",
            "sql insert into t_perm_functionperm (fid, fdentitytypeid, fpermitemid) values ('F1', 'E1', 'P1'), ('F2', 'E1', 'P2'), ('F3', 'E2', 'P1')",
            "data perm_permitem [{\"id\":\"P1\",\"number\":\"view\",\"name\":\"View\"},{\"id\":\"P2\",\"number\":\"modify\",\"name\":\"Modify\"}]");

    /**
     * Builds the script in a fixed order: platform rows, then the acting user, the grant and the
     * open wizard, then the caller's steps. Runner.run returns one line per output entry, and
     * joining them with newlines lets a test search across several lines.
     */
    private static String run(String... steps) {
        // PLATFORM is immutable (List.of), so it is copied into a growable list before the steps
        // are added.
        List<String> script = new ArrayList<>(PLATFORM);
        script.addAll(List.of("user 1001", "data perm_grant {\"user\":1001,\"app\":\"hrcs\",\"entity\":\"hrcs_rolequery\",\"permitem\":\"new\"}",
                "open hrcs_newrole"));
        script.addAll(List.of(steps));
        return String.join("\n", Runner.run(script));
    }

    @Test
    void addingAnEntityAndSavingStoresItsItemsForTheNewRoleAndOpensIt() {
        // Tree node keys take the form id#cloud or id#app for clouds and apps, and
        // id|number@app#entity for entities. Clicking the entity and then btn_addnode copies it
        // into the role's tree. Three btnnext clicks reach the last tab. The modify grant is added
        // afterwards so the maintenance page that the save opens can be edited and saved.
        String out = run("tree tree_allfunctionperm expand C1#cloud", "tree tree_allfunctionperm expand A1#app",
                "tree tree_allfunctionperm click E1|hrpi_person@A1#entity", "click btn_addnode", "set number R001",
                "set name Role One", "click btnnext", "click btnnext", "click btnnext", "click btnsave",
                "data perm_grant {\"user\":1001,\"app\":\"hrcs\",\"entity\":\"hrcs_rolequery\",\"permitem\":\"modify\"}",
                "item toolbarap modify", "item toolbarap btnsave",
                "sql select r.froleid, d.fentitytypeid, d.fbizappid, d.fpermitemid from t_perm_roleperm r "
                        + "join t_perm_rolepermdetial d on d.fid = r.fid order by d.fpermitemid");
        assertTrue(out.contains("tree_funcperm addNode E1|hrpi_person@A1#entity Person file"), out);
        // The wizard's save opens the maintenance page for role 1000002, the id the runner gives
        // the new role.
        assertTrue(out.contains("showForm hrcs_modifyrole MainNewTabPage ADDNEW \"Role One\" params {\"roleId\":\"1000002\"}"), out);
        // the new role has the default role type, so maintenance saves it again
        assertTrue(out.contains("hrcs_modifyrole: success: 保存成功"), out);
        // Adding the entity brings in both items it has in t_perm_functionperm: F1 (view) and F2
        // (modify). Ordering by item id gives P1 and then P2.
        assertTrue(out.endsWith("row {\"froleid\":\"1000002\",\"fentitytypeid\":\"hrpi_person\",\"fbizappid\":\"A1\",\"fpermitemid\":\"P1\"}\n"
                + "  row {\"froleid\":\"1000002\",\"fentitytypeid\":\"hrpi_person\",\"fbizappid\":\"A1\",\"fpermitemid\":\"P2\"}"), out);
    }

    @Test
    void relationsOfMainItemsByNumberAreListedAndAMissingIndependentRelatedItemIsWarnedAtSave() {
        // Closes the wizard that run opened, so it can be reopened after the relation and
        // independent-permission data exist. Modify relates to view on the same entity, while view
        // relates to hrcs_label view, which is marked independent.
        String out = run("close", "data hrcs_permrelat [{\"entitytype\":\"hrpi_person\",\"bizapp\":\"A1\",\"mainpermitem\":\"modify\","
                        + "\"entryentity\":[{\"entitytypeid\":\"hrpi_person\",\"app\":\"A1\",\"permitemid\":\"view\"}]},"
                        + "{\"entitytype\":\"hrpi_person\",\"bizapp\":\"A1\",\"mainpermitem\":\"view\","
                        + "\"entryentity\":[{\"entitytypeid\":\"hrcs_label\",\"app\":\"A2\",\"permitemid\":\"view\"}]}]",
                "data hrcs_independentperm {\"bizapp\":\"A2\",\"entitytype\":\"hrcs_label\",\"permitem\":\"view\"}", "open hrcs_newrole",
                "tree tree_allfunctionperm expand C1#cloud", "tree tree_allfunctionperm expand A1#app",
                "tree tree_allfunctionperm click E1|hrpi_person@A1#entity", "click btn_addnode", "click checkrelate", "return",
                "set number R001", "set name Role One", "click btnnext", "click btnnext", "click btnnext", "click btnsave");
        // The related-permissions dialog is keyed by the P2 (modify) node. It lists view, resolved
        // from its number to id P1 and name View.
        assertTrue(out.contains("params {\"toShowRelatedPerms\":{\"hrpi_person|P2@A1#permItem\":[{\"permItemNumber\":\"view\","
                + "\"permItemId\":\"P1\",\"entityNumber\":\"hrpi_person\",\"permItemName\":\"View\",\"appId\":\"A1\"}]}}"), out);
        // The tip says the function permissions are incomplete and names hrcs_label.view as the
        // missing related permission.
        assertTrue(out.contains("hrcs_newrole: tip: 功能权限不完整，缺少关联的权限：hrcs_label.view。"), out);
    }

    @Test
    void aTakenNumberStopsTheWizardAndATakenNameToo() {
        // Role R001, named Role One, already exists. The first attempt reuses its number and the
        // second reuses only its name.
        String out = run("data perm_role {\"id\":7,\"number\":\"R001\",\"name\":\"Role One\"}", "set number R001",
                "set name Other", "click btnnext", "set number R002", "set name Role One", "click btnnext");
        assertTrue(out.contains("tip: 角色编码已存在。"), out);
        assertTrue(out.contains("tip: 角色名称已存在。"), out);
        // No activeTab line appears in the output, so neither click moved the wizard to another
        // tab.
        assertFalse(out.contains("activeTab"), out);
    }

    @Test
    void leavingTheDataStepNeedsARuleForEachAssignedFunctionWhilePreviousChecksNothing() {
        // Business function 11 (Payroll) controls permissions on hrpi_person. A role that holds
        // this entity therefore needs a data rule for Payroll before it can leave the data step.
        String out = run("data hbss_hrbuca {\"id\":11,\"number\":\"PAY\",\"name\":\"Payroll\"}",
                "data hrcs_entityctrl {\"entitytype\":\"hrpi_person\",\"bucafunc\":11,\"ctrlperm\":true}",
                "tree tree_allfunctionperm expand C1#cloud", "tree tree_allfunctionperm expand A1#app",
                "tree tree_allfunctionperm click E1|hrpi_person@A1#entity", "click btn_addnode", "set number R001",
                "set name Role One", "click btnnext", "click btnnext", "click btnnext", "click btnprev");
        // Cuts the output from the last btnnext up to btnprev, which is just the response to the
        // third step.
        String leaving = out.substring(out.lastIndexOf("> click btnnext"), out.indexOf("> click btnprev"));
        assertTrue(leaving.contains("error: 业务职能“Payroll”未设置数据规则。"), out);
        assertFalse(leaving.contains("activeTab"), out);
        // btnprev returns to tabpage2 without any check, shows both navigation buttons and hides
        // save.
        assertTrue(out.endsWith("> click btnprev\n  hrcs_newrole: tabap activeTab tabpage2\n  hrcs_newrole: show btnprev\n"
                + "  hrcs_newrole: show btnnext\n  hrcs_newrole: hide btnsave"), out);
    }
}
