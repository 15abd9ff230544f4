/* Stand-in for the HR base platform: date helpers. */
package kd.hr.hbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class HRDateTimeUtils {
    public static String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    /** A date of the form yyyy-MM-dd, or yyyy-MM-dd HH:mm:ss. */
    public static Date parseDate(String text) throws ParseException {
        return new SimpleDateFormat(text.trim().length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text.trim());
    }
}
