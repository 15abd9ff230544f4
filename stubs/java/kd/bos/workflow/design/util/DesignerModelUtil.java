/* Stand-in for the workflow platform: reaches the designer of a designer page. */
package kd.bos.workflow.design.util;

import kd.bos.form.IFormView;
import kd.bos.runner.FormView;
import kd.bos.workflow.design.plugin.AbstractWorkflowDesignerPlugin;

public class DesignerModelUtil {
    /** The designer plug-in of the view, or null when the view is no designer page. */
    public static AbstractWorkflowDesignerPlugin getWorkflowDesignerPlugin(IFormView view) {
        return ((FormView) view).getPlugins().stream().filter(AbstractWorkflowDesignerPlugin.class::isInstance)
                .map(AbstractWorkflowDesignerPlugin.class::cast).findFirst().orElse(null);
    }
}
