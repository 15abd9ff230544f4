package kd.hr.hrcs.bussiness.util;

import java.lang.reflect.Array;
import java.util.Calendar;
import java.util.Date;

/**
 * Description:角色工具
 */
public class PermRoleUtil {

    /** The start of the date's day. */
    public static Date formatStartDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /** The date the given number of months later (earlier when negative). */
    public static Date dateIncreaseByMonth(Date date, int months) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.MONTH, months);
        return calendar.getTime();
    }

    /** The values as an array of the given element type. */
    @SuppressWarnings("unchecked")
    public static <T> T[] convertArray(Class<T> type, Object[] values) {
        T[] array = (T[]) Array.newInstance(type, values.length);
        for (int i = 0; i < values.length; i++) {
            array[i] = type.cast(values[i]);
        }
        return array;
    }
}
