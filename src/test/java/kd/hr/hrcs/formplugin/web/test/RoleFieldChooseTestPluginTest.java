package kd.hr.hrcs.formplugin.web.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.list.ListShowParameter;
import kd.bos.runner.Host;
import kd.bos.runner.Runner;
import kd.hr.hbp.business.extpoint.permission.role.IRoleFieldChoosePlugin;
import kd.hr.hbp.business.extpoint.permission.role.IRoleFieldPermPlugin;
import kd.hr.hbp.business.service.diff.HRPluginProxy;

class RoleFieldChooseTestPluginTest {
    private static final String APP = "data bos_devportal_bizapp {\"id\":21,\"number\":\"hrcs\"}";
    private static final String ENTITY = "data bos_entityobject [{\"id\":\"bos_user\",\"number\":\"bos_user\",\"bizappid\":21},"
            + "{\"id\":\"bos_org\",\"number\":\"bos_org\",\"bizappid\":21}]";

    @Test
    void pickedFieldsAreJoinedIntoTheField() {
        String out = String.join("\n", Runner.run(List.of(APP, ENTITY, "open kdtest_hrcs_permexttest", "click field",
                "set entitynum bos_user", "click field", "return [{\"pk\":1,\"number\":\"name\"},{\"pk\":2,\"number\":\"age\"}]", "show")));
        assertTrue(out.contains("> click field\n> set entitynum bos_user\n> click field\n  kdtest_hrcs_permexttest: showForm bos_listf7 "
                + "list of perm_choosefieldpage (multi) filters [] Modal ADDNEW params {\"paramEntityName\":\"bos_user\",\"ServiceAppId\":\"hrcs\"}"), out);
        assertTrue(out.contains("model {\"entitynum\":\"bos_user\",\"field\":\"name;age\"}"), out);
    }

    @Test
    void asExtensionItStripsWhatStoredRecordsHold() {
        Runner.run(List.of(APP, ENTITY, "data kdtest_hrcs_permexttest {\"entitynum\":\"bos_user\",\"entitynum0\":\"bos_user\",\"field\":\"name;age\"}",
                "ext kd.hr.hbp.business.extpoint.permission.role.IRoleFieldPermPlugin " + RoleFieldChooseTestPlugin.class.getName(),
                "ext chooser " + RoleFieldChooseTestPlugin.class.getName()));
        Map<String, List<String>> apps = new HashMap<>();
        apps.put("21", new ArrayList<>(List.of("bos_user", "bos_org")));
        List<Map<String, List<String>>> kept = new HRPluginProxy<>(null, IRoleFieldPermPlugin.class,
                "kd.hr.hbp.business.extpoint.permission.role.IRoleFieldPermPlugin", null)
                .callReplaceIfPresent(p -> p.getFilterEntityMap(apps));
        assertEquals(List.of("bos_org"), kept.get(0).get("21"));

        ListShowParameter chooser = new ListShowParameter();
        new HRPluginProxy<>(null, IRoleFieldChoosePlugin.class, "chooser", null).callAfter(p -> {
            p.filterField("bos_user", chooser);
            return null;
        });
        assertEquals("fieldid not in [name, age]", chooser.getListFilterParameter().getFilter().toString());
        ListShowParameter other = new ListShowParameter();
        new HRPluginProxy<>(null, IRoleFieldChoosePlugin.class, "chooser", null).callAfter(p -> {
            p.filterField("bos_org", other);
            return null;
        });
        assertFalse(Host.get().extensions("chooser").isEmpty());
        assertEquals(null, other.getListFilterParameter().getFilter());
    }
}
