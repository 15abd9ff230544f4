package kd.hr.hrcs.bussiness.servicehelper.perm;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.model.perm.op.RoleAssignScopeBean;
import kd.hr.hbp.common.model.perm.op.RoleBean;
import kd.hr.hbp.common.model.perm.op.RoleContext;
import kd.hr.hbp.common.model.perm.op.RoleOpenScopeBean;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.md.UserRoleFieldPermInfo;
import kd.hr.hrcs.bussiness.service.perm.HRPermCacheMgr;
import kd.hr.hrcs.bussiness.servicehelper.perm.dimension.PermRelateServiceHelper;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;
import kd.hr.hrcs.common.constants.perm.RoleDataPermModel;

/**
 * Description:角色保存服务
 */
public class SaveRoleServiceHelper {

    /** Copies the changed role name into the form's name label field. */
    public static void setNameLabel(IFormView view, PropertyChangedArgs args) {
        view.getModel().setValue("lblname", view.getModel().getValue(args.getProperty().getName()));
    }

    /** Copies the changed role number into the form's number label field. */
    public static void setNumberLabel(IFormView view, PropertyChangedArgs args) {
        view.getModel().setValue("lblnumber", args.getChangeSet()[0].getNewValue());
    }

    /**
     * Drops the cached data rules ("dataRuleCache", keyed by entityNumber@appId) of the entity
     * and app nodes being removed from the role.
     */
    @SuppressWarnings("unchecked")
    public static void removeRoleDataRuleCach(PermPageCacheUtil permPageCacheUtil, List<Map<String, Object>> selectedNodes) {
        String json = permPageCacheUtil.get("dataRuleCache");
        if (HRStringUtils.isEmpty(json)) {
            return;
        }
        Map<String, Object> dataRules = SerializationUtils.fromJsonString(json, Map.class);
        for (Map<String, Object> node : selectedNodes) {
            String id = String.valueOf(node.get("id"));
            if (id.endsWith("#entity")) {
                dataRules.remove(id.substring(id.indexOf('|') + 1, id.indexOf('#')));
            } else if (id.endsWith("#app")) {
                String appId = id.substring(0, id.indexOf('#'));
                dataRules.keySet().removeIf(key -> key.endsWith("@" + appId));
            }
        }
        permPageCacheUtil.put("dataRuleCache", SerializationUtils.toJsonString(dataRules));
    }

    /** The role management page, whose permission items guard the role operations. */
    private static final String ROLE_ENTITY = "hrcs_rolequery";

    /** (true, null) when the current user may create roles in the app, else (false, the message). */
    public static Tuple<Boolean, String> checkSavePermission(String appId) {
        boolean hasRight = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), appId, ROLE_ENTITY, "new");
        return new Tuple<>(hasRight, hasRight ? null
            : ResManager.loadKDString("您没有角色管理的“新增”权限。", "SaveRoleServiceHelper_0", "hrmp-hrcs-business"));
    }

    /**
     * (true, a warning) when the function permissions lack permissions related to them, or, for a
     * new role, are none at all; else (false, null).
     */
    public static Tuple<Boolean, String> checkFuncPermComplete(List<Map<String, String>> funcPermDataList, boolean isNew) {
        if (funcPermDataList.isEmpty()) {
            return new Tuple<>(isNew, ResManager.loadKDString("角色未分配功能权限。", "SaveRoleServiceHelper_1", "hrmp-hrcs-business"));
        }
        List<String> missing = new ArrayList<>();
        Map<String, String> permItems = PermRelateServiceHelper.queryPermItems();
        for (DynamicObject related : NewRoleWizardHelper.getAllRelatedPerms(funcPermDataList)) {
            for (String permItem : related.getString("permitemid").split(",")) {
                boolean held = funcPermDataList.stream().anyMatch(perm -> related.getString("entitytypeid.id").equals(perm.get("entityNumber"))
                    && related.getString("app.id").equals(perm.get("appId")) && perm.get("permItemId").equals(permItems.get(permItem)));
                if (!held) {
                    missing.add(related.getString("entitytypeid.id") + "." + permItem);
                }
            }
        }
        return missing.isEmpty() ? new Tuple<>(false, null) : new Tuple<>(true, String.format(ResManager.loadKDString(
            "功能权限不完整，缺少关联的权限：%s。", "SaveRoleServiceHelper_2", "hrmp-hrcs-business"), String.join(",", missing)));
    }

    /** (true, the message) when a business function of the role has no data rule set; else (false, null). */
    public static Tuple<Boolean, String> checkDataRule(Map<String, RoleDataPermModel> allDataPerm,
            Map<String, Map<String, Object>> allHrBuCaMap, Map<String, UserRoleFieldPermInfo> fieldPermData) {
        for (Map.Entry<String, Map<String, Object>> buCa : allHrBuCaMap.entrySet()) {
            RoleDataPermModel dataPerm = allDataPerm.get(buCa.getKey());
            if (dataPerm == null || dataPerm.getDimGroupMap().isEmpty()) {
                return new Tuple<>(true, String.format(ResManager.loadKDString("业务职能“%s”未设置数据规则。",
                    "SaveRoleServiceHelper_3", "hrmp-hrcs-business"), buCa.getValue().get("name")));
            }
        }
        return new Tuple<>(false, null);
    }

    /** Forgets the data permissions being edited. */
    public static void clearDataPermMap(PermPageCacheUtil permPageCacheUtil) {
        permPageCacheUtil.remove("allDataPerm");
    }

    /**
     * Creates the role: its platform record (perm_role) and HR record (hrcs_role) under one id,
     * which goes to the bean, then its permissions and scope (see savePerms). (false, the message)
     * when the number is taken.
     */
    public static Tuple<Boolean, String> newRoleForOp(DynamicObject item, String appId, RoleContext roleContext, RoleBean roleBean,
            Set<Map<String, String>> originalFuncPermDataSet, List<Map<String, String>> funcPermDataList,
            Map<String, RoleDataPermModel> permDataMap, Map<String, Map<String, Object>> allHrBuCaMap,
            Map<String, UserRoleFieldPermInfo> fieldPermData, Set<String> assignedHrBuCaSet, Map<String, Map<String, String>> assignedDim,
            Map<String, Map<String, String>> assignedEntityBuCaFuncMap, Map<String, Map<String, Map<String, Object>>> originalHrBuCaDim,
            Map<String, Map<String, Map<String, Object>>> assignedHrBuCaDim, List<RoleOpenScopeBean> roleOpenScopeBeanList,
            List<RoleAssignScopeBean> roleAssignScopeBeanList) {
        if (RoleServiceHelper.checkNumberExist(null, roleBean.getNumber())) {
            return new Tuple<>(false, ResManager.loadKDString("角色编码已存在。", "SaveRoleServiceHelper_4", "hrmp-hrcs-business"));
        }
        saveRole(roleBean, BusinessDataServiceHelper.newDynamicObject("perm_role"), BusinessDataServiceHelper.newDynamicObject("hrcs_role"));
        roleContext.putString("roleId", roleBean.getId());
        savePerms(roleBean.getId(), funcPermDataList, fieldPermData, assignedHrBuCaSet, assignedHrBuCaDim, permDataMap,
            roleOpenScopeBeanList, roleAssignScopeBeanList);
        return new Tuple<>(true, null);
    }

    /**
     * Saves the role being maintained: a copy (context "copy" "1") is created as a new role, else
     * the role's records are updated and its permissions and scope replaced by the given ones.
     * (false, the message) when the number is taken by another role.
     */
    public static Tuple<Boolean, String> modifyRoleForOp(DynamicObject item, RoleContext roleContext, RoleBean roleBean,
            Set<Map<String, String>> originalFuncPermDataSet, List<Map<String, String>> funcPermDataList,
            Map<String, RoleDataPermModel> permDataMap, Map<String, Map<String, Object>> allHrBuCaMap,
            Map<String, UserRoleFieldPermInfo> fieldPermData, Set<String> assignedHrBuCaSet, Map<String, Map<String, String>> assignedDim,
            Map<String, Map<String, String>> assignedEntityBuCaFuncMap, Map<String, Map<String, Map<String, Object>>> originalHrBuCaDim,
            Map<String, Map<String, Map<String, Object>>> assignedHrBuCaDim, List<RoleOpenScopeBean> roleOpenScopeBeanList,
            List<RoleAssignScopeBean> roleAssignScopeBeanList) {
        if ("1".equals(roleContext.getString("copy"))) {
            return newRoleForOp(item, "hrcs", roleContext, roleBean, originalFuncPermDataSet, funcPermDataList, permDataMap,
                allHrBuCaMap, fieldPermData, assignedHrBuCaSet, assignedDim, assignedEntityBuCaFuncMap, originalHrBuCaDim,
                assignedHrBuCaDim, roleOpenScopeBeanList, roleAssignScopeBeanList);
        }
        String roleId = roleBean.getId();
        if (RoleServiceHelper.checkNumberExist(roleId, roleBean.getNumber())) {
            return new Tuple<>(false, ResManager.loadKDString("角色编码已存在。", "SaveRoleServiceHelper_4", "hrmp-hrcs-business"));
        }
        DynamicObject hrRole = BusinessDataServiceHelper.loadSingle(roleId, "hrcs_role");
        saveRole(roleBean, BusinessDataServiceHelper.loadSingle(roleId, "perm_role"), hrRole);
        DB.update(DBRoute.permission, "delete from t_perm_rolepermdetial where fid in (select fid from t_perm_roleperm where froleid = ?)",
            new Object[] {roleId});
        DB.update(DBRoute.permission, "delete from t_perm_roleperm where froleid = ?", new Object[] {roleId});
        QFilter byRole = new QFilter("role", "=", roleId);
        DeleteServiceHelper.delete("hrcs_rolefieldperm", new QFilter[] {byRole});
        DeleteServiceHelper.delete("hrcs_roledimension", new QFilter[] {byRole, new QFilter("relate", "=", 0L)});
        DeleteServiceHelper.delete("hrcs_roleopenscope", new QFilter[] {new QFilter("roleid", "=", roleId)});
        DeleteServiceHelper.delete("hrcs_roleassignscope", new QFilter[] {new QFilter("roleid", "=", roleId)});
        savePerms(roleId, funcPermDataList, fieldPermData, assignedHrBuCaSet, assignedHrBuCaDim, permDataMap, roleOpenScopeBeanList,
            roleAssignScopeBeanList);
        return new Tuple<>(true, null);
    }

    /** (true, null) when the current user may change roles in the app, else (false, the message). */
    public static Tuple<Boolean, String> checkUpdatePermission(String appId) {
        boolean hasRight = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), appId, ROLE_ENTITY, "modify");
        return new Tuple<>(hasRight, hasRight ? null
            : ResManager.loadKDString("您没有角色管理的“修改”权限。", "SaveRoleServiceHelper_5", "hrmp-hrcs-business"));
    }

    /** (true, null) when the current user may copy roles in the app, else (false, the message). */
    public static Tuple<Boolean, String> checkCopyPermission(String appId) {
        boolean hasRight = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), appId, ROLE_ENTITY, "copy");
        return new Tuple<>(hasRight, hasRight ? null
            : ResManager.loadKDString("您没有角色管理的“复制”权限。", "SaveRoleServiceHelper_6", "hrmp-hrcs-business"));
    }

    /** After a save the cached permissions of every user are stale. */
    public static void updatePermCache(IFormView view) {
        HRPermCacheMgr.clearAllCache();
    }

    /** Writes the bean to the role's platform and HR records; a new role gets its id here, kept in the bean. */
    private static void saveRole(RoleBean roleBean, DynamicObject role, DynamicObject hrRole) {
        role.set("number", roleBean.getNumber());
        role.set("name", roleBean.getName());
        role.set("roletype", roleBean.getType());
        role.set("group", roleBean.getGroup());
        role.set("remark", roleBean.getRemark());
        role.set("modifier", roleBean.getModifier());
        role.set("modifytime", roleBean.getModifyTime());
        SaveServiceHelper.save(new DynamicObject[] {role});
        roleBean.setId(role.getString("id"));
        hrRole.set("id", role.getPkValue());
        hrRole.set("property", roleBean.getProperty());
        hrRole.set("isintersection", roleBean.getInterSection());
        hrRole.set("usescope", roleBean.getUseScope());
        hrRole.set("createadmingrp", roleBean.getCreateAdminGroup());
        SaveServiceHelper.save(new DynamicObject[] {hrRole});
    }

    /**
     * Stores the role's function permissions (t_perm_roleperm and its details), field permissions
     * (hrcs_rolefieldperm, less those flagged empty), the dimensions of its assigned business
     * functions (hrcs_roledimension, with the limit and values of the data permissions) and its
     * open or assign scope.
     */
    private static void savePerms(String roleId, List<Map<String, String>> funcPermDataList,
            Map<String, UserRoleFieldPermInfo> fieldPermData, Set<String> assignedHrBuCaSet,
            Map<String, Map<String, Map<String, Object>>> assignedHrBuCaDim, Map<String, RoleDataPermModel> permDataMap,
            List<RoleOpenScopeBean> roleOpenScopeBeanList,
            List<RoleAssignScopeBean> roleAssignScopeBeanList) {
        String rolePermId = String.valueOf(DB.genLongId("t_perm_roleperm"));
        DB.update(DBRoute.permission, "insert into t_perm_roleperm (fid, froleid) values (?, ?)", new Object[] {rolePermId, roleId});
        Set<String> stored = new HashSet<>();
        for (Map<String, String> perm : funcPermDataList) {
            // The list may hold an item twice: once from the tree and once as related to another item.
            if (!stored.add(perm.get("entityNumber") + "|" + perm.get("permItemId") + "@" + perm.get("appId"))) {
                continue;
            }
            DB.update(DBRoute.permission, "insert into t_perm_rolepermdetial (fid, fentitytypeid, fbizappid, fpermitemid) values (?, ?, ?, ?)",
                new Object[] {rolePermId, perm.get("entityNumber"), perm.get("appId"), perm.get("permItemId")});
        }
        List<DynamicObject> rows = new ArrayList<>();
        for (UserRoleFieldPermInfo info : fieldPermData.values()) {
            if (info.isEmptyFlag()) {
                continue;
            }
            for (Map<String, String> field : info.getFieldPermModelList()) {
                DynamicObject row = BusinessDataServiceHelper.newDynamicObject("hrcs_rolefieldperm");
                row.set("role", roleId);
                row.set("bizapp", info.getAppId());
                row.set("entitytype", info.getEntityNum());
                row.set("field", field.get("field"));
                row.set("permtype", field.get("permType"));
                rows.add(row);
            }
        }
        for (Map.Entry<String, Map<String, Map<String, Object>>> buCa : assignedHrBuCaDim.entrySet()) {
            if (!assignedHrBuCaSet.contains(buCa.getKey())) {
                continue;
            }
            for (String dimId : buCa.getValue().keySet()) {
                DynamicObject row = BusinessDataServiceHelper.newDynamicObject("hrcs_roledimension");
                row.set("role", roleId);
                row.set("dimension", dimId);
                row.set("bucafunc", buCa.getKey());
                row.set("relate", 0L);
                Optional.ofNullable(permDataMap.get(buCa.getKey())).ifPresent(dataPerm -> dataPerm.getDimGroupMap().values().stream()
                    .flatMap(group -> group.getDimMap().values().stream()).filter(dim -> dimId.equals(dim.getDimId())).findFirst()
                    .ifPresent(dim -> {
                        row.set("notlimit", dim.getLimit());
                        row.set("dimvalues", SerializationUtils.toJsonString(dim.getDimValues()));
                    }));
                rows.add(row);
            }
        }
        for (RoleOpenScopeBean scope : roleOpenScopeBeanList) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("hrcs_roleopenscope");
            row.set("roleid", roleId);
            row.set("admingroup", scope.getAdminGroupId());
            rows.add(row);
        }
        for (RoleAssignScopeBean scope : roleAssignScopeBeanList) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("hrcs_roleassignscope");
            row.set("roleid", roleId);
            row.set("admingroup", scope.getAdminGroupId());
            row.set("ismodifiable", scope.isModifiable() ? "1" : "0");
            rows.add(row);
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }
}
