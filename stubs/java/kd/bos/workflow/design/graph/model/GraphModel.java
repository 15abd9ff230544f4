/* Stand-in for the workflow platform: the graph of a process in the designer, its cells' properties by cell id. */
package kd.bos.workflow.design.graph.model;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

public class GraphModel {
    private final JSONObject cells;

    public GraphModel(JSONObject cells) {
        this.cells = cells;
    }

    public Map<String, Object> getCellProperties(String cellId) {
        return cells.getJSONObject(cellId);
    }
}
