/* Stand-in for the form platform: one message of an operation. */
package kd.bos.entity.operate.result;

public class OperateInfo {
    private final String message;

    public OperateInfo(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
