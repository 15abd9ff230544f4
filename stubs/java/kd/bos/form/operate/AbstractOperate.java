/* Stand-in for the form platform: the base of the operations a form runs. */
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public abstract class AbstractOperate {
    public abstract String getOperateKey();

    public abstract OperateOption getOption();
}
