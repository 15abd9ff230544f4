/* Stand-in for the form platform: a form's view, as the plug-ins see it. */
package kd.bos.form;

import kd.bos.bill.OperationStatus;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;

public interface IFormView {
    <T> T getControl(String key);

    <T extends FormShowParameter> T getFormShowParameter();

    IDataModel getModel();

    IPageCache getPageCache();

    String getPageId();

    String getEntityId();

    IFormView getParentView();

    IFormView getView(String pageId);

    void updateView();

    void updateView(String key);

    void updateView(String key, int row);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    OperationStatus getStatus();

    void setStatus(OperationStatus status);

    void returnDataToParent(Object data);

    Object getReturnData();

    void close();

    void showForm(FormShowParameter parameter);

    void showMessage(String message);

    void showTipNotification(String message);

    void showTipNotification(String message, Integer delay);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showSuccessNotification(String message, Integer delay);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener, Map<Integer, String> buttonNames);

    OperationResult invokeOperation(String operateKey);

    OperationResult invokeOperation(String operateKey, OperateOption option);
}
