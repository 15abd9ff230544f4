package kd.hr.hrcs.bussiness.servicehelper.perm.role;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Description:角色权限帮助类
 */
public class HRRolePermHelper {

    /** The admin groups the current user belongs to. */
    public static Set<Long> queryUserAdminGroups() {
        return queryUserAdminGroups(RequestContext.get().getCurrUserId());
    }

    /** The admin groups a user belongs to (perm_useradmingroup). */
    public static Set<Long> queryUserAdminGroups(long userId) {
        Set<Long> groups = new LinkedHashSet<>();
        for (DynamicObject row : new HRBaseServiceHelper("perm_useradmingroup").queryOriginalArray("usergroup.id",
                new QFilter[]{new QFilter("user", "=", userId)})) {
            groups.add(row.getLong("usergroup.id"));
        }
        return groups;
    }

    /** The names of the users of an admin group, comma separated. */
    public static String queryAdminGrpUsers(long adminGroupId) {
        List<String> names = new ArrayList<>();
        for (DynamicObject row : new HRBaseServiceHelper("perm_useradmingroup").queryOriginalArray("user.name",
                new QFilter[]{new QFilter("usergroup", "=", adminGroupId)})) {
            names.add(row.getString("user.name"));
        }
        return String.join(",", names);
    }

    /**
     * The admin groups a role may be opened or assigned to: those below the role's own admin
     * group, or, while it has none, the current user's groups.
     */
    public static QFilter buildAdminGroupFilter(DynamicObject role) {
        DynamicObject createAdminGrp = role.getDynamicObject("createadmingrp");
        if (createAdminGrp == null) {
            return new QFilter("id", "in", queryUserAdminGroups());
        }
        return new QFilter("longnumber", "like", createAdminGrp.getString("longnumber") + "%")
            .and(new QFilter("id", "!=", createAdminGrp.getLong("id")));
    }

    /** The admin groups a user belongs to, by id, with their long numbers. */
    public static Map<Long, String> queryUserAdminGroupInfos(long userId) {
        Map<Long, String> infos = new LinkedHashMap<>();
        for (DynamicObject row : new HRBaseServiceHelper("perm_useradmingroup").queryOriginalArray(
                "usergroup.id,usergroup.longnumber", new QFilter[]{new QFilter("user", "=", userId)})) {
            infos.put(row.getLong("usergroup.id"), row.getString("usergroup.longnumber"));
        }
        return infos;
    }

    /** True when one of the groups (long numbers) lies above the role's admin group, so it may change the role. */
    public static boolean isTopAdminGroupModify(String longNumber, Set<String> longNumbers) {
        return longNumber != null && longNumbers.stream()
            .anyMatch(it -> it != null && !it.equals(longNumber) && longNumber.startsWith(it));
    }
}
