/* Stand-in host helper: compares and converts plain values the way the store and QFilter need. */
package kd.bos.runner;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public final class Values {
    private Values() {
    }

    public static Date parseDate(String s) {
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException(s, e);
        }
    }

    public static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Enum) {
            return v.toString();
        }
        return v;
    }

    /** Compares two values; numbers by value, anything else by its text. Nulls come first. */
    public static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(truth(a), truth(b));
        }
        return a.toString().compareTo(b.toString());
    }

    public static boolean same(Object a, Object b) {
        return compare(a, b) == 0;
    }

    private static boolean truth(Object v) {
        String s = v.toString();
        return "true".equalsIgnoreCase(s) || "1".equals(s);
    }

    private static BigDecimal number(Object v) {
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String && ((String) v).matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal((String) v);
        }
        return null;
    }
}
