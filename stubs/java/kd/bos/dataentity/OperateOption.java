/* Stand-in for the form platform: the option variables an operation runs with. */
package kd.bos.dataentity;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class OperateOption implements Serializable {
    private final Map<String, String> variables = new LinkedHashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }

    public String getVariableValue(String name) {
        return variables.get(name);
    }

    public String getVariableValue(String name, String defaultValue) {
        return variables.getOrDefault(name, defaultValue);
    }

    /** Fills value with the variable when it is set; tells whether it is. */
    public boolean tryGetVariableValue(String name, RefObject<String> value) {
        value.setValue(variables.get(name));
        return variables.containsKey(name);
    }

    public boolean containsVariable(String name) {
        return variables.containsKey(name);
    }
}
