/* Stand-in for the workflow platform: the plug-in of the workflow designer page (wf_designer). */
package kd.bos.workflow.design.plugin;

public class WorkflowDesignerPlugin extends AbstractWorkflowDesignerPlugin {
}
