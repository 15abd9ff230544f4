/* Stand-in for the form platform: localized texts; the stand-in has the given text only. */
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String resourceId, String system, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
