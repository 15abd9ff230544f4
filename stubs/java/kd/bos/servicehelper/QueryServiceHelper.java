/*
 * Stand-in for the form platform: queries the stand-in store and returns flat rows keyed by the
 * selected paths ("a.b as c" keys the row by c). A path into an entry gives one row per entry row.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.Store;
import kd.bos.runner.Values;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters) {
        return query(entity, select, filters, null);
    }

    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy) {
        // Sorting runs on the stored objects before flattening, so orderBy names fields of the
        // stored entity, not the select aliases.
        return flatten(sort(Store.get().query(entity, filters), orderBy), select);
    }

    public static DynamicObject queryOne(String entity, String select, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, select, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !Store.get().query(entity, filters).isEmpty();
    }

    public static List<DynamicObject> sort(List<DynamicObject> rows, String orderBy) {
        if (orderBy == null || orderBy.isBlank()) {
            return rows;
        }
        Comparator<DynamicObject> order = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            Comparator<DynamicObject> c = (a, b) -> Values.compare(a.get(words[0]), b.get(words[0]));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                c = c.reversed();
            }
            order = order == null ? c : order.thenComparing(c);
        }
        List<DynamicObject> sorted = new ArrayList<>(rows);
        sorted.sort(order);
        return sorted;
    }

    public static DynamicObjectCollection flatten(List<DynamicObject> objs, String select) {
        DynamicObjectType rowType = new DynamicObjectType("queryrow");
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        List<String[]> fields = new ArrayList<>();
        for (String item : select.split(",")) {
            // Both "a.b as c" and "a.b c" split into the path a.b and the key c.
            String[] words = item.trim().split("\\s+(?i:as\\s+)?");
            if (!words[0].isEmpty()) {
                fields.add(new String[]{words[0], words.length > 1 ? words[words.length - 1] : words[0]});
            }
        }
        for (DynamicObject obj : objs) {
            // Only the first selected path whose head is an entry is expanded. An object with no
            // rows in that entry still gives one row, with that entry's fields null.
            String entry = entryOf(obj, fields);
            if (entry == null) {
                result.add(flatRow(rowType, obj, null, null, fields));
                continue;
            }
            DynamicObjectCollection rows = obj.getDynamicObjectCollection(entry);
            if (rows.isEmpty()) {
                result.add(flatRow(rowType, obj, entry, null, fields));
            }
            for (DynamicObject row : rows) {
                result.add(flatRow(rowType, obj, entry, row, fields));
            }
        }
        return result;
    }

    private static String entryOf(DynamicObject obj, List<String[]> fields) {
        for (String[] f : fields) {
            String head = f[0].contains(".") ? f[0].substring(0, f[0].indexOf('.')) : f[0];
            DynamicProperty prop = obj.getDynamicObjectType().getProperty(head);
            if (prop != null && "entry".equals(prop.getType())) {
                return head;
            }
        }
        return null;
    }

    private static DynamicObject flatRow(DynamicObjectType type, DynamicObject obj, String entry, DynamicObject row, List<String[]> fields) {
        DynamicObject flat = new DynamicObject(type);
        for (String[] f : fields) {
            Object v;
            if (entry != null && f[0].startsWith(entry + ".")) {
                String rest = f[0].substring(entry.length() + 1);
                v = row == null ? null : ("id".equals(rest) ? row.getPkValue() : row.get(rest));
            } else {
                v = obj.get(f[0]);
            }
            // References become their primary keys, and locale strings become their text.
            if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            } else if (v instanceof ILocaleString) {
                v = v.toString();
            }
            flat.set(f[1], v);
        }
        return flat;
    }
}
