/* Stand-in for the form platform: a text held per language; the current language is RequestContext's. */
package kd.bos.dataentity.entity;

import java.util.HashMap;

import kd.bos.context.RequestContext;

public class LocaleString extends HashMap<String, String> implements ILocaleString {
    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public LocaleString(String lang, String value) {
        put(lang, value);
    }

    @Override
    public String getLocaleValue() {
        String v = get(RequestContext.get().getLang().toString());
        return v != null ? v : get("zh_CN");
    }

    @Override
    public void setLocaleValue(String value) {
        put(RequestContext.get().getLang().toString(), value);
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }

    public String getLocaleValue_zh_CN() {
        return get("zh_CN");
    }
}
