/*
 * Lets a user pick fields of the business entity chosen on the form and store them, and acts as a
 * role-field extension that hides entities and fields already configured. Clicking the field text
 * box reads the entity, opens the field chooser as a modal keyed "perm_choosefieldpage", and the
 * close callback joins the returned row numbers with semicolons into the field value. filterField
 * and getFilterEntityMap both load records of kdtest_hrcs_permexttest and strip out what those
 * records already hold, so only unused fields and entities are offered.
 */
package kd.hr.hrcs.formplugin.web.test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.extpoint.permission.role.IRoleFieldChoosePlugin;
import kd.hr.hbp.business.extpoint.permission.role.IRoleFieldPermPlugin;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

/**
 * 新增表单的角色字段选择扩展示例插件
 */
public class RoleFieldChooseTestPlugin extends HRDynamicFormBasePlugin
        implements IRoleFieldChoosePlugin, IRoleFieldPermPlugin {

    /**
     * 键-角色字段选择点击
     */
    private static final String KEY_FIELD = "field";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TextEdit textEdit = this.getControl(KEY_FIELD);
        // Without this registration, clicks on the field text box never reach click below, so the
        // chooser could not be opened.
        textEdit.addClickListener(this);
    }

    @Override
    public void filterField(String entityNum, ListShowParameter fsp) {
        // 可根据业务规则过滤掉已存在的字段(示例表为了方便测试功能, 过滤掉配置已存在过的字段)
        final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("kdtest_hrcs_permexttest");
        // Each stored record's field value is a semicolon-joined list in the format closedCallBack
        // writes, so splitting recovers single field ids; for example, "name;age" yields name and
        // age.
        DynamicObject[] dynamicObjects = serviceHelper.loadDynamicObjectArray(
                new QFilter[]{new QFilter("entitynum", "=", entityNum)}
        );
        List<String> fieldList = new ArrayList<>();
        for (DynamicObject dynamicObject : dynamicObjects) {
            String fieldStr = dynamicObject.getString("field");
            String[] split = fieldStr.split(";");
            fieldList.addAll(Arrays.asList(split));
        }
        // With no stored fields no "not in" filter is set, and the chooser keeps its unfiltered
        // list.
        if (!fieldList.isEmpty()) {
            fsp.getListFilterParameter().setFilter(new QFilter("fieldid", "not in", fieldList));
        }
    }

    @Override
    public Map<String, List<String>> getFilterEntityMap(Map<String, List<String>> originEntityMap) {
        // 示例逻辑, 将已经有配置的业务实体过滤掉
        final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("kdtest_hrcs_permexttest");
        // Records are matched by the app ids that are the map's keys, so only entities of the apps
        // being offered are checked.
        DynamicObject[] dynamicObjects = serviceHelper.loadDynamicObjectArray(
                new QFilter[]{new QFilter("entitynum0.bizappid", "in", originEntityMap.keySet())}
        );
        for (DynamicObject dynamicObject : dynamicObjects) {
            String entityNum = dynamicObject.getString("entitynum0.number");
            String appId = dynamicObject.getString("entitynum0.bizappid.id");
            // The caller's map is changed in place and then returned. An app with no list or an
            // empty list is skipped, and remove drops only the first match of the entity number.
            List<String> entityNumList = originEntityMap.get(appId);
            if (entityNumList != null && !entityNumList.isEmpty()) {
                entityNumList.remove(entityNum);
            }
        }
        return originEntityMap;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // Only the field control opens the chooser. No entity selected, or an entity with an empty
        // number, means nothing happens.
        if (KEY_FIELD.equals(key)) {
            // 拿到业务实体
            DynamicObject entity = (DynamicObject) this.getModel().getValue("entitynum");
            if (entity == null) {
                return;
            }
            String number = entity.getString("number");
            if (!HRStringUtils.isEmpty(number)) {
                // 调用平台字段选择元数据字列表
                this.showFieldF7(number);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        Object returnData = closedCallBackEvent.getReturnData();
        // The action id must equal the one set in showFieldF7. Null return data leaves the field
        // value as it was.
        if (closedCallBackEvent.getActionId().equals("perm_choosefieldpage")
                && returnData != null
        ) {
            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
            List<String> fieldNumList = new ArrayList<>();
            for (ListSelectedRow selectedRow : selectedRows) {
                fieldNumList.add(selectedRow.getNumber());
            }
            // Rows numbered name and age give "name;age", the same format filterField splits.
            this.getModel().setValue(KEY_FIELD, String.join(";", fieldNumList));
        }
    }

    private void showFieldF7(String entityNum) {
        // 封装基础字段选择页参数
        ListShowParameter fsp = ShowFormHelper.createShowListForm("perm_choosefieldpage", true, 0, true);
        // 封装基础字段选择页回调
        fsp.setCloseCallBack(new CloseCallBack(this, "perm_choosefieldpage"));
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        // The chooser learns from these custom parameters which entity's fields to list.
        fsp.setCustomParam("paramEntityName", entityNum);
        fsp.setCustomParam("ServiceAppId", "hrcs");
        fsp.setShowTitle(true);
        fsp.setHasRight(true);
        this.getView().showForm(fsp);
    }

}
