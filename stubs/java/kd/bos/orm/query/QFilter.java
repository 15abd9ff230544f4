/*
 * Stand-in for the form platform: a filter on an entity's rows, evaluated in Java on the stand-in
 * store. Conditions joined by and/or are read from left to right.
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.runner.Values;

public class QFilter implements Serializable {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            nests.add(new Object[]{"and", other});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            nests.add(new Object[]{"or", other});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public static boolean matchesAll(DynamicObject obj, QFilter... filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.matches(obj)) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean matches(DynamicObject obj) {
        boolean result = test(obj);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).matches(obj);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    private boolean test(DynamicObject obj) {
        // A filter on the property "1" holds for every row in this stub, whatever its compare type
        // and value, while the platform's QFilter turns it into a SQL condition on 1, so a value
        // other than 1 matches no row there.
        if ("1".equals(property) || property == null) {
            return true;
        }
        Object actual = obj.get(property);
        if (actual instanceof DynamicObjectCollection) {
            // a condition on an entry field holds when it holds for one of its rows; no rows read as an empty value
            if (((DynamicObjectCollection) actual).isEmpty()) {
                return compare(null);
            }
            for (DynamicObject row : (DynamicObjectCollection) actual) {
                // a multi-reference field's row holds the referenced row in fbasedataid
                if (compare(row.containsProperty("fbasedataid") ? row.get("fbasedataid") : row.getPkValue())) {
                    return true;
                }
            }
            return false;
        }
        if (property.contains(".") && actual == null && obj.get(property.substring(0, property.indexOf('.'))) instanceof DynamicObjectCollection) {
            String head = property.substring(0, property.indexOf('.'));
            String rest = property.substring(property.indexOf('.') + 1);
            if (obj.getDynamicObjectCollection(head).isEmpty()) {
                return compare(null);
            }
            for (DynamicObject row : obj.getDynamicObjectCollection(head)) {
                if (compare(row.get(rest))) {
                    return true;
                }
            }
            return false;
        }
        return compare(actual);
    }

    private boolean compare(Object actual) {
        if (value instanceof QEmptyValue) {
            boolean empty = actual == null || "".equals(Values.plain(actual)) || Long.valueOf(0L).equals(Values.plain(actual));
            return "=".equals(cp) == empty;
        }
        switch (cp) {
            case "=":
                return Values.same(actual, value);
            case "!=":
            case "<>":
                return !Values.same(actual, value);
            case ">":
                return actual != null && Values.compare(actual, value) > 0;
            case "<":
                return actual != null && Values.compare(actual, value) < 0;
            case ">=":
                return actual != null && Values.compare(actual, value) >= 0;
            case "<=":
                return actual != null && Values.compare(actual, value) <= 0;
            case "in":
                return contains(actual);
            case "not in":
                return !contains(actual);
            case "like":
            // ftlike is read here as a plain like on the field's text, while the platform runs it
            // as a full-text search.
            case "ftlike":
                return actual != null && like(actual.toString());
            case "not like":
                return actual == null || !like(actual.toString());
            case "is null":
                return actual == null || "".equals(Values.plain(actual)) || Long.valueOf(0L).equals(Values.plain(actual));
            case "is not null":
                return !(actual == null || "".equals(Values.plain(actual)) || Long.valueOf(0L).equals(Values.plain(actual)));
            default:
                throw new IllegalArgumentException("compare type " + cp);
        }
    }

    private boolean contains(Object actual) {
        Collection<?> values;
        if (value instanceof Collection) {
            values = (Collection<?>) value;
        } else if (value instanceof Object[]) {
            values = Arrays.asList((Object[]) value);
        } else if (value instanceof long[]) {
            values = Arrays.stream((long[]) value).boxed().toList();
        } else {
            values = List.of(value);
        }
        for (Object v : values) {
            if (Values.same(actual, v)) {
                return true;
            }
        }
        return false;
    }

    private boolean like(String actual) {
        String pattern = String.valueOf(value);
        // A pattern with no % is wrapped as %pattern% here, and _ stays a literal character, while
        // the platform hands the pattern to SQL LIKE as given, where no % means a whole-value
        // match and _ matches any one character.
        if (!pattern.contains("%")) {
            pattern = "%" + pattern + "%";
        }
        StringBuilder regex = new StringBuilder();
        for (String part : pattern.split("%", -1)) {
            regex.append(Pattern.quote(part)).append(".*");
        }
        return actual.matches("(?s)" + regex.substring(0, regex.length() - 2));
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder(property + " " + cp + " " + value);
        for (Object[] nest : nests) {
            s.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return s.toString();
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, "is not null", null);
    }
}
