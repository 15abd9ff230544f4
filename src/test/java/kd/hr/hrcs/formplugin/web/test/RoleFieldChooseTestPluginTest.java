/*
 * Tests RoleFieldChooseTestPlugin on page kdtest_hrcs_permexttest. As a form plugin, it opens a
 * multi-select field chooser for the chosen entity and joins the picked field numbers with
 * semicolons. Registered as IRoleFieldPermPlugin, it keeps an entity that a stored record
 * configures out of the new-role page's field-permission tree. Registered as
 * IRoleFieldChoosePlugin, it keeps that record's fields out of the chooser.
 */
package kd.hr.hrcs.formplugin.web.test;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.runner.Runner;
import kd.hr.hbp.business.extpoint.permission.role.IRoleFieldChoosePlugin;
import kd.hr.hrcs.formplugin.web.perm.role.NewRoleTest;

class RoleFieldChooseTestPluginTest {
    private static final String ENTITIES = "data bos_entityobject [{\"id\":\"hrpi_person\",\"number\":\"hrpi_person\",\"bizappid\":\"A1\"},"
            + "{\"id\":\"bos_org\",\"number\":\"bos_org\",\"bizappid\":\"A1\"}]";
    /**
     * A stored record that configures hrpi_person with the fields name and age, separated by a
     * semicolon.
     */
    private static final String STORED = "data kdtest_hrcs_permexttest {\"entitynum\":\"hrpi_person\",\"entitynum0\":\"hrpi_person\",\"field\":\"name;age\"}";

    @Test
    void pickedFieldsAreJoinedIntoTheField() {
        String out = String.join("\n", Runner.run(List.of(ENTITIES, "open kdtest_hrcs_permexttest", "click field",
                "set entitynum hrpi_person", "click field", "return [{\"pk\":1,\"number\":\"name\"},{\"pk\":2,\"number\":\"age\"}]", "show")));
        // The first click, before entitynum is set, prints nothing. After entitynum is set, the
        // chooser opens with the entity and service app hrcs.
        assertTrue(out.contains("> click field\n> set entitynum hrpi_person\n> click field\n  kdtest_hrcs_permexttest: showForm bos_listf7 "
                + "list of perm_choosefieldpage (multi) filters [] Modal ADDNEW params {\"paramEntityName\":\"hrpi_person\",\"ServiceAppId\":\"hrcs\"}"), out);
        // The numbers of the two returned rows are joined as "name;age".
        assertTrue(out.contains("model {\"entitynum\":\"hrpi_person\",\"field\":\"name;age\"}"), out);
    }

    @Test
    void asExtensionItStripsWhatStoredRecordsHold() {
        // the role page's field permission tree keeps no entity that a stored record configures;
        // registered twice, as two extensions that both strip the entity, it is dropped once
        String ext = "ext kd.hr.hbp.business.extpoint.permission.role.IRoleFieldPermPlugin " + RoleFieldChooseTestPlugin.class.getName();
        List<String> script = new ArrayList<>(NewRoleTest.PLATFORM);
        // PLATFORM is copied because it comes from another class's list. The extension is
        // registered twice, then the person entity is added on the new-role page.
        script.addAll(List.of("user 1001", "data perm_grant {\"user\":1001,\"app\":\"hrcs\",\"entity\":\"hrcs_rolequery\",\"permitem\":\"new\"}",
                ENTITIES, STORED, ext, ext, "open hrcs_newrole", "tree tree_allfunctionperm expand C1#cloud", "tree tree_allfunctionperm expand A1#app",
                "tree tree_allfunctionperm click E1|hrpi_person@A1#entity", "click btn_addnode", "show"));
        String out = String.join("\n", Runner.run(script));
        // The entity node is still added to the function tree.
        assertTrue(out.contains("tree_funcperm addNode E1|hrpi_person@A1#entity Person file"), out);
        // The field node map holds only the cloud node under its root, with no entry for
        // hrpi_person.
        assertTrue(out.contains("\"fieldNodeMap$tree_funcperm\":\"{\\\"root#FIRST\\\":{\\\"C1#cloud\\\":\\\"HR Cloud\\\"}}\""), out);

        // the field chooser is offered only the fields that no stored record holds
        out = String.join("\n", Runner.run(List.of(ENTITIES, STORED, "ext " + IRoleFieldChoosePlugin.class.getName() + " "
                + RoleFieldChooseTestPlugin.class.getName(), "open kdtest_hrcs_permexttest", "set entitynum hrpi_person", "click field",
                "return", "set entitynum bos_org", "click field")));
        // For hrpi_person, the filter excludes name and age, the two parts of the stored
        // "name;age".
        assertTrue(out.contains("list of perm_choosefieldpage (multi) filters [fieldid not in [name, age]] Modal"), out);
        // bos_org has no stored record, so its chooser gets no filter.
        assertTrue(out.contains("list of perm_choosefieldpage (multi) filters [] Modal"), out);
    }
}
