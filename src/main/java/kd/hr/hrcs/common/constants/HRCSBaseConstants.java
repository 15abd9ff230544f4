package kd.hr.hrcs.common.constants;

/**
 * Description:HRCS基础常量
 */
public class HRCSBaseConstants {

    /** An id that names nothing. */
    public static final Long LONG_MINUS_ONE = -1L;
}
