/*
 * Stand-in for the workflow platform: the base plug-in of the workflow designer page. The page is
 * opened with the process model (custom parameter modelJson: cell id to cell properties).
 */
package kd.bos.workflow.design.plugin;

import com.alibaba.fastjson.JSON;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.workflow.design.graph.model.GraphModel;

public abstract class AbstractWorkflowDesignerPlugin extends AbstractFormPlugin {
    public GraphModel getGraphModel() {
        return new GraphModel(JSON.parseObject(String.valueOf(getView().getFormShowParameter().<Object>getCustomParam("modelJson"))));
    }
}
