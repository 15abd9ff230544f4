/*
 * Tests the hrcs_actschemetheme form, which edits a theme text per enabled language, inserts
 * fields and expressions into it, and returns the texts together with expression samples.
 */
package kd.hr.hrcs.formplugin.web.activity;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.runner.Runner;

class ActivitySchemeThemePluginTest {
    /**
     * The enabled languages become the locale options of the form.
     */
    private static final String LANGS = "data inte_enabledlang [{\"number\":\"zh_CN\",\"name\":\"简体中文\"},{\"number\":\"en_US\",\"name\":\"English\"}]";
    /**
     * What the expression dialog hands back: the expression, plus a prop whose fullName becomes
     * the label and whose sample becomes the example value.
     */
    private static final String EXPRESSION = "return {\"expression\":\"bos_user.phone\",\"prop\":\"{\\\"name\\\":\\\"phone\\\",\\\"fullName\\\":\\\"Phone\\\",\\\"sample\\\":\\\"138\\\"}\"}";

    private static String run(String... steps) {
        return String.join("\n", Runner.run(List.of(steps)));
    }

    @Test
    void eachLanguageKeepsItsTextAndConfirmReturnsThemAll() {
        // In zh_CN, the field name and the expression are appended with labels. en_US then shows
        // its own text and gets the number field. Confirm returns both texts and a sample keyed by
        // the expression.
        String out = run(LANGS, "open hrcs_actschemetheme entityNumber=bos_user value={\"zh_CN\":\"请假\",\"en_US\":\"Leave\"}",
                "set insertfield name", "click insertexpression", EXPRESSION, "set locale en_US", "show", "set insertfield number",
                "set locale zh_CN", "click confirm");
        assertTrue(out.contains("locale options [简体中文=zh_CN, English=en_US]"), out);
        assertTrue(out.contains("model {\"locale\":\"en_US\",\"content\":\"Leave\"}"), out);
        assertTrue(out.endsWith("returnDataToParent {\"customSubject\":\"{\\\"en_US\\\":\\\"Leave/number：{number}\\\","
                + "\\\"zh_CN\\\":\\\"请假/name：{name}/Phone：{bos_user.phone}\\\"}\",\"sample\":\"{\\\"bos_user.phone\\\":\\\"138\\\"}\"}\n"
                + "  hrcs_actschemetheme: close"), out);
    }

    @Test
    void fromAMessageInsertionsAreBareAndTheTextStopsAt200Characters() {
        // 190 characters plus the bare insertion {name} make 196, and the expression insertion is
        // cut after 4 more characters, so the text ends at 200 with {bos.
        String out = run("open hrcs_actschemetheme entityNumber=bos_user FROM=MSG type=cosmic eventnumber=EV1", "set content " + "x".repeat(190),
                "set insertfield name", "click insertexpression", EXPRESSION, "show");
        assertTrue(out.contains("showForm hrcs_actschemethemeexp Modal ADDNEW params {\"eventnumber\":\"EV1\",\"fromSubjectModelAndApp\":"
                + "\"fromSubjectModelAndApp\",\"entityNumber\":\"bos_user\",\"ruleType\":\"EventConfig\",\"isIgnoreLicense\":true}"), out);
        assertTrue(out.contains("model {\"locale\":\"zh_CN\",\"content\":\"" + "x".repeat(190) + "{name}{bos\",\"insertfield\":\"name\"}"), out);
        assertFalse(out.contains("sampleMap"), out);
    }
}
