/*
 * Saves the query data source page hrcs_querydynsource, with main entity u joined to bos_org as d,
 * and compares what the save prints. The cases are a field that does not exist, a missing join
 * condition, a join field of the wrong kind, a field path too deep, a literal that does not fit
 * its field (including keywords and list items inside literals), and a "like" condition on a field
 * that is not a string. Row numbers in the messages (第N行, row N) count the conditions in order.
 */
package kd.hr.hrcs.formplugin.web.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.runner.Runner;

class HRQueryDynSourceValidTest {
    /**
     * A join condition, u.dpt = d.id, that passes. It is put first so that the condition under
     * test is row 2.
     */
    private static final String FIRST = "{\"parentField\":\"u.dpt\",\"childField\":\"d.id\",\"conditionField\":\"=\"}";

    private static String save(String field, String conditions) {
        return save("bos_user", field, conditions);
    }

    /** Saves a page of the main entity (u) joined to orgs (d) on the given conditions; returns what the save printed. */
    private static String save(String mainEntity, String field, String conditions) {
        // Registers bos_user, bos_org and hrcs_activity as entities, so any of them can be the
        // main entity or be joined. One query entity, one field and one relation row are set.
        List<String> steps = new ArrayList<>(List.of(
                "data bos_entityobject [{\"id\":\"bos_user\",\"number\":\"bos_user\"},{\"id\":\"bos_org\",\"number\":\"bos_org\"},"
                        + "{\"id\":\"hrcs_activity\",\"number\":\"hrcs_activity\"}]",
                "open hrcs_querydynsource", "set number q_user", "set mainentityname " + mainEntity, "set mainentityalias u",
                "set queryentityentry[0].entityalias d", "set queryentityentry[0].entitynumber bos_org",
                "set queryfieldentry[0].fieldentityalias u", "set queryfieldentry[0].fieldname " + field,
                "set queryrelationenrtry[0].parententityalias u", "set queryrelationenrtry[0].childentityalias d"));
        // With null, no join condition is set at all, which tests the "no join condition set,
        // please set one" message.
        if (conditions != null) {
            steps.add("set queryrelationenrtry[0].joincondition [" + conditions + "]");
        }
        steps.add("op save");
        List<String> out = Runner.run(steps);
        // Only the lines after "> op save" are returned, so whole messages can be compared with
        // assertEquals.
        return String.join("\n", out.subList(out.indexOf("> op save") + 1, out.size()));
    }

    @Test
    void validPageSavesAndWrongFieldAndBadLiteralAreBothShown() {
        // A text field compared with the quoted literal 'Ann' passes.
        assertEquals("  hrcs_querydynsource: operation save succeeded",
                save("name", FIRST + ",{\"parentField\":\"u.name\",\"childField\":\"'Ann'\",\"conditionField\":\"=\"}"));
        String out = save("nosuchfield", FIRST + ",{\"parentField\":\"u.birthday\",\"childField\":\"2024-13\",\"conditionField\":\"=\"}");
        // One save reports both errors, the unknown field and the row-2 type mismatch for
        // u.birthday = 2024-13, before the save is cancelled.
        assertEquals("  hrcs_querydynsource: error: Field u.nosuchfield does not exist.\n"
                + "      u:d 实体关联条件第2行：关联属性类型与值不匹配。\n  hrcs_querydynsource: operation save cancelled", out);
    }

    @Test
    void relationRules() {
        assertTrue(save("name", null).contains("u:d 未设置关联条件，请设置。"));
        // u.birthday as a join field is refused, because only ID or base-data fields are allowed.
        assertTrue(save("name", "{\"parentField\":\"u.birthday\",\"childField\":\"d.id\",\"conditionField\":\"=\"}")
                .contains("u:d 实体关联条件第1行：关联属性仅支持ID或基础资料类型字段。"));
        // u.a.b.dpt has four levels, over the limit of three.
        assertTrue(save("name", "{\"parentField\":\"u.a.b.dpt\",\"childField\":\"d.id\",\"conditionField\":\"=\"}")
                .contains("u:d 实体关联条件第1行：关联属性层级超过3层，不允许关联。"));
        // An "in" list of values 1,2 on u.dpt passes.
        assertTrue(save("name", FIRST + ",{\"parentField\":\"u.dpt\",\"childField\":\"1,2\",\"conditionField\":\"in\"}")
                .endsWith("save succeeded"));
        // Ann without quotes does not fit the text field u.name.
        assertTrue(save("name", FIRST + ",{\"parentField\":\"u.name\",\"childField\":\"Ann\",\"conditionField\":\"=\"}")
                .contains("第2行：关联属性类型与值不匹配"));
        // a keyword inside a text literal, a later value of a list, a keyword inside a string id
        assertTrue(save("name", FIRST + ",{\"parentField\":\"u.name\",\"childField\":\"'Ann or Bob'\",\"conditionField\":\"=\"}")
                .contains("第2行：关联属性类型与值不匹配"));
        // The first list value fits, but the second, x, does not, so the row fails.
        assertTrue(save("name", FIRST + ",{\"parentField\":\"u.dpt\",\"childField\":\"1,x\",\"conditionField\":\"in\"}")
                .contains("第2行：关联属性类型与值不匹配"));
        // hrcs_activity is the main entity here, and its u.bizobj value "bos_user or x" carries a
        // keyword.
        assertTrue(save("hrcs_activity", "name", "{\"parentField\":\"u.id\",\"childField\":\"d.id\",\"conditionField\":\"=\"},"
                + "{\"parentField\":\"u.bizobj\",\"childField\":\"bos_user or x\",\"conditionField\":\"=\"}").contains("第2行：关联属性类型与值不匹配"));
        // "like" on u.dpt is refused, because containment can only be used on strings.
        assertTrue(save("name", FIRST + ",{\"parentField\":\"u.dpt\",\"childField\":\"'x' or 1\",\"conditionField\":\"like\"}")
                .contains("u:d 实体关联条件第2行：非字符串类型无法使用包含条件。"));
    }
}
