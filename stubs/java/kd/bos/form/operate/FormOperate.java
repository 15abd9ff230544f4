/* Stand-in for the form platform: an operation invoked on a form. */
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;

public class FormOperate extends AbstractOperate {
    private final String operateKey;
    private final OperateOption option;
    private final IFormView view;

    public FormOperate(String operateKey, OperateOption option, IFormView view) {
        this.operateKey = operateKey;
        this.option = option;
        this.view = view;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public IFormView getView() {
        return view;
    }
}
