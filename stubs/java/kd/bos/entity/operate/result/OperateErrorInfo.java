/* Stand-in for the form platform: one error of an operation. */
package kd.bos.entity.operate.result;

public class OperateErrorInfo {
    private final String message;

    public OperateErrorInfo(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
