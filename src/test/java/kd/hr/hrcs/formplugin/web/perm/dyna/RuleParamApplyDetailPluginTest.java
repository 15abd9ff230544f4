/*
 * Runs scripted sessions of the rule-parameter apply-detail form for rule parameter 41 and checks
 * the printed transcript. Each test seeds records with "data" lines, opens the form, edits fields
 * and pickers, runs operations, then looks for substrings in the joined output. The tests cover
 * loading existing data-source rows, the scene picker filter, the field pickers, the permission
 * check on save, custom formulas on the assign and cancel sides, and the guards tied to scene
 * 3000000001 being referenced by scheme 91. The assertions match generated ids such as 1000003
 * literally, so they depend on how many records a script creates and in what order.
 */
package kd.hr.hrcs.formplugin.web.perm.dyna;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.runner.Runner;

class RuleParamApplyDetailPluginTest {
    /**
     * Publisher data sources 61 and 63 are API-backed (source 81, with two output fields) and 62
     * is entity-backed (bos_user). Data source 73 is the only one with authaction "2". The script
     * adds scene 3000000002 and picks the name field for publisher 62. It turns on the cancel side
     * and picks source 63 with field org. It saves once without the grant and once with it, then
     * reopens with row 1 focused and saves again with no edits.
     */
    @Test
    void panelsLoadSwitchAndSaveIntoTheDataSources() {
        String out = String.join("\n", Runner.run(List.of("user 1001",
                "data bos_entityobject {\"id\":\"bos_user\",\"number\":\"bos_user\"}",
                "data hrcs_apisource {\"id\":81,\"outparamentry\":[{\"paramkey\":\"dept\",\"paramname\":\"Department\"},{\"paramkey\":\"org\",\"paramname\":\"Org\"}]}",
                "data hrcs_publisherds [{\"id\":61,\"msgpublisher\":51,\"sourceclassify\":\"2\",\"apisource\":81},"
                        + "{\"id\":62,\"msgpublisher\":52,\"sourceclassify\":\"1\",\"entitytype\":\"bos_user\"},{\"id\":63,\"msgpublisher\":53,\"sourceclassify\":\"2\",\"apisource\":81}]",
                "data hrcs_dynascene [{\"id\":3000000001,\"msgpublisher\":51,\"authaction\":\"1\",\"enable\":\"1\"},"
                        + "{\"id\":3000000002,\"msgpublisher\":52,\"authaction\":\"1\",\"enable\":\"1\"}]",
                "data hrcs_dynadatasource [{\"id\":71,\"msgpublisher\":51,\"authaction\":\"1\",\"enable\":\"1\",\"paramentry\":[{\"id\":711,\"ruleparam\":41,"
                        + "\"fetchmode\":\"1\",\"fetchsource\":\"2\",\"publisherds\":61,\"param_propkey\":\"dept\",\"param_propname\":\"Department\"}]},"
                        + "{\"id\":72,\"msgpublisher\":52,\"authaction\":\"1\",\"enable\":\"1\"},{\"id\":73,\"msgpublisher\":53,\"authaction\":\"2\",\"enable\":\"1\"}]",
                "open hrcs_ruleparamapplydetail ruleParamId=41L", "show",
                "click cardentryfixrowpanelap", "return [3000000002]", "set datasourcetype 1",
                "row publisherentry 0", "click entityfieldname", "return [{\"pk\":\"name|name\"}]",
                "set useforcancel true", "f7 querysource_cancel", "return [63]", "click sourcefieldname_cancel", "return [{\"pk\":\"org|Org\"}]",
                "op save", "data perm_grant {\"user\":1001,\"app\":\"hrcs\",\"entity\":\"hrcs_dynaruleparam\",\"permitem\":\"4492/M29N1V/\"}",
                "op save", "query hrcs_dynadatasource", "close", "open hrcs_ruleparamapplydetail ruleParamId=41L", "row assignentryentity 1", "show", "op save",
                "query hrcs_dynadatasource")));
        // The slice from "> show" to the first "> click" holds the model as loaded on open, before
        // any edit changes it.
        String opened = out.substring(out.indexOf("> show"), out.indexOf("> click"));
        // Data source 71 already holds a row for parameter 41 under publisher 51, and scene
        // 3000000001 is the one listed row. The querysource and field values come straight from
        // that seeded row 711.
        assertTrue(opened.contains("\"assignentryentity\":[{\"seq\":1,\"scene\":3000000001}]")
                && opened.contains("\"querysource\":61,\"sourcefieldkey\":\"dept\",\"sourcefieldname\":\"Department\""), out);
        // The scene picker offers only scenes that are enabled, have authaction 1 and belong to
        // publishers 51, 52 or 53, excluding the scene already in the list. That is why only
        // 3000000002 can be returned.
        assertTrue(out.contains("showForm bos_listf7 list of hrcs_dynascene filters [authaction like %1%, msgpublisher in [51, 52, 53], id not in [3000000001], enable = 1]"), out);
        // The API field picker receives source 81's outparamentry rows, each encoded as
        // "key|name".
        assertTrue(out.contains("params {\"fields\":[\"dept|Department\",\"org|Org\"]}"), out);
        // The bos_user field list contains a phone entry besides name. "name|name" is the pk the
        // script returns for row 0 of publisherentry.
        assertTrue(out.contains("\"phone|手机号码\"") && out.contains("\"name|name\""), out);
        // The first save runs before any perm_grant row exists, so it stops with the missing
        // function-permission error for the set-applicable-scenes item, and nothing is written.
        assertTrue(out.contains("error: 您没有规则参数项“设置适用场景”操作的功能权限。\n  hrcs_ruleparamapplydetail: operation save cancelled"), out);
        // After the permitted save, the first data source's parameter-41 row has a new generated
        // id 1000003. It carries the same API values that row 711 held, so the assign rows are
        // rewritten rather than kept by id.
        assertTrue(out.contains("> query hrcs_dynadatasource\n  hrcs_dynadatasource {\"paramentry\":[{\"id\":1000003,\"ruleparam\":41,\"fetchmode\":\"1\",\"fetchsource\":\"2\","
                + "\"publisherds\":61,\"param_propkey\":\"dept\",\"param_propname\":\"Department\"}]"), out);
        // Entity-backed data source 72 stores fetchsource "1" with the chosen field in
        // paramentitysubentry instead of param_propkey and param_propname.
        assertTrue(out.contains("\"id\":72,\"paramentry\":[{\"id\":1000002,\"ruleparam\":41,\"fetchmode\":\"1\",\"fetchsource\":\"1\",\"paramentitysubentry\":"
                + "[{\"paramentity_publisherds\":62,\"paramentity_propkey\":\"name\",\"paramentity_propname\":\"name\"}]}]}"), out);
        // Data source 73, the authaction-2 record, receives the cancel settings: publisher data
        // source 63 and the org field picked through sourcefieldname_cancel.
        assertTrue(out.contains("\"id\":73,\"paramentry\":[{\"id\":1000004,\"ruleparam\":41,\"fetchmode\":\"1\",\"fetchsource\":\"2\",\"publisherds\":63,"
                + "\"param_propkey\":\"org\",\"param_propname\":\"Org\"}]}"), out);
        // saved again unchanged, the cancel setting stays
        assertTrue(out.substring(out.lastIndexOf("> query")).contains("\"id\":73,\"paramentry\":[{\"id\":1000004,\"ruleparam\":41,"
                + "\"fetchmode\":\"1\",\"fetchsource\":\"2\",\"publisherds\":63,"), out);
        // lastIndexOf("model ") picks the model printed by the final show, which comes after
        // reopening and the unchanged save.
        String reopened = out.substring(out.lastIndexOf("model "));
        // The cancel-side fields are loaded back from data source 73's saved row.
        assertTrue(reopened.contains("\"querysource_cancel\":63,\"sourcefieldkey_cancel\":\"org\",\"sourcefieldname_cancel\":\"Org\""), out);
        // Both scenes come back as assign rows, and datasourcetype is restored to "1".
        assertTrue(reopened.contains("\"assignentryentity\":[{\"seq\":1,\"scene\":3000000001},{\"seq\":2,\"scene\":3000000002}]")
                && reopened.contains("\"datasourcetype\":\"1\""), out);
        // publisherentry is rebuilt from data source 72's paramentitysubentry row, one row per
        // saved sub-entry.
        assertTrue(reopened.contains("\"publisherentry\":[{\"seq\":1,\"paramentity_publisherds\":62,\"entityfieldkey\":\"name\",\"entityfieldname\":\"name\"}]"), out);
    }

    /**
     * Switching querytype to 2 and confirming opens hrcs_dynaformula inside the form. The formula
     * typed there is saved as its own record before the data source row is written. Scheme 91
     * references scene 3000000001 with a rule entry for parameter 41.
     */
    @Test
    void aCustomFormulaIsSavedByItsBoidAndAReferencedSceneIsNotDeleted() {
        String out = String.join("\n", Runner.run(List.of("user 1001",
                "data perm_grant {\"user\":1001,\"app\":\"hrcs\",\"entity\":\"hrcs_dynaruleparam\",\"permitem\":\"4492/M29N1V/\"}",
                "data hrcs_publisherds {\"id\":61,\"msgpublisher\":51,\"sourceclassify\":\"2\"}",
                "data hrcs_dynascene {\"id\":3000000001,\"msgpublisher\":51,\"authaction\":\"1\",\"enable\":\"1\"}",
                "data hrcs_dynadatasource {\"id\":71,\"msgpublisher\":51,\"authaction\":\"1\",\"enable\":\"1\",\"paramentry\":[{\"id\":711,\"ruleparam\":41,"
                        + "\"fetchmode\":\"1\",\"fetchsource\":\"2\",\"publisherds\":61,\"param_propkey\":\"dept\",\"param_propname\":\"Department\"}]}",
                "data hrcs_dynascheme {\"id\":91,\"scene\":3000000001,\"ruleentry\":[{\"ruleparam\":41}]}",
                "open hrcs_ruleparamapplydetail ruleParamId=41L", "set querytype 2", "confirm yes",
                "focus hrcs_dynaformula", "set formula dept == 'HR'", "focus hrcs_ruleparamapplydetail", "op save",
                "query hrcs_dynaformula", "query hrcs_dynadatasource", "op deleteassignentry")));
        // publisherId 51 is the publisher of data source 71, the only data source holding a row
        // for parameter 41.
        assertTrue(out.contains("showForm hrcs_dynaformula InContainer ADDNEW params {\"ruleParamId\":41,\"publisherId\":51}"), out);
        // The formula record's boid equals its own id 1000002. The rewritten parameter row has
        // fetchmode "2" and points to the formula through that id, with no source fields left.
        assertTrue(out.contains("hrcs_dynaformula {\"formula\":\"dept == 'HR'\",\"id\":1000002,\"boid\":1000002}\n"
                + "> query hrcs_dynadatasource\n  hrcs_dynadatasource {\"paramentry\":[{\"id\":1000003,\"ruleparam\":41,\"fetchmode\":\"2\",\"dynaformula\":1000002}]"), out);
        // Deleting the assign row is refused with a message that the scene is referenced by a
        // dynamic authorization scheme.
        assertTrue(out.endsWith("message: 当前场景已被动态授权方案引用，不允许删除。\n  hrcs_ruleparamapplydetail: operation deleteassignentry cancelled"), out);
    }

    /**
     * Scheme 91 references only scene 3000000001, yet the assign switch is disabled for the whole
     * form, while scene 3000000002 still shows as row 1.
     */
    @Test
    void aSchemeReferencingAnyConfiguredSceneDisablesTheAssignSwitch() {
        String out = String.join("\n", Runner.run(List.of("user 1001",
                "data hrcs_dynascene [{\"id\":3000000001,\"msgpublisher\":51,\"authaction\":\"1\",\"enable\":\"1\"},"
                        + "{\"id\":3000000002,\"msgpublisher\":52,\"authaction\":\"1\",\"enable\":\"1\"}]",
                "data hrcs_dynadatasource [{\"id\":71,\"msgpublisher\":51,\"authaction\":\"1\",\"enable\":\"1\",\"paramentry\":[{\"id\":711,\"ruleparam\":41,"
                        + "\"fetchmode\":\"1\",\"fetchsource\":\"2\"}]},{\"id\":72,\"msgpublisher\":52,\"authaction\":\"1\",\"enable\":\"1\","
                        + "\"paramentry\":[{\"id\":721,\"ruleparam\":41,\"fetchmode\":\"1\",\"fetchsource\":\"2\"}]}]",
                "data hrcs_dynascheme {\"id\":91,\"scene\":3000000001,\"ruleentry\":[{\"ruleparam\":41}]}",
                "open hrcs_ruleparamapplydetail ruleParamId=41L")));
        assertTrue(out.contains("assignentryentity row 1 {\"seq\":2,\"scene\":3000000002}") && out.contains("disable useforassign"), out);
    }

    /**
     * The cancel side mirrors the previous test, with querytype_cancel set to 2 on data source 73,
     * which has authaction "2".
     */
    @Test
    void aCustomCancelFormulaIsSavedOnTheExistingCancelRow() {
        String out = String.join("\n", Runner.run(List.of("user 1001",
                "data perm_grant {\"user\":1001,\"app\":\"hrcs\",\"entity\":\"hrcs_dynaruleparam\",\"permitem\":\"4492/M29N1V/\"}",
                "data hrcs_publisherds {\"id\":63,\"msgpublisher\":53,\"sourceclassify\":\"2\"}",
                "data hrcs_dynadatasource {\"id\":73,\"msgpublisher\":53,\"authaction\":\"2\",\"enable\":\"1\",\"paramentry\":[{\"id\":731,\"ruleparam\":41,"
                        + "\"fetchmode\":\"1\",\"fetchsource\":\"2\",\"publisherds\":63,\"param_propkey\":\"org\",\"param_propname\":\"Org\"}]}",
                "open hrcs_ruleparamapplydetail ruleParamId=41L", "set querytype_cancel 2", "confirm yes",
                "focus hrcs_dynaformula", "set formula org == 'A'", "focus hrcs_ruleparamapplydetail", "op save",
                "query hrcs_dynaformula", "query hrcs_dynadatasource")));
        assertTrue(out.contains("hrcs_dynaformula {\"formula\":\"org == 'A'\",\"id\":1000002,\"boid\":1000002}"), out);
        // The slice from the last "> query" holds only the hrcs_dynadatasource output.
        String saved = out.substring(out.lastIndexOf("> query"));
        // Unlike the assign-side formula, which got a new row id, the existing cancel row 731
        // keeps its id and only gains fetchmode "2" and the dynaformula reference.
        assertTrue(saved.contains("\"fetchmode\":\"2\",\"id\":731,\"dynaformula\":1000002}]"), out);
    }
}
