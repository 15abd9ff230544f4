/*
 * Null and emptiness checks for strings and for any object; the object forms judge a value by the
 * text its toString returns.
 */
package kd.hr.hrcs.common.util;

/**
 * Description:活动工具
 */
public class ActivityUtil {

    public static boolean isNullObject(Object value) {
        return value == null;
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    /** Whether a value is null or reads as the empty string. */
    public static boolean isEmptyString(Object value) {
        // A non-null value whose toString gives empty text counts as empty too, for example an
        // empty StringBuilder.
        return value == null || value.toString().isEmpty();
    }

    public static boolean isNotEmptyString(Object value) {
        return !isEmptyString(value);
    }
}
