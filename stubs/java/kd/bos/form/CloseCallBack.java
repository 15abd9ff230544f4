/* Stand-in for the form platform: which plug-in of the opener hears a child form's close, and under which action id. */
package kd.bos.form;

import java.io.Serializable;

public class CloseCallBack implements Serializable {
    private String className;
    private String actionId;

    public CloseCallBack() {
    }

    public CloseCallBack(Object plugin, String actionId) {
        this(plugin.getClass().getName(), actionId);
    }

    public CloseCallBack(String className, String actionId) {
        this.className = className;
        this.actionId = actionId;
    }

    public String getClassName() {
        return className;
    }

    public String getActionId() {
        return actionId;
    }
}
