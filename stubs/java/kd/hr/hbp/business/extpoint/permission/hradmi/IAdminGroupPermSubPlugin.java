/* Stand-in for the HR base platform: extension point of saving an admin group's permission scope. */
package kd.hr.hbp.business.extpoint.permission.hradmi;

public interface IAdminGroupPermSubPlugin {
    /** Whether the save may go on; a plug-in that refuses shows its own message. */
    default boolean beforeSave(AdminGroupPermSubBO bo) {
        return true;
    }

    default void doSave(AdminGroupPermSubBO bo) {
    }

    default void afterSave(AdminGroupPermSubBO bo) {
    }
}
