/*
 * Backs a form that assigns one role to a list of permission files, each with its own validity
 * period. beforeBindData reads the roleId, isforbidden and permFileIds custom params, fills the
 * header labels, takes a lock, puts the role's data permissions in the page cache and builds one
 * entry row per permission file. The toolbar button opens a modal dialog, and its close callback
 * overwrites the dates on every row. On save, beforeDoOperation turns the rows into assign params
 * and passes them as JSON in the operation option. Clicking the role number label opens the role
 * edit page in a new tab.
 */
package kd.hr.hrcs.formplugin.web.perm.role;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.perm.UserRoleAssignParam;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hrcs.bussiness.service.perm.common.RoleAssignParamBuilder;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleMemberAssignSaveService;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleMemberAssignServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleServiceHelper;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;
import kd.hr.hrcs.bussiness.util.PermRoleUtil;
import kd.hr.hrcs.common.constants.perm.RoleDataPermModel;
import kd.hr.hrcs.common.constants.perm.RoleMemberDetailModel;
import kd.hr.hrcs.common.constants.perm.RoleMemberModel;

/**
 * 批量设置有效期编辑插件
 */
public class BatchSetValidityEditPlugin extends HRDynamicFormBasePlugin {

    private static final Log LOG = LogFactory.getLog(BatchSetValidityEditPlugin.class);

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);

        // The label click listener makes click() fire for lblnumber, and the toolbar listener
        // below routes toolbar buttons to beforeItemClick.
        super.addClickListeners("lblnumber");
        //按钮的监听
        Toolbar buToolBar= this.getControl("advcontoolbarap");
        buToolBar.addItemClickListener(this);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // Every open starts in edit status; beforeBindData may then switch the view to view status
        // for a forbidden member.
        e.getFormShowParameter().setStatus(OperationStatus.EDIT);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if("lblnumber".equals(key)){
            FormShowParameter showParameter=new FormShowParameter();
            showParameter.setFormId("hrcs_modifyrole");
            Map<String,Object> params = new HashMap<>(16);
            // The opened form receives the same roleId custom param that the next line reads for
            // the caption lookup.
            params.put("roleId",this.getRoleId());
            String roleId = (String)this.getView().getFormShowParameter().getCustomParam("roleId");
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("perm_role");
            DynamicObject role = serviceHelper.queryOne(roleId);
            showParameter.setCaption(role.getString("name"));
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setCustomParams(params);
            this.getView().showForm(showParameter);
        }

    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String isForbidden = (String) customParams.get("isforbidden");
        //判断如果为禁用状态则就变为查看状态
        if (HRStringUtils.equals("true", isForbidden)) {
            this.getView().setStatus(OperationStatus.VIEW);
            this.getPageCache().put("viewStatus", "1");
            this.getView().showTipNotification(ResManager.loadKDString("当前用户为禁用状态，以查看状态打开",
                "RoleMemberAssignEditPlugin_3", "hrmp-hrcs-formplugin"));
        } else {
            this.getPageCache().put("viewStatus", "0");
        }

        // The roleId is written into the role field, used for the header labels, and used to load
        // the role's data permissions into the page cache after the lock is taken.
        String roleId = (String) customParams.get("roleId");
        //  设置权限角色实体
        this.getModel().setValue("role",roleId);
        // 设置头部信息
        this.setLabel(roleId);

        //加锁
        RoleMemberAssignServiceHelper.roleAssignMembHandleLock(this.getView());

        //将角色的数据权限放入页面缓存
        Map<String,RoleDataPermModel> roleDataPermModels = RoleMemberAssignSaveService.assembleRoleDataPermModelList(this.getRoleId(),true);
        // The data permission map is wrapped by PermPageCacheUtil so that later steps read it from
        // the page cache, not from the database.
        PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(this.getPageCache());
        permPageCacheUtil.addAllDataPerm(roleDataPermModels);

        List<Long> permFileIds = (List<Long>) customParams.get("permFileIds");
        // Without permission file ids the grid stays empty, and a later save sets no assign params
        // because beforeDoOperation returns on an empty entry.
        if(CollectionUtils.isEmpty(permFileIds)){
            LOG.error("beforeBindData() permFileIds is empty");
            return;
        }
        this.setByNew(permFileIds);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // Only the batchsetvalid item is handled here; all other toolbar items pass through
        // unchanged.
        if(HRStringUtils.equals(itemKey,"batchsetvalid")){
            //打开批量设置有效期弹窗
            FormShowParameter fsp=new FormShowParameter();
            fsp.setFormId("hrcs_validdialog");
            OpenStyle style=new OpenStyle();
            style.setShowType(ShowType.Modal);
            fsp.setOpenStyle(style);
            // The action id must match the string checked in closedCallBack, or the chosen range
            // is ignored.
            fsp.setCloseCallBack(new CloseCallBack(this,"choosed_valid_range"));
            this.getView().showForm(fsp);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        // Only the save operation gets assign params; all other operations run unchanged.
        if(HRStringUtils.equals("save",operateKey)){
            String roleId = (String) this.getView().getFormShowParameter().getCustomParam("roleId");
            DynamicObjectCollection collection = this.getModel().getEntryEntity("entryentity");
            if (collection.size() <= 0) {
                return;
            }
            /*
             * 当前分录中有效期开始，结束是否有空值
             */
            boolean noValid = collection.stream().anyMatch((it) -> {
                return null == it.getDate("validstart") || null == it.getDate("validend");
            });
            // If any row lacks a start or end date, the method returns without setting
            // roleUserAssignParams, and no message is shown here.
            if (noValid) {
                return;
            }

            RoleMemberModel model = new RoleMemberModel();
            model.setRoleId(roleId);
            List<RoleMemberDetailModel> details = Lists.newArrayListWithExpectedSize(collection.size());
            for(DynamicObject row : collection){
                long permFileId = row.getLong("permfileid");
                // Each row becomes one detail built from its permfileid and its two dates, plus
                // the fixed values "0" and 0L.
                details.add(new RoleMemberDetailModel(permFileId,row.getDate("validstart"),row.getDate("validend"),"0",0L));
            }
            model.setDetails(details);
            //构建分配参数
            List<UserRoleAssignParam> userRoleAssignParams = RoleAssignParamBuilder.buildNewAssignParamBatch(model,"userRoleAdd","hrcs_rolememassign");
            //设置执行参数
            OperateOption operateOption =operate.getOption();
            // The save operation receives the serialized params and the tag_of_view flag through
            // the option variables, not through the model.
            operateOption.setVariableValue("tag_of_view", "true");
            operateOption.setVariableValue("roleUserAssignParams", SerializationUtils.toJsonString(userRoleAssignParams));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        if(HRStringUtils.equals("choosed_valid_range",actionId)){
            // Return data is null when the dialog closes without a choice, and then the rows keep
            // their dates.
            Map<String,String> validRange = (Map<String,String>)evt.getReturnData();
            if(null == validRange){
                return;
            }
            // The dialog returns both dates as JSON strings, so each is deserialized back into a
            // Date.
            Date start = SerializationUtils.fromJsonString(validRange.get("validstart"),Date.class);
            Date end = SerializationUtils.fromJsonString(validRange.get("validend"),Date.class);
            int entryRowCount = this.getModel().getEntryRowCount("entryentity");
            // The setValue calls are made between beginInit and endInit, and a single updateView
            // then refreshes the grid.
            this.getModel().beginInit();
            // Every row gets the same start and end, so three rows take six setValue calls.
            for(int i = 0;i < entryRowCount;i++){
                this.getModel().setValue("validstart",start,i);
                this.getModel().setValue("validend",end,i);
            }
            this.getModel().endInit();
            this.getView().updateView("entryentity");
        }
    }

    /**
     * 根据权限档案填充分录，有效期默认为当前时间至三年后
     * @param permFileIds 权限档案id
     */
    private void setByNew(List<Long> permFileIds){
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_userpermfile");
        // The rows are filled from permFiles by position, one per stored record, and each row's
        // permfileid comes from the record's own id, so a row's user, org and id always match.
        DynamicObject[] permFiles = serviceHelper.queryOriginalArray("id,user.name,user.number,org.name",new QFilter[]{new QFilter("id","in",permFileIds)});
        this.getModel().beginInit();
        //创建DynamicObject行
        this.getModel().batchCreateNewEntryRow("entryentity",permFiles.length);
        // All rows share one timestamp as start, and the end is 36 months later, so the default
        // validity is three years.
        Date startDate = new Date();
        Date endDate = PermRoleUtil.dateIncreaseByMonth(startDate,36);
        for(int index = 0;index < permFiles.length;index++){
            DynamicObject permFile = permFiles[index];
            this.getModel().setValue("usernumber",permFile.get("user.number"),index);
            this.getModel().setValue("username",permFile.get("user.name"),index);
            this.getModel().setValue("hrbu",permFile.get("org.name"),index);
            this.getModel().setValue("permfileid",permFile.getLong("id"),index);
            this.getModel().setValue("validstart",startDate,index);
            this.getModel().setValue("validend",endDate,index);
        }
        this.getModel().endInit();
        this.getView().updateView("entryentity");
    }

    private void setLabel(String roleId) {
        // The name and number labels always come from perm_role; the group and the property value
        // are set only when an HR role exists for the same id.
        DynamicObject permRole = RoleMemberAssignServiceHelper.getPermRoleById(roleId);
        Label labName = (Label) this.getView().getControl("lblname");
        labName.setText(permRole.getString("name"));
        Label lblNumber=(Label)this.getView().getControl("lblnumber");
        lblNumber.setText(permRole.getString("number"));
        DynamicObject hrRole = RoleMemberAssignServiceHelper.getHRRoleById(roleId);
        if(Objects.nonNull(hrRole)){
            this.getModel().setValue("property",hrRole.getString("property"));
            Label lblGroup=(Label)this.getView().getControl("lblgroup");
            // The group name is shown only when the rolegrp reference is non-null and its string
            // form is non-empty; otherwise the label shows "-".
            if(Objects.nonNull(hrRole.get("rolegrp")) && HRStringUtils.isNotEmpty(hrRole.getString("rolegrp"))){
                lblGroup.setText(hrRole.getString("rolegrp.name"));
            }else{
                lblGroup.setText("-");
            }
        }
        Label lblProperty=(Label)this.getView().getControl("lblproperty");
        // The property label reads the display text of the property combo from the view, so it
        // reflects the value set just above when an HR role was found.
        lblProperty.setText(RoleServiceHelper.getComboValue("property",this.getView()));
    }

    /**
     * The role id is read fresh from the custom params on each call and is not cached.
     */
    public String getRoleId() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String roleId = (String) customParams.get("roleId");
        return roleId;
    }
}
