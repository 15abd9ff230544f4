/*
 * Stores role assignments as user-role relations (hrcs_userrolerelat), and reads and writes data
 * permission dimensions (hrcs_roledimension) for a role as a whole or for one of its relations.
 * saveRoleMember builds assignment params and passes them to saveAssignParams. saveAssignParams
 * resolves a relation for each param, saves its validity, and, when the param carries custom data
 * permission JSON, replaces that relation's dimension rows through saveRoleMemberInfoCustom. Reads
 * go through load, which groups dimension rows by business function and then by dimension group. A
 * relate of 0 marks the role's own rows; any other value is the id of one relation.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.perm.UserRoleAssignParam;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.common.RoleAssignParamBuilder;
import kd.hr.hrcs.common.constants.perm.DimGrpModel;
import kd.hr.hrcs.common.constants.perm.DimModel;
import kd.hr.hrcs.common.constants.perm.RoleDataPermModel;

/**
 * Description:角色成员分配保存：把分配参数存为用户角色关系（hrcs_userrolerelat）
 */
public class RoleMemberAssignSaveService {

    /** Assigns the role to the permission files, all with the same validity. */
    public static void saveRoleMember(Long[] permFileIds, String roleId, Date validStart, Date validEnd, String operationType,
            long relateId, String pageSource) {
        // Every file id gets the same role, validity, operation type and page source; relateId is
        // not passed to the builder.
        saveAssignParams(RoleAssignParamBuilder.buildNewAssignParamBatch(roleId, Arrays.asList(permFileIds), validStart, validEnd,
                operationType, pageSource));
    }

    /**
     * Stores the assignments: a userRoleModify with a relation changes that relation's validity
     * and data property, and fails when the relation is gone; any other renews the relation that
     * the permission file holds for the role, or adds one of the role to the file and its user,
     * made now by the current user.
     */
    public static void saveAssignParams(List<UserRoleAssignParam> params) {
        // Both helpers are built once per call and reused for every param in the loop.
        HRBaseServiceHelper relateHelper = new HRBaseServiceHelper("hrcs_userrolerelat");
        HRBaseServiceHelper permFileHelper = new HRBaseServiceHelper("hrcs_userpermfile");
        for (UserRoleAssignParam param : params) {
            DynamicObject relation;
            // Matches the relation of this role and this permission file; the second branch uses
            // it both to test and to load.
            QFilter[] held = new QFilter[]{new QFilter("role", "=", param.getRoleId()).and("permfile", "=", param.getPermFileId())};
            // Only a modify that carries a non-null, non-zero relate id loads by id; a modify
            // without one is handled like a new assignment, through the role and file lookup.
            if ("userRoleModify".equals(param.getOperationType()) && param.getRelateId() != null && param.getRelateId() != 0L) {
                relation = relateHelper.loadSingle(param.getRelateId());
                if (relation == null) {
                    throw new KDBizException(ResManager.loadKDString("数据已删除。", "RoleMemberAssignSaveService_1", "hrmp-hrcs-business"));
                }
            } else if (relateHelper.isExists(held)) {
                // If several relations match, the first one returned is renewed.
                relation = relateHelper.loadDynamicObjectArray(held)[0];
            } else {
                relation = relateHelper.generateEmptyDynamicObject();
                DynamicObject permFile = permFileHelper.loadSingle(param.getPermFileId());
                relation.set("role", param.getRoleId());
                relation.set("permfile", param.getPermFileId());
                // A missing permission file leaves the user empty instead of failing.
                relation.set("user", permFile == null ? null : permFile.getLong("user.id"));
                relation.set("sourcetype", "1");
                relation.set("createtime", new Date());
                relation.set("creator", RequestContext.get().getCurrUserId());
            }
            // This runs on every branch, so the param overwrites the validity and customenable of
            // an existing relation.
            relation.set("validstart", param.getValidStart());
            relation.set("validend", param.getValidEnd());
            relation.set("customenable", param.getCustomEnable());
            // The relation is saved first, and its id is read afterwards, because the dimension
            // rows below point to that id.
            relateHelper.saveOne(relation);
            // A null custom permission leaves the relation's dimension rows untouched, while an
            // empty JSON array deletes them all, because the save deletes before it inserts.
            if (param.getCustomDataPerm() != null) {
                saveRoleMemberInfoCustom(param.getRoleId(), relation.getLong("id"),
                    JSON.parseArray(param.getCustomDataPerm(), RoleDataPermModel.class));
            }
        }
    }

    /**
     * The role's data permission by business function (its id as text): the dimensions the role
     * assigns (hrcs_roledimension rows not of a member), by dimension group and number.
     */
    public static Map<String, RoleDataPermModel> assembleRoleDataPermModelList(String roleId, boolean isNew) {
        // A relate of 0 selects the role's own rows, not the rows of a member relation.
        return load(new QFilter("role", "=", roleId).and(new QFilter("relate", "=", 0L)));
    }

    /** The member's own data permission of a user-role relation (its hrcs_roledimension rows). */
    public static List<RoleDataPermModel> getRoleMemberInfoCustom(Long relationId) {
        // The list keeps the order in which each business function first appears.
        return new ArrayList<>(load(new QFilter("relate", "=", relationId)).values());
    }

    private static Map<String, RoleDataPermModel> load(QFilter filter) {
        Map<String, RoleDataPermModel> models = new LinkedHashMap<>();
        for (DynamicObject row : new HRBaseServiceHelper("hrcs_roledimension").query(new QFilter[]{filter})) {
            // Models are keyed by bucafunc as text, and the first row of a function creates its
            // model. For example, rows (func 10, dim A), (func 10, dim B) and (func 20, dim A)
            // give two models, and the first holds both dimensions.
            RoleDataPermModel model = models.computeIfAbsent(row.getString("bucafunc"), k -> {
                RoleDataPermModel m = new RoleDataPermModel();
                m.setHrBuCaFunc(row.getLong("bucafunc"));
                return m;
            });
            DynamicObject dimension = row.getDynamicObject("dimension");
            DimModel dim = new DimModel();
            dim.setDimId(dimension.getString("id"));
            dim.setDimNumber(dimension.getString("number"));
            dim.setLimit(row.getString("notlimit"));
            // Empty dimvalues leave the dimension's values unset.
            if (HRStringUtils.isNotEmpty(row.getString("dimvalues"))) {
                dim.setDimValues(JSON.parseObject(row.getString("dimvalues"), new TypeReference<Map<String, Map<String, Object>>>() {
                }));
            }
            // Within a group, dimensions are keyed by number, so a later row with the same number
            // replaces the earlier one.
            model.getDimGroupMap().computeIfAbsent(dimension.getString("dimgroup"), k -> new DimGrpModel()).getDimMap().put(dim.getDimNumber(), dim);
        }
        return models;
    }

    /** Replaces the member's own data permission of a user-role relation. */
    public static void saveRoleMemberInfoCustom(String roleId, Long relationId, List<RoleDataPermModel> models) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_roledimension");
        // All existing rows of the relation are deleted first, so the save is a full replacement;
        // an empty list just clears them.
        helper.deleteByFilter(new QFilter[]{new QFilter("relate", "=", relationId)});
        for (RoleDataPermModel model : models) {
            for (DimGrpModel group : model.getDimGroupMap().values()) {
                for (DimModel dim : group.getDimMap().values()) {
                    DynamicObject row = helper.generateEmptyDynamicObject();
                    row.set("role", roleId);
                    // The numeric id is stored as text, matching the string keys that load groups
                    // by.
                    row.set("bucafunc", String.valueOf(model.getHrBuCaFunc()));
                    row.set("dimension", dim.getDimId());
                    row.set("relate", relationId);
                    row.set("notlimit", dim.getLimit());
                    // The values are stored as JSON, which load parses back into the nested map.
                    row.set("dimvalues", JSON.toJSONString(dim.getDimValues()));
                    helper.saveOne(row);
                }
            }
        }
    }

    /**
     * Whether the member's data range is refused: a dimension that is limited must have values.
     * The refused dimensions are told in processInfo.
     */
    public static boolean checkSaveRoleMember(IFormView view, StringBuilder processInfo, List<RoleDataPermModel> models) {
        for (RoleDataPermModel model : models) {
            for (DimGrpModel group : model.getDimGroupMap().values()) {
                for (DimModel dim : group.getDimMap().values()) {
                    // A limit of "1" means unlimited and is skipped; any other limit with empty
                    // values adds a message naming the dimension's number.
                    if (!HRStringUtils.equals("1", dim.getLimit()) && dim.getDimValues().isEmpty()) {
                        processInfo.append(String.format(ResManager.loadKDString("维度“%s”未设置数据范围。", "RoleMemberAssignSaveService_0",
                            "hrmp-hrcs-business"), dim.getDimNumber()));
                    }
                }
            }
        }
        // The result is true whenever processInfo holds any text, including text the caller put
        // there before the call.
        return processInfo.length() > 0;
    }
}
