/* Stand-in for the form platform: what a form is opened with. */
package kd.bos.form;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;

/**
 * Holds what a form opens with, defaulting to add-new status, a shown title and a fresh open
 * style. Custom parameters keep insertion order, setCustomParams merges rather than replaces, and
 * getCustomParam's unchecked cast fails only at the caller.
 */
public class FormShowParameter implements Serializable {
    private String formId;
    private String appId;
    private String caption;
    private String pageId;
    private String parentPageId;
    private boolean showTitle = true;
    private boolean hasRight;
    private OperationStatus status = OperationStatus.ADDNEW;
    private OpenStyle openStyle = new OpenStyle();
    private CloseCallBack closeCallBack;
    private Map<String, Object> customParams = new LinkedHashMap<>();

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public void setCustomParams(Map<String, Object> params) {
        customParams.putAll(params);
    }

    public void setOpenStyle(OpenStyle openStyle) {
        this.openStyle = openStyle;
    }
}
