/* Stand-in for the form platform: the languages a user may work in. */
package kd.bos.lang;

public enum Lang {
    zh_CN, zh_TW, en_US;

    /** The current user's language. */
    public static Lang get() {
        return kd.bos.context.RequestContext.get().getLang();
    }

    public java.util.Locale getLocale() {
        return java.util.Locale.forLanguageTag(name().replace('_', '-'));
    }
}
