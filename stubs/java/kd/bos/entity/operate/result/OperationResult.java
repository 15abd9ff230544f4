/* Stand-in for the form platform: the result of an operation. */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private boolean success = true;
    private String message;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<OperateErrorInfo> allErrorInfo = new ArrayList<>();
    private final java.util.Map<String, String> customData = new java.util.HashMap<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    /** Values the operation's plug-ins hand back to the caller. */
    public java.util.Map<String, String> getCustomData() {
        return customData;
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }
}
