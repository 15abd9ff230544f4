/* Stand-in for the HR base platform: string helpers, handed on to commons-lang3. */
package kd.hr.hbp.common.util;

import org.apache.commons.lang3.StringUtils;

public class HRStringUtils {
    public static boolean equals(String a, String b) {
        return StringUtils.equals(a, b);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return StringUtils.equalsIgnoreCase(a, b);
    }

    public static boolean isEmpty(String s) {
        return StringUtils.isEmpty(s);
    }

    public static boolean isNotEmpty(String s) {
        return StringUtils.isNotEmpty(s);
    }

    public static boolean isBlank(String s) {
        return StringUtils.isBlank(s);
    }

    public static boolean isNotBlank(String s) {
        return StringUtils.isNotBlank(s);
    }
}
