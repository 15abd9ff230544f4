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
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.BindingContext;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageTypes;
import kd.bos.form.container.Container;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FieldTip;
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
    private final Set<String> customControls = new HashSet<>();
    private DataModel model;
    private Object returnData;
    private boolean closed;
    private ConfirmCallBackListener pendingConfirm;
    private MessageBoxOptions pendingOptions;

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
        if (control != null && customControls.contains(key)) {
            OnGetControlArgs e = new OnGetControlArgs(this, key, control);
            for (IFormPlugin p : new ArrayList<>(plugins)) {
                p.onGetControl(e);
            }
            control = e.getControl();
            controls.put(key, control);
        }
        return (T) control;
    }

    @Override
    public void addCustomControls(String... keys) {
        customControls.addAll(Arrays.asList(keys));
    }

    /** The form's root panel, holding the controls made so far. */
    @Override
    public Control getRootControl() {
        Container root = new Container();
        root.setKey(getFormId());
        root.setView(this);
        root.getItems().addAll(controls.values());
        return root;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type == IDataModel.class) {
            return (T) model;
        }
        if (type == IPageCache.class) {
            return (T) pageCache;
        }
        if (type == IClientViewProxy.class) {
            return (T) new IClientViewProxy() {
                @Override
                public AbstractGrid.GridState getEntryState(String key) {
                    return ((AbstractGrid) getControl(key)).getEntryState();
                }

                @Override
                public void postBack(String key, Map<String, Object> state) {
                    ((AbstractGrid) getControl(key)).getEntryState().setState(state);
                }

                @Override
                public void setEntryProperty(String key, String property, Object value) {
                    log(key + " " + property + " " + Log.json(value));
                }
            };
        }
        throw new IllegalArgumentException("no service " + type.getName());
    }

    /** Binds the grids of the form's entries and the grids its metadata names: a paged grid shows its page. */
    void bindGrids() {
        Set<String> keys = new LinkedHashSet<>();
        model.getDataEntityType().getPropertyMap().values().stream().filter(p -> "entry".equals(p.getType())).forEach(p -> keys.add(p.getName()));
        JSONObject defined = meta.getJSONObject("controls");
        if (defined != null) {
            defined.forEach((k, type) -> {
                if ("EntryGrid".equals(type)) {
                    keys.add(k);
                }
            });
        }
        keys.forEach(this::bindGrid);
    }

    private void bindGrid(String key) {
        Object control = getControl(key);
        if (control instanceof EntryGrid) {
            ((EntryGrid) control).bindData(new BindingContext(model.getDataEntity()));
        }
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
        Control control = newControl(type);
        if (control == null) {
            throw new IllegalStateException("no control type " + type + " for " + key);
        }
        return control;
    }

    /** A new control of a type named by its simple class name (or a full one); null when there is none. */
    public static Control newControl(String type) {
        for (String pkg : CONTROL_PACKAGES) {
            try {
                return (Control) Class.forName(type.contains(".") ? type : pkg + type).getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                // try the next package
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(type, e);
            }
        }
        return null;
    }

    /** Indexes controls built at run time, with those they hold, so that lookups by key find them (through onGetControl). */
    @Override
    public void createControlIndex(List<Control> items) {
        List<String> keys = new ArrayList<>();
        index(items, keys);
        log("controls " + String.join(", ", keys));
    }

    private void index(List<Control> items, List<String> keys) {
        for (Control c : items) {
            controls.put(c.getKey(), c);
            customControls.add(c.getKey());
            if (c instanceof Container) {
                List<String> inner = new ArrayList<>();
                index(((Container) c).getItems(), inner);
                keys.add(c.getKey() + inner);
            } else {
                keys.add(c.getKey());
            }
        }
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
    public IFormView getViewNoPlugin(String pageId) {
        return Host.get().findView(pageId);
    }

    @Override
    public void sendFormAction(IFormView view) {
        log("sendFormAction " + ((FormView) view).getFormId());
    }

    @Override
    public void updateView() {
        log("updateView");
        bindGrids();
    }

    @Override
    public void updateView(String key) {
        log("updateView " + key);
        bindGrid(key);
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> config) {
        log("controlMetadata " + key + " " + Log.json(config));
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
        closeClient();
    }

    /** Closes the form on the client, without asking the plug-ins' beforeClosed. */
    public void closeClient() {
        closed = true;
        log("close");
        for (IFormPlugin p : plugins) {
            p.pageRelease(new EventObject(this));
        }
        // The data locks a page took with MutexHelper.require(view, ...) go with the page, and so does its page cache.
        kd.bos.form.operate.MutexHelper.release(this);
        pageCache.getAll().clear();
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

    /** A message box; closing it (the runner's "confirm ok") reaches the listener's plug-in. */
    @Override
    public void showMessage(String message, MessageTypes type, ConfirmCallBackListener listener) {
        pendingConfirm = listener;
        pendingOptions = null;
        log("message: " + message);
    }

    @Override
    public void showFieldTip(FieldTip tip) {
        log(tip.isSuccess() ? "field tip cleared on " + tip.getFieldKey() : "field tip on " + tip.getFieldKey() + ": " + tip.getTip());
    }

    @Override
    public void showTipNotification(String message) {
        log("tip: " + message);
    }

    /**
     * The delay argument is ignored in this stub, which only logs the message; the platform's view
     * shows the tip notification for the given delay.
     */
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

    /**
     * The delay argument is ignored in this stub, which only logs the message; the platform's view
     * shows the success notification for the given delay.
     */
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
        pendingOptions = options;
        log("confirm (" + options + "): " + message + (detail == null || detail.isEmpty() ? "" : " / " + detail));
    }

    /**
     * The user answers the open confirm box: the plug-in named by its listener hears the answer.
     * The OK button of an OK/Cancel confirm box answers Yes.
     */
    public void answerConfirm(MessageBoxResult result) {
        ConfirmCallBackListener listener = pendingConfirm;
        pendingConfirm = null;
        if (result == MessageBoxResult.OK && pendingOptions == MessageBoxOptions.OKCancel) {
            result = MessageBoxResult.Yes;
        }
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
            if (result.isSuccess() && "save".equals(operateKey)) {
                model.saveJoined();
            }
        } else {
            result = new OperationResult();
        }
        log("operation " + operateKey + (result.isSuccess() ? " succeeded" : " failed: " + result.getMessage()));
        if (result.isSuccess() && parent instanceof ListView && ("save".equals(operateKey) || "delete".equals(operateKey))) {
            // the list that opened this form learns that its data changed
            parent.getPageCache().put("listdatachanged", "1");
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            p.afterDoOperation(after);
        }
        return result;
    }

    @Override
    public void setFormTitle(kd.bos.dataentity.entity.ILocaleString title) {
        log("title " + title.getLocaleValue());
    }
}
