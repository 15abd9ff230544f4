package kd.hr.hrcs.formplugin.web.perm.role.component;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.runner.Runner;
import kd.hr.hbp.business.extpoint.permission.role.IRoleDimF7CustomFilterPlugin;

public class HRDimGrpContainerPluginTest {
    /**
     * A role with three dimensions of one group in business function 11: org (tree), level (not
     * limited), region (list); two permission files (of long ids, as the platform's are).
     */
    public static final List<String> ROLE = List.of(
            "data bos_org [{\"id\":100,\"number\":\"HQ\",\"name\":\"Head office\"},{\"id\":301,\"number\":\"D1\",\"name\":\"Sales\"}]",
            "data bos_user [{\"id\":2001,\"number\":\"u1\",\"name\":\"Zhang San\",\"entryentity\":[{\"dpt\":301,\"ispartjob\":false}]},"
                    + "{\"id\":2002,\"number\":\"u2\",\"name\":\"Li Si\"}]",
            "data hrcs_userpermfile [{\"id\":5000000001,\"number\":\"PF1\",\"user\":2001,\"org\":100},"
                    + "{\"id\":5000000002,\"number\":\"PF2\",\"user\":2002,\"org\":100}]",
            "data perm_role {\"id\":5001,\"number\":\"R01\",\"name\":\"Sales role\"}",
            "data hrcs_dimension [{\"id\":11,\"number\":\"org\",\"name\":\"Org\",\"showtype\":\"tree\",\"datasource\":\"hrbu\",\"dimgroup\":\"G1\"},"
                    + "{\"id\":12,\"number\":\"level\",\"name\":\"Level\",\"showtype\":\"list\",\"dimgroup\":\"G1\"},"
                    + "{\"id\":13,\"number\":\"region\",\"name\":\"Region\",\"showtype\":\"list\",\"dimgroup\":\"G1\"}]",
            "data hrcs_roledimension [{\"role\":5001,\"bucafunc\":\"11\",\"dimension\":11,\"relate\":0,\"notlimit\":\"0\","
                    + "\"dimvalues\":\"{\\\"100\\\":{\\\"id\\\":\\\"100\\\",\\\"name\\\":\\\"Head office\\\"}}\"},"
                    + "{\"role\":5001,\"bucafunc\":\"11\",\"dimension\":12,\"relate\":0,\"notlimit\":\"1\"},"
                    + "{\"role\":5001,\"bucafunc\":\"11\",\"dimension\":13,\"relate\":0,\"notlimit\":\"0\","
                    + "\"dimvalues\":\"{\\\"7\\\":{\\\"id\\\":\\\"7\\\",\\\"name\\\":\\\"East\\\"},\\\"8\\\":{\\\"id\\\":\\\"8\\\",\\\"name\\\":\\\"West\\\"}}\"}]");

    /** A customer's extension that keeps the region's "not limit" checkbox off. */
    public static class RefuseRegion implements IRoleDimF7CustomFilterPlugin {
        @Override
        public Boolean enableNotLimitCheckBox(String hrBuCaFunc, String dimId, boolean enable) {
            return "13".equals(dimId) ? Boolean.FALSE : null;
        }
    }

    public static String run(List<String> data, String... steps) {
        List<String> script = new ArrayList<>(data);
        script.addAll(List.of(steps));
        return String.join("\n", Runner.run(script));
    }

    @Test
    void eachDimensionShowsItsSavedValuesOrItsNotLimitStateAndAnExtensionTurnsACheckboxOff() {
        String out = run(ROLE, "ext kd.hr.hrcs.formplugin.web.perm.role.component.CustomCtrlPlugin#beforeF7Select "
                + RefuseRegion.class.getName(),
                "open hrcs_userassignrole roleId=\"5001\" permfileId=5000000001L property=\"1\" enableTime=true", "focus hrcs_dimgrpcontainer", "show");
        assertTrue(out.contains("showForm hrcs_dimgrpcontainer InContainer ADDNEW params {\"mainPageId\":\"page1\",\"currentHRbuCaFunc\":\"11\","
                + "\"dimensionGroup\":\"G1\",\"dimension\":[\"org\",\"level\",\"region\"]"), out);
        assertTrue(out.contains("customhtml#11#G1#11 html <div class=\"hrcs_datapermcontainer\" title=\"Head office\">Head office</div>"), out);
        assertTrue(out.contains("dynabasedatahtml#11#G1#13 html <div class=\"hrcs_datapermcontainer\" title=\"East, West\">East, West</div>"), out);
        assertTrue(out.contains("hrcs_dimgrpcontainer: disable dynabasedatavector#11#G1#12\n"), out);
        assertTrue(out.contains("hrcs_dimgrpcontainer: model {\"cbxnotlimit#11#G1#12\":true}"), out);
        assertTrue(out.contains("enabled {dynabasedatavector#11#G1#12=false, cbxnotlimit#11#G1#12=true, cbxnotlimit#11#G1#11=true, "
                + "customhtml#11#G1#11=true, cbxnotlimit#11#G1#13=false, dynabasedatavector#11#G1#13=true}"), out);
    }
}
