/*
 * Tests hrcs_labelstrategyfilter, which builds one filter row per filterMap entry and gives each
 * row a checkbox that switches its input off.
 */
package kd.hr.hrcs.formplugin.web.label;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.runner.Runner;

class LabelStrategyFilterPluginTest {
    @Test
    void filterMapBuildsOneRowAFieldAndTheCheckboxTogglesItsInput() {
        // The three fields give indexes 0 to 2 in map order: the department as base data, the
        // enabled flag as a multi combo and the birthday as a date range.
        String out = String.join("\n", Runner.run(List.of(
                "data bos_org [{\"id\":11,\"number\":\"D1\"},{\"id\":12,\"number\":\"D2\"},{\"id\":13,\"number\":\"D3\"}]",
                "open hrcs_labelstrategyfilter filterMap={\"bos_user.dpt\":{\"name\":\"Department\",\"hasfilter\":false,\"value\":\"D1,D3\"},"
                        + "\"bos_user.enable\":{\"name\":\"Enabled\",\"hasfilter\":true},"
                        + "\"bos_user.birthday\":{\"name\":\"Birthday\",\"hasfilter\":false,\"value\":\"1990-01-01,1999-12-31\"}}",
                "show", "set hasfilter2 true", "set hasfilter1 false", "show")));
        assertTrue(out.contains("controls filterFlexKey0[labelflexap0[labelap0, labelap0_1], flexhasfilter0[hasfilter0], basedatafield0], "
                + "filterFlexKey1[labelflexap1[labelap1, labelap1_1], flexhasfilter1[hasfilter1], mulcombofield1], "
                + "filterFlexKey2[labelflexap2[labelap2, labelap2_1], flexhasfilter2[hasfilter2], daterangefield2]\n"), out);
        // Department numbers D1 and D3 resolve to org ids 11 and 13 through bos_org, and the two
        // dates fill the start and end of the range.
        assertTrue(out.contains("model {\"basedatafield0\":[{\"fbasedataid\":11},{\"fbasedataid\":13}],\"hasfilter1\":true,"
                + "\"daterangefield2startdate\":\"1990-01-01 00:00:00\",\"daterangefield2enddate\":\"1999-12-31 00:00:00\"}"), out);
        // Checking a box disables and refreshes its input; unchecking enables it again.
        assertTrue(out.contains("> set hasfilter2 true\n  hrcs_labelstrategyfilter: disable daterangefield2\n"
                + "  hrcs_labelstrategyfilter: updateView daterangefield2\n> set hasfilter1 false\n  hrcs_labelstrategyfilter: enable mulcombofield1\n"), out);
        // The date range values are gone once its box is checked.
        assertTrue(out.contains("model {\"basedatafield0\":[{\"fbasedataid\":11},{\"fbasedataid\":13}],\"hasfilter1\":false,\"hasfilter2\":true}"), out);
        assertTrue(out.contains("enabled {mulcombofield1=true, daterangefield2=false}"), out);
    }
}
