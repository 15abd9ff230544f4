/*
 * Stand-in host: the view of an open form. Its controls come from forms/<formId>.json; everything
 * it shows the user goes to the Log.
 */
package kd.bos.runner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.IFormPlugin;

public class FormView implements IFormView {
    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.field.",
            "kd.bos.form.container.", "kd.bos.list.", "kd.bos.runner."};
    private static final Map<String, String> FIELD_CONTROLS = Map.of("ref", "BasedataEdit", "date", "DateEdit",
            "combo", "ComboEdit", "checkbox", "CheckBoxEdit", "entry", "EntryGrid", "number", "DecimalEdit");

    private final FormShowParameter parameter;
    private final JSONObject meta;
    private final FormView parent;
    private final List<IFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private final Map<String, Boolean> enabled = new LinkedHashMap<>();
    private final PageCache pageCache = new PageCache();
    private DataModel model;
    private Object returnData;
    private boolean closed;
    private ConfirmCallBackListener pendingConfirm;

    public FormView(FormShowParameter parameter, JSONObject meta, FormView parent) {
        this.parameter = parameter;
        this.meta = meta;
        this.parent = parent;
    }

    void setModel(DataModel model) {
        this.model = model;
    }

    public JSONObject getMeta() {
        return meta;
    }

    public String getFormId() {
        return parameter.getFormId();
    }

    public List<IFormPlugin> getPlugins() {
        return plugins;
    }

    public boolean isClosed() {
        return closed;
    }

    public Map<String, Boolean> getVisibleStates() {
        return visible;
    }

    public Map<String, Boolean> getEnableStates() {
        return enabled;
    }

    public void log(String text) {
        Log.add(this, text);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            control = createControl(key);
            if (control != null) {
                control.setKey(key);
                control.setView(this);
                controls.put(key, control);
            }
        }
        return (T) control;
    }

    private Control createControl(String key) {
        JSONObject defined = meta.getJSONObject("controls");
        String type = defined == null ? null : defined.getString(key);
        if (type == null) {
            if (model.getDataEntityType().getProperty(key) == null && model.entryOf(key) == null) {
                return null;
            }
            DynamicProperty prop = model.getDataEntityType().getProperty(key);
            type = prop == null ? "TextEdit" : FIELD_CONTROLS.getOrDefault(prop.getType(), "TextEdit");
        }
        for (String pkg : CONTROL_PACKAGES) {
            try {
                return (Control) Class.forName(type.contains(".") ? type : pkg + type).getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                // try the next package
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(type, e);
            }
        }
        throw new IllegalStateException("no control type " + type + " for " + key);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends FormShowParameter> T getFormShowParameter() {
        return (T) parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public String getEntityId() {
        String entity = meta.getString("entity");
        return entity == null ? getFormId() : entity;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getView(String pageId) {
        return Host.get().findView(pageId);
    }

    @Override
    public void updateView() {
        log("updateView");
    }

    @Override
    public void updateView(String key) {
        log("updateView " + key);
    }

    @Override
    public void updateView(String key, int row) {
        log("updateView " + key + "[" + row + "]");
    }

    @Override
    public void setVisible(Boolean show, String... keys) {
        for (String key : keys) {
            visible.put(key, show);
        }
        log((show ? "show " : "hide ") + String.join(", ", keys));
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
        log((enable ? "enable " : "disable ") + String.join(", ", keys));
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            enabled.put(key + "[" + row + "]", enable);
        }
        log((enable ? "enable " : "disable ") + String.join(", ", keys) + " in row " + row);
    }

    @Override
    public OperationStatus getStatus() {
        return parameter.getStatus();
    }

    @Override
    public void setStatus(OperationStatus status) {
        parameter.setStatus(status);
        log("status " + status);
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
        log("returnDataToParent " + Log.json(data));
    }

    @Override
    public Object getReturnData() {
        return returnData;
    }

    @Override
    public void close() {
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        for (IFormPlugin p : plugins) {
            p.beforeClosed(e);
        }
        if (e.isCancel()) {
            log("close cancelled");
            return;
        }
        closed = true;
        log("close");
        for (IFormPlugin p : plugins) {
            p.pageRelease(new EventObject(this));
        }
        Host.get().closed(this);
        if (parent != null && !parent.isClosed()) {
            parent.childClosed(parameter.getCloseCallBack(), returnData);
        }
    }

    /** A child form closed: the plug-in named by its close callback hears it. */
    public void childClosed(CloseCallBack callBack, Object data) {
        if (callBack == null) {
            return;
        }
        ClosedCallBackEvent e = new ClosedCallBackEvent(this, callBack.getActionId(), data);
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            if (callBack.getClassName() == null || callBack.getClassName().equals(p.getClass().getName())) {
                p.closedCallBack(e);
            }
        }
    }

    @Override
    public void showForm(FormShowParameter p) {
        Host.get().showForm(this, p);
    }

    @Override
    public void showMessage(String message) {
        log("message: " + message);
    }

    @Override
    public void showTipNotification(String message) {
        log("tip: " + message);
    }

    @Override
    public void showTipNotification(String message, Integer delay) {
        showTipNotification(message);
    }

    @Override
    public void showErrorNotification(String message) {
        log("error: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        log("success: " + message);
    }

    @Override
    public void showSuccessNotification(String message, Integer delay) {
        showSuccessNotification(message);
    }

    @Override
    public String toString() {
        return getFormId() + Arrays.asList(getPageId());
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, ConfirmTypes.Default, listener, null);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, types, listener, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        showConfirm(message, detail, options, types, listener, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener, Map<Integer, String> buttonNames) {
        pendingConfirm = listener;
        log("confirm (" + options + "): " + message + (detail == null || detail.isEmpty() ? "" : " / " + detail));
    }

    /** The user answers the open confirm box: the plug-in named by its listener hears the answer. */
    public void answerConfirm(MessageBoxResult result) {
        ConfirmCallBackListener listener = pendingConfirm;
        pendingConfirm = null;
        if (listener == null) {
            throw new IllegalStateException("no confirm box is open");
        }
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, listener.getCallBackId(), result);
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            if (listener.getPlugin() == null || listener.getPlugin() == p) {
                p.confirmCallBack(e);
            }
        }
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    /** Runs an operation: beforeDoOperation may cancel; save and delete act on the model's row; then afterDoOperation. */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        FormOperate operate = new FormOperate(operateKey, option, this);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            p.beforeDoOperation(before);
        }
        if (before.isCancel()) {
            log("operation " + operateKey + " cancelled");
            OperationResult cancelled = new OperationResult();
            cancelled.setSuccess(false);
            return cancelled;
        }
        OperationResult result;
        if (meta.getString("entity") != null) {
            result = OperationServiceHelper.executeOperate(operateKey, getEntityId(), new DynamicObject[]{model.getDataEntity()}, option);
        } else {
            result = new OperationResult();
        }
        log("operation " + operateKey + (result.isSuccess() ? " succeeded" : " failed: " + result.getMessage()));
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            p.afterDoOperation(after);
        }
        return result;
    }
}
