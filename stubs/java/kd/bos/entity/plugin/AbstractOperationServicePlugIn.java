/*
 * Stand-in for the form platform: the base of operation plug-ins, which an entity's metadata
 * registers under an operation key ("operations": {"save": ["class", ...]}). They run after the
 * platform's standard action, in the order before, begin, end and after.
 */
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

public abstract class AbstractOperationServicePlugIn {
    private OperateOption option;
    /** The result the operation hands back to its caller. */
    protected kd.bos.entity.operate.result.OperationResult operationResult;

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public void setOperationResult(kd.bos.entity.operate.result.OperationResult operationResult) {
        this.operationResult = operationResult;
    }

    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    }

    public void beginOperationTransaction(BeforeOperationArgs e) {
    }

    public void endOperationTransaction(BeforeOperationArgs e) {
    }

    public void afterExecuteOperationTransaction(BeforeOperationArgs e) {
    }
}
