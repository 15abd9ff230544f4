/* Stand-in for the form platform: string helpers. */
package kd.bos.dataentity.utils;

import java.util.Objects;

public class StringUtils {
    public static boolean equals(String a, String b) {
        return Objects.equals(a, b);
    }

    public static boolean isNotBlank(String s) {
        return org.apache.commons.lang3.StringUtils.isNotBlank(s);
    }
}
