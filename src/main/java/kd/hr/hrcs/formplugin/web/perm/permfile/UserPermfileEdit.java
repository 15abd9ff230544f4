/*
 * Drives the edit form of a user permission file. It narrows the choices in the org and user
 * pickers, fills in the group, user name, department and position, and tells the parent list
 * whether it must refresh. registerListener hooks beforeF7Select for both pickers. beforeBindData
 * reads the stored membership row from hrcs_permfilegrpmember for an existing record, or takes the
 * groupId parameter for a new one. beforeBindData and propertyChanged share setDepartmentInfo to
 * copy the user's main department and position into the form.
 */
package kd.hr.hrcs.formplugin.web.perm.permfile;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrcs.bussiness.servicehelper.perm.HRPermServiceHelper;

/**
 * 用户权限档案表单插件
 */
public class UserPermfileEdit extends HRDataBaseEdit implements BeforeF7SelectListener {

    private static final String PERMFILEGRP = "permfilegrp";

    private static final String POSITION = "position";

    private static final String IS_NEED_REFRESH = "isNeedRefresh";

    private static final String ORG = "org";

    private static final String FIELD_USER = "user";

    private static final String USERTYPE_ROBOT = "6";

    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        final BasedataEdit orgControl = this.getControl(ORG);
        orgControl.addBeforeF7SelectListener(this);

        final BasedataEdit userControl = this.getControl(FIELD_USER);
        userControl.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(final BeforeF7SelectEvent evt) {
        final String fieldKey = evt.getProperty().getName();
        switch (fieldKey) {
            case ORG:
                // A minimum level of -1 or above 2 restricts org choices to the ids returned by
                // getUserPermFile; levels 0 to 2 leave the picker unfiltered.
                final long level = HRPermServiceHelper.getUserGroupMinLevel();
                if (-1 == level || level > 2L) {
                    final List<Long> userPermFileIds = HRPermServiceHelper.getUserPermFile();
                    evt.getCustomQFilters().add(new QFilter("id", "in", userPermFileIds));
                }
                break;
            case FIELD_USER:
                // Users of type "6" and forbidden users cannot be picked.
                evt.getCustomQFilters().add(new QFilter("usertype", "!=", USERTYPE_ROBOT).and("isforbidden", "=", "0"));
                break;
            default :
                break;
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        super.beforeClosed(event);
        Map<String, String> returnData = new HashMap<>(16);
        // The parent view is fetched without plugins only to read its page cache.
        IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        if(parentView instanceof IListView){
            IPageCache pageCache = parentView.getService(IPageCache.class);
            // The returned map carries "true" only when the parent list cache marks
            // "listdatachanged" as "1"; a parent that is not a list view receives an empty map.
            if("1".equals(pageCache.get("listdatachanged"))){
                returnData.put(IS_NEED_REFRESH, "true");
            }else{
                returnData.put(IS_NEED_REFRESH, "false");
            }
        }
        this.getView().returnDataToParent(returnData);
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        DynamicObject permfile = getModel().getDataEntity();
        // An id of 0 marks a new, unsaved record, which takes the else branch.
        if(Objects.nonNull(permfile) && 0 != permfile.getLong("id")) {
            //编辑
            HRBaseServiceHelper memberHelper = new HRBaseServiceHelper("hrcs_permfilegrpmember");
            QFilter qfilter = new QFilter("permfile", "=", permfile.getLong("id"));
            // queryOne yields a single membership row, so if a file is in several groups, only one
            // group is shown.
            DynamicObject permfileMember = memberHelper.queryOne("id,permfile,permfilegrp", new QFilter[]{qfilter});
            if(Objects.nonNull(permfileMember) && Objects.nonNull(permfileMember.get("permfilegrp"))) {
                getModel().setValue(PERMFILEGRP, permfileMember.get("permfilegrp.id"));
                getModel().setValue("permfilegrpmember", permfileMember.getLong("id"));
                // Values loaded from stored data must not mark the form as edited; the call after
                // the branches covers the new-record path too.
                getModel().setDataChanged(false);
            }
            DynamicObject user = (DynamicObject) getModel().getValue(FIELD_USER);
            getModel().setValue("username", user.get("name"));
            // The department lookup uses the user referenced by the permission file itself.
            setDepartmentInfo(permfile.getLong("user.id"));
        } else {
            //新增
            Object groupId = this.getView().getFormShowParameter().getCustomParam("groupId");
            getModel().setValue(PERMFILEGRP, groupId);
        }
        getModel().setDataChanged(false);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);

        String fieldKey = args.getProperty().getName();
        if (HRStringUtils.equals(FIELD_USER, fieldKey)) {
            // 根据所选用户，设置用户名及部门职位
            DynamicObject user = getModel().getDataEntity().getDynamicObject("user");
            // Runs only when a user is set, so clearing the field leaves the user name, department
            // and position unchanged.
            Optional.ofNullable(user).ifPresent(userDy -> {
                getModel().setValue("username", user.getString("name"));
                setDepartmentInfo(user.getLong("id"));
            });
        }
    }

    /**
    *  @description:  设置部门和职位
    *  @params : [userId]
    *  @return void
    */
    private void  setDepartmentInfo(Long userId) {
        // The filter selects users that have a non-part-time entry, but the loaded entry
        // collection can still contain part-time rows, so the loop below skips them again.
        QFilter []filters = {new QFilter("entryentity.ispartjob","=", false), new QFilter("id", "=", userId)};
        HRBaseServiceHelper userHelper = new HRBaseServiceHelper("bos_user");
        String fields = "id, entryentity,entryentity.dpt,entryentity.position,entryentity.ispartjob";
        DynamicObject []users = userHelper.query(fields, filters);
        if(Objects.isNull(users) || users.length ==0 ){
            return;
        }
        DynamicObjectCollection jobEntries = (DynamicObjectCollection) users[0].get("entryentity");
        // The first non-part-time entry sets the department, and also the position when its
        // localized value has at least one entry; the loop then stops.
        for (DynamicObject jobEntry : jobEntries) {
            if(jobEntry.getBoolean("ispartjob")){
                continue;
            }
            getModel().setValue("department", jobEntry.get("dpt.id"));
            OrmLocaleValue position = (OrmLocaleValue) jobEntry.get(POSITION);
            if(position.size()>0){
                getModel().setValue(POSITION, position);
            }
            break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        // Only the save operation gets the tag_of_view variable, which is passed to the operation
        // through its option.
        if (HRStringUtils.equals(operateKey, "save")) {
            //保存时设置tag_of_view变量值
            OperateOption operateOption = operate.getOption();
            operateOption.setVariableValue("tag_of_view", "true");
        }
    }

}
