/* Stand-in for the form platform: string helpers. */
package kd.bos.util;

public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /** Splits at any of the separators; with removeEmpty, items are trimmed and empty ones dropped. */
    public static String[] split(String s, boolean removeEmpty, char[] separators) {
        if (s == null) {
            return new String[0];
        }
        java.util.List<String> items = new java.util.ArrayList<>();
        StringBuilder item = new StringBuilder();
        for (char c : (s + separators[0]).toCharArray()) {
            if (new String(separators).indexOf(c) < 0) {
                item.append(c);
                continue;
            }
            String text = removeEmpty ? item.toString().trim() : item.toString();
            if (!removeEmpty || !text.isEmpty()) {
                items.add(text);
            }
            item.setLength(0);
        }
        return items.toArray(new String[0]);
    }
}
