/* Stand-in for the form platform: a form's view, as the plug-ins see it. */
package kd.bos.form;

import kd.bos.bill.OperationStatus;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;

public interface IFormView {
    <T> T getControl(String key);

    /** Controls whose lookups raise onGetControl on the plug-ins. */
    void addCustomControls(String... keys);

    kd.bos.form.control.Control getRootControl();

    /** The view's services: its IDataModel, its IPageCache, its IClientViewProxy. */
    <T> T getService(Class<T> type);

    void showMessage(String message, MessageTypes type, ConfirmCallBackListener listener);

    <T extends FormShowParameter> T getFormShowParameter();

    IDataModel getModel();

    IPageCache getPageCache();

    String getPageId();

    String getEntityId();

    IFormView getParentView();

    IFormView getView(String pageId);

    /** The open view of a page, without running its plug-ins' events. */
    IFormView getViewNoPlugin(String pageId);

    /** Pushes another view's pending changes to the client. */
    void sendFormAction(IFormView view);

    void updateView();

    void updateView(String key);

    void updateView(String key, int row);

    /** Changes a control's metadata (style, width ...) on the client. */
    void updateControlMetadata(String key, java.util.Map<String, Object> config);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    OperationStatus getStatus();

    void setStatus(OperationStatus status);

    void returnDataToParent(Object data);

    Object getReturnData();

    void close();

    void showForm(FormShowParameter parameter);

    /** Indexes controls built at run time, so that lookups by key find them. */
    void createControlIndex(java.util.List<kd.bos.form.control.Control> items);

    void showMessage(String message);

    void showFieldTip(FieldTip tip);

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

    void setFormTitle(kd.bos.dataentity.entity.ILocaleString title);
}
