/* Stand-in for the form platform: one error of an operation. */
package kd.bos.entity.operate.result;

public class OperateErrorInfo extends OperateInfo {
    public OperateErrorInfo(String message) {
        super(message);
    }
}
