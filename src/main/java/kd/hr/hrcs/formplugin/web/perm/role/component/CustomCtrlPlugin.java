package kd.hr.hrcs.formplugin.web.perm.role.component;

import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.form.control.Html;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

/**
 * 数据权限动态控件的基础插件：把维度的取值写入 HTML 控件
 */
public class CustomCtrlPlugin extends HRDynamicFormBasePlugin {

    /**
     * Shows a dimension's values by name in its HTML control, read-only when the page is not
     * editable; the vector that picks values shows only while editable, the one that views them
     * only when there are values.
     */
    protected void writeHtmlControl(String htmlKey, String vectorKey, String viewKey, Map<String, Map<String, Object>> dimValues,
            Boolean isEnable) {
        String names = dimValues.values().stream().map(value -> String.valueOf(value.get("name"))).sorted()
                .collect(Collectors.joining(", "));
        Html html = getView().getControl(htmlKey);
        html.setConent(String.format("<div class=\"hrcs_datapermcontainer%s\" title=\"%s\">%s</div>", isEnable ? "" : " readonly",
                names, names));
        getView().setVisible(isEnable, vectorKey);
        getView().setVisible(!dimValues.isEmpty(), viewKey);
    }
}
