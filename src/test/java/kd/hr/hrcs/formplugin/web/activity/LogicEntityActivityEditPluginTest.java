/*
 * Runs the hrcs_activity form opened for a logic entity, then checks the link row written by
 * saveforlogicentity and how the scheme button behaves.
 */
package kd.hr.hrcs.formplugin.web.activity;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.runner.Runner;

class LogicEntityActivityEditPluginTest {
    @Test
    void aSavedActivityIsLinkedToTheLogicEntityAndShowsTheSchemeButton() {
        // The app and menu rows give btn_actscheme a menu entry, whose name becomes the caption of
        // the opened tab.
        String out = String.join("\n", Runner.run(List.of(
                "data bos_entityobject {\"id\":\"hrcs_leavebill\"}",
                "sql insert into t_meta_bizapp(fid, fnumber) values('APP1', 'hrcs')",
                "sql insert into t_meta_appmenu values('1291301895784156160', 'APP1', 'Activity schemes', 'hrcs_activityscheme')",
                "open hrcs_activity number=hrcs_leavebill bizmodel=5L", "set number ACT1", "op saveforlogicentity",
                "query hrbm_lcactivity", "click btn_actscheme")));
        // A new activity has bizobj locked and the scheme button hidden until it is saved.
        assertTrue(out.contains("hrcs_activity: open ADDNEW\n  hrcs_activity: disable bizobj\n  hrcs_activity: hide btn_actscheme"), out);
        assertTrue(out.contains("operation saveforlogicentity succeeded\n  hrcs_activity: show btn_actscheme"), out);
        // The new activity gets id 1000001 and is linked to logic entity 5, taken from the
        // bizmodel parameter.
        assertTrue(out.contains("hrbm_lcactivity {\"activity\":1000001,\"logicentity\":5,\"id\":1000002}"), out);
        assertTrue(out.endsWith("showForm hrcs_activityscheme MainNewTabPage ADDNEW \"Activity schemes\" params {}"), out);
    }
}
