package kd.hr.hrcs.common.constants.perm;

/**
 * Description:HR管理员分组常量
 */
public interface HRAdminConstant {
}
