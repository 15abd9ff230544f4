/*
 * Runs the hrcs_activitynodeconfig form inside a workflow designer setup and checks four things:
 * what it prefills, which pages it offers, what it returns to the designer and what it stores in
 * t_hrcs_activitynodeconf. Each test has SETUP prepended through run, so all start from the same
 * bills, activity and scheme.
 */
package kd.hr.hrcs.formplugin.web.activity;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.runner.Runner;

class ActivityNodeConfigPluginTest {
    /** A leave bill with a PC, a mobile and a print design; a built-in activity on it; a scheme S1 V1 with its theme. */
    private static final List<String> SETUP = List.of(
            "data bos_entityobject [{\"id\":\"hrcs_leavebill\",\"dentityid\":\"E100\"},{\"id\":\"hrcs_transbill\",\"dentityid\":\"E200\"}]",
            "data bos_formmeta [{\"id\":\"F1\",\"name\":\"Leave PC\",\"modeltype\":\"BillFormModel\",\"basedatafield\":\"E100\"},"
                    + "{\"id\":\"F2\",\"name\":\"Leave mobile\",\"modeltype\":\"MobileBillFormModel\",\"basedatafield\":\"E100\"},"
                    + "{\"id\":\"F3\",\"name\":\"Leave print\",\"modeltype\":\"PrintModel\",\"basedatafield\":\"E100\"},"
                    + "{\"id\":\"F4\",\"name\":\"Transfer PC\",\"modeltype\":\"BillFormModel\",\"basedatafield\":\"E200\"}]",
            "data hrcs_activity {\"id\":11,\"bizobj\":\"hrcs_leavebill\"}",
            "data hrcs_activityscheme {\"id\":21,\"number\":\"S1\",\"version\":\"V1\",\"actschemeentry\":["
                    + "{\"activity\":12,\"actinfo\":[{\"tasktheme\":\"other\"}]},"
                    + "{\"activity\":11,\"actinfo\":[{\"tasktheme\":\"{\\\"zh_CN\\\":\\\"请假审批\\\"}\"}]}]}",
            "open wf_designer modelJson={\"node_1\":{\"variableGroup\":{\"variables\":[{\"name\":\"hr_scheme\",\"defaultvalue\":\"S1$$V1\"}]}}}",
            "open wf_designerpanel", "open wf_designerpanel");

    private static String run(String... steps) {
        List<String> script = new ArrayList<>(SETUP);
        script.addAll(Arrays.asList(steps));
        return String.join("\n", Runner.run(script));
    }

    @Test
    void okSavesTheSettingsAndAReopenedNodeUpdatesItsRow() {
        // Two forms for UserTask1. The first starts from built-in activity 11 and is saved with
        // taskbill switched to the transfer bill. The second reopens stored row 1000001 through
        // its nodeConfId and changes taskvalue to 3.
        String out = run("open hrcs_activitynodeconfig itemId=UserTask1 customParams:=[{\"id\":11,\"builtIn\":true}]", "show",
                "set taskbill hrcs_transbill", "click btnok",
                "open hrcs_activitynodeconfig itemId=UserTask1 hractivityconfigValue:={\"extAttrValue\":{\"taskconfig\":"
                        + "{\"saveValue\":\"{\\\"nodeConfId\\\":\\\"1000001\\\"}\"}}}",
                "show", "set taskvalue 3", "click btnok", "sql select fid, fnodenumber, fsetting from t_hrcs_activitynodeconf");
        // Prefill for activity 11: its bill, that bill's PC and mobile designs (print design F3 is
        // not offered), and the zh_CN text of activity 11's theme rather than activity 12's entry.
        assertTrue(out.contains("model {\"taskvalue\":\"2\",\"taskbill\":\"hrcs_leavebill\",\"pcpage\":\"F1\",\"mobilepage\":\"F2\",\"sscbill\":\"hrcs_leavebill\","
                + "\"theme\":\"请假审批\"}"), out);
        // After the bill changes, only the transfer bill's PC design remains, and there is no
        // mobile design to offer.
        assertTrue(out.contains("pcpage options [Transfer PC=F4]\n  hrcs_activitynodeconfig: mobilepage options []"), out);
        assertTrue(out.contains("returnDataToParent {\"saveValue\":\"{\\\"isHRSSC\\\":\\\"false\\\",\\\"nodeConfId\\\":\\\"1000001\\\"}\","
                + "\"showValue\":\"生成任务待办\"}"), out);
        // The reopened form shows the saved values, with the theme text taken out of the stored
        // language JSON.
        assertTrue(out.contains("model {\"taskvalue\":\"2\",\"pcpage\":\"F4\",\"taskbill\":\"hrcs_transbill\",\"theme\":\"请假审批\","
                + "\"sscbill\":\"hrcs_leavebill\"}"), out);
        assertTrue(out.contains("\"showValue\":\"生成共享工单\""), out);
        // The second OK updates row 1000001 in place, and the theme stays stored as its language
        // JSON.
        assertTrue(out.endsWith("row {\"fid\":1000001,\"fnodenumber\":\"UserTask1\",\"fsetting\":\"{\\\"sscbill\\\":\\\"hrcs_leavebill\\\","
                + "\\\"pcpage\\\":\\\"F4\\\",\\\"taskvalue\\\":\\\"3\\\",\\\"taskbill\\\":\\\"hrcs_transbill\\\","
                + "\\\"theme\\\":\\\"{\\\\\\\"zh_CN\\\\\\\":\\\\\\\"请假审批\\\\\\\"}\\\"}\"}"), out);
    }

    @Test
    void aRowOfAnotherNodeIsCopiedIntoANewRowAndCancelAsksOnlyAfterAChange() {
        // Row 5 belongs to UserTask1; UserTask2 opens with the bare id "5" as its saveValue
        // instead of a JSON object.
        String out = run("sql insert into t_hrcs_activitynodeconf values(5, 'UserTask1', '{\"taskvalue\":\"2\",\"theme\":\"Leave\"}')",
                "open hrcs_activitynodeconfig itemId=UserTask2 hractivityconfigValue:={\"extAttrValue\":{\"taskconfig\":{\"saveValue\":\"5\"}}}",
                "click btnok", "sql select fid, fnodenumber from t_hrcs_activitynodeconf order by fid",
                "open hrcs_activitynodeconfig itemId=UserTask3", "click btncancel",
                "open hrcs_activitynodeconfig itemId=UserTask3", "set channel wechat", "click btncancel", "confirm no", "click btncancel",
                "confirm yes");
        // OK leaves row 5 as it was and writes a copy as new row 1000001 for UserTask2.
        assertTrue(out.contains("row {\"fid\":5,\"fnodenumber\":\"UserTask1\"}\n  row {\"fid\":1000001,\"fnodenumber\":\"UserTask2\"}"), out);
        // Cancel on an unchanged form closes without asking.
        assertTrue(out.contains("> click btncancel\n  hrcs_activitynodeconfig: close"), out);
        // After set channel, cancel asks first; answering no keeps the form open, so a second
        // cancel asks again and yes closes it.
        assertTrue(out.contains("> confirm no\n> click btncancel\n  hrcs_activitynodeconfig: confirm (OKCancel): 信息发生变化，确认是否取消？\n"
                + "> confirm yes\n  hrcs_activitynodeconfig: close"), out);
        assertFalse(out.contains("exception"), out);
    }
}
