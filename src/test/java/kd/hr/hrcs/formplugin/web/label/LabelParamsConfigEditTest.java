/*
 * Checks that saving hrcs_labelparamsconfig turns a time of day in seconds into the daily plan of
 * schedule sch_schedule and enables that schedule.
 */
package kd.hr.hrcs.formplugin.web.label;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.runner.Runner;

class LabelParamsConfigEditTest {
    @Test
    void savedTimeBecomesTheEnabledDailyPlanOfTheSchedule() {
        // Example: 3725 s is 1 h 2 min 5 s, so the plan becomes "5 2 1 * * ?". The value "abc"
        // still saves but leaves the plan unchanged.
        String out = String.join("\n", Runner.run(List.of(
                "data sch_schedule {\"id\":\"2XTZOM/R81ND\",\"plan\":\"0 0 0 * * ?\",\"enable\":false}",
                "open hrcs_labelparamsconfig", "show", "set labelexetime 3725", "op save", "query sch_schedule",
                "set labelexetime abc", "op save", "query sch_schedule")));
        // The midnight plan "0 0 0 * * ?" is shown as 0.
        assertTrue(out.contains("updateView labelexetime\n> show\n  hrcs_labelparamsconfig: model {\"labelexetime\":\"0\"}"), out);
        assertTrue(out.contains("> query sch_schedule\n  sch_schedule {\"enable\":true,\"id\":\"2XTZOM/R81ND\",\"plan\":\"5 2 1 * * ?\"}\n"
                + "> set labelexetime abc\n> op save\n  hrcs_labelparamsconfig: operation save succeeded\n"
                + "> query sch_schedule\n  sch_schedule {\"enable\":true,\"id\":\"2XTZOM/R81ND\",\"plan\":\"5 2 1 * * ?\"}"), out);
    }
}
