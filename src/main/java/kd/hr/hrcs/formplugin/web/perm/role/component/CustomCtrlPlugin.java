package kd.hr.hrcs.formplugin.web.perm.role.component;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Html;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.mvc.cache.PageCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;
import kd.hr.hrcs.common.constants.perm.DimGrpModel;
import kd.hr.hrcs.common.constants.perm.DimModel;
import kd.hr.hrcs.common.constants.perm.RoleDataPermModel;

/**
 * 数据权限动态控件的基础插件：把维度的取值写入 HTML 控件；用户对动态控件的修改（不限、选值、勾选取值、选组织团队）
 * 写回主页面缓存中当前业务职能的数据权限
 */
public class CustomCtrlPlugin extends HRDynamicFormBasePlugin {

    /** The picker of an org/team dimension's values in one structure project. */
    private static final String ORG_TEAM_PICKER = "hrcs_permotlazytree";

    /**
     * Shows a dimension's values by name in its HTML control, read-only when the page is not
     * editable; the vector that picks values shows only while editable, the one that views them
     * only when there are values.
     */
    protected void writeHtmlControl(String htmlKey, String vectorKey, String viewKey, Map<String, Map<String, Object>> dimValues,
            Boolean isEnable) {
        String names = dimValues.values().stream().map(value -> String.valueOf(value.get("name"))).sorted()
                .collect(Collectors.joining(", "));
        Html html = getView().getControl(htmlKey);
        html.setConent(String.format("<div class=\"hrcs_datapermcontainer%s\" title=\"%s\">%s</div>", isEnable ? "" : " readonly",
                names, names));
        getView().setVisible(isEnable, vectorKey);
        getView().setVisible(!dimValues.isEmpty(), viewKey);
    }

    /** The dynamic controls of this container by key, each with its owner (business function, group, dimension). */
    @SuppressWarnings("unchecked")
    private Map<String, Map<String, Object>> getControlMap() {
        return (Map<String, Map<String, Object>>) getView().getFormShowParameter().getCustomParam("controlMap");
    }

    private PermPageCacheUtil getMainPageCache() {
        return new PermPageCacheUtil(new PageCache((String) getView().getFormShowParameter().getCustomParam("mainPageId"), false));
    }

    /** The vectors that pick a dimension's values are the ones that name a view vector. */
    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        addClickListeners(getControlMap().entrySet().stream().filter(control -> control.getValue().containsKey("viewControl"))
                .map(Map.Entry::getKey).toArray(String[]::new));
    }

    /**
     * Ticking "not limit" makes the dimension unlimited, clears its values and disables its value
     * controls; unticking it makes the dimension limited again. A value checkbox adds or removes
     * its value.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs evt) {
        super.propertyChanged(evt);
        String key = evt.getProperty().getName();
        Map<String, Object> meta = getControlMap().get(key);
        if (meta == null) {
            return;
        }
        boolean checked = Boolean.TRUE.equals(evt.getChangeSet()[0].getNewValue());
        DimModel current = getDim(getMainPageCache(), meta);
        boolean notLimit = key.startsWith("cbxnotlimit#");
        // the container itself sets the boxes to the saved state as it binds: only a change of that state counts
        if (notLimit ? checked == HRStringUtils.equals("1", current.getLimit())
                : checked == current.getDimValues().containsKey((String) meta.get("enumValue"))) {
            return;
        }
        if (notLimit) {
            DimModel dim = updateDim(meta, changed -> {
                changed.setLimit(checked ? "1" : "0");
                if (checked) {
                    changed.getDimValues().clear();
                }
            });
            Map<String, Map<String, Object>> valueControls = getDimControls(meta, control -> control.containsKey("viewControl")
                    || control.containsKey("enumValue"));
            getView().setEnable(!checked, valueControls.keySet().toArray(new String[0]));
            getModel().beginInit();
            valueControls.forEach((valueKey, control) -> {
                if (control.containsKey("enumValue")) {
                    getModel().setValue(valueKey, Boolean.FALSE);
                }
            });
            getModel().endInit();
            showValues(meta, dim);
        } else if (meta.containsKey("enumValue")) {
            String enumValue = (String) meta.get("enumValue");
            updateDim(meta, dim -> {
                if (checked) {
                    Map<String, Object> value = new HashMap<>(2);
                    value.put("id", enumValue);
                    value.put("name", meta.get("enumName"));
                    dim.getDimValues().put(enumValue, value);
                } else {
                    dim.getDimValues().remove(enumValue);
                }
            });
        }
    }

    /**
     * A vector of an org/team block opens the org/team picker of its structure project with the
     * block's values; a vector of a tree or list dimension a multi-select picker of its data
     * source. What the picker returns comes back to closedCallBack under the vector's key.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        Map<String, Object> meta = getControlMap().get(key);
        if (meta == null || !meta.containsKey("viewControl")) {
            return;
        }
        PermPageCacheUtil cacheUtil = getMainPageCache();
        Map<String, Object> dimInfo = cacheUtil.getAssignedDimInfo().get((String) meta.get("dimId"));
        FormShowParameter parameter;
        if (meta.containsKey("structProject")) {
            parameter = new FormShowParameter();
            parameter.setFormId(ORG_TEAM_PICKER);
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCustomParam("htmlControlKey", meta.get("htmlControl"));
            parameter.setCustomParam("checkValue", new JSONObject(new LinkedHashMap<>(getValues(meta, getDim(cacheUtil, meta)))));
            parameter.setCustomParam("dimensionName", dimInfo.get("name"));
            parameter.setCustomParam("structName", meta.get("structName"));
        } else {
            parameter = ShowFormHelper.createShowListForm((String) dimInfo.get("dataSource"), true);
        }
        parameter.setCloseCallBack(new CloseCallBack(this, key));
        getView().showForm(parameter);
    }

    /**
     * The rows a data source picker returns become the dimension's values; the org/teams the
     * org/team picker returns become the values of its structure project, the other projects'
     * values staying.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        Map<String, Object> meta = getControlMap().get(evt.getActionId());
        if (meta == null || evt.getReturnData() == null) {
            return;
        }
        String structProject = (String) meta.get("structProject");
        Map<String, Map<String, Object>> picked = new LinkedHashMap<>();
        if (evt.getReturnData() instanceof ListSelectedRowCollection) {
            for (ListSelectedRow row : (ListSelectedRowCollection) evt.getReturnData()) {
                Map<String, Object> value = new HashMap<>(3);
                value.put("id", String.valueOf(row.getPrimaryKeyValue()));
                value.put("number", row.getNumber());
                value.put("name", row.getName());
                picked.put(String.valueOf(row.getPrimaryKeyValue()), value);
            }
        } else {
            ((Map<String, Map<String, Object>>) evt.getReturnData()).forEach((id, item) -> {
                Map<String, Object> value = new HashMap<>(item);
                value.put("id", id);
                value.put("structProject", structProject);
                picked.put(id, value);
            });
        }
        DimModel dim = updateDim(meta, changed -> {
            changed.getDimValues().values().removeIf(value -> Objects.equals(structProject, value.get("structProject")));
            changed.getDimValues().putAll(picked);
        });
        showValues(meta, dim);
    }

    /** The dynamic controls of the same dimension as the given one that pass the test. */
    private Map<String, Map<String, Object>> getDimControls(Map<String, Object> meta,
            Predicate<Map<String, Object>> test) {
        return getControlMap().entrySet().stream().filter(control -> test.test(control.getValue())
                && Objects.equals(meta.get("currentHRbuCaFunc"), control.getValue().get("currentHRbuCaFunc"))
                && Objects.equals(meta.get("dimensionGroup"), control.getValue().get("dimensionGroup"))
                && Objects.equals(meta.get("dimId"), control.getValue().get("dimId")))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /** The values a picking vector shows: those of its structure project, or all of a dimension without projects. */
    private static Map<String, Map<String, Object>> getValues(Map<String, Object> vectorMeta, DimModel dim) {
        return dim.getDimValues().entrySet().stream()
                .filter(value -> Objects.equals(vectorMeta.get("structProject"), value.getValue().get("structProject")))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /** Each HTML control of the dimension shows its values again. */
    private void showValues(Map<String, Object> meta, DimModel dim) {
        getDimControls(meta, control -> control.containsKey("viewControl")).forEach((vectorKey, vector) -> writeHtmlControl(
                (String) vector.get("htmlControl"), vectorKey, (String) vector.get("viewControl"), getValues(vector, dim), Boolean.TRUE));
    }

    /**
     * The dimension's data permission in the cached model of its business function (which the
     * container's opener made, DimensionHelper), made limited when the model has none yet.
     */
    private static DimModel getDim(RoleDataPermModel dataPerm, Map<String, Object> meta, Map<String, Object> dimInfo) {
        DimGrpModel group = dataPerm.getDimGroupMap().computeIfAbsent((String) meta.get("dimensionGroup"), k -> new DimGrpModel());
        return group.getDimMap().computeIfAbsent((String) dimInfo.get("dimensionNumber"), number -> {
            DimModel dim = new DimModel();
            dim.setDimId((String) meta.get("dimId"));
            dim.setDimNumber(number);
            dim.setLimit("0");
            return dim;
        });
    }

    private static DimModel getDim(PermPageCacheUtil cacheUtil, Map<String, Object> meta) {
        return getDim(cacheUtil.getDataPerm((String) meta.get("currentHRbuCaFunc")), meta,
                cacheUtil.getAssignedDimInfo().get((String) meta.get("dimId")));
    }

    /** Changes the dimension's data permission and writes its business function's model back to the main page's cache. */
    private DimModel updateDim(Map<String, Object> meta, Consumer<DimModel> change) {
        PermPageCacheUtil cacheUtil = getMainPageCache();
        RoleDataPermModel dataPerm = cacheUtil.getDataPerm((String) meta.get("currentHRbuCaFunc"));
        DimModel dim = getDim(dataPerm, meta, cacheUtil.getAssignedDimInfo().get((String) meta.get("dimId")));
        change.accept(dim);
        cacheUtil.addAllDataPerm(Collections.singletonMap((String) meta.get("currentHRbuCaFunc"), dataPerm));
        return dim;
    }
}
